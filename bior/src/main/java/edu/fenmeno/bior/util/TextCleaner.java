package edu.fenmeno.bior.util;

/**
 * Cleans JSON array text: TextCleaner(start, end) drops the leading start and trailing end, so
 * "[1,2]" gives "1,2"; TextCleaner(start, separator, newSeparator, end) also replaces each
 * separator, so "[\"A\",\"G\"]" gives "A:G". Other values pass unchanged.
 */
public class TextCleaner implements FieldProcessor {

	private final String start;
	private final String end;
	private final String separator;
	private final String newSeparator;

	public TextCleaner(String... strs) {
		start = strs[0];
		end = strs[strs.length - 1];
		separator = strs.length == 4 ? strs[1] : null;
		newSeparator = strs.length == 4 ? strs[2] : null;
	}

	@Override
	public String process(String value) {
		if (value == null || !value.startsWith(start) || !value.endsWith(end) || value.length() < start.length() + end.length())
			return value;
		String inner = value.substring(start.length(), value.length() - end.length());
		return separator == null ? inner : inner.replace(separator, newSeparator);
	}
}
