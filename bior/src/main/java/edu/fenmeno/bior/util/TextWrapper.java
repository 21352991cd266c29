package edu.fenmeno.bior.util;

/**
 * Puts a prefix and a suffix (null: none) around a value; "." (no value) passes unchanged.
 */
public class TextWrapper implements FieldProcessor {

	private final String prefix;
	private final String suffix;

	public TextWrapper(String prefix, String suffix) {
		this.prefix = prefix == null ? "" : prefix;
		this.suffix = suffix == null ? "" : suffix;
	}

	@Override
	public String process(String value) {
		return value == null || value.isEmpty() || value.equals(".") ? value : prefix + value + suffix;
	}
}
