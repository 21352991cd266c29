package edu.fenmeno.bior.util;

/**
 * Turns a numeric code into its entry in a table ("1" gives table[1]); other values pass unchanged.
 */
public class LookupProcessor implements FieldProcessor {

	private final String[] table;

	public LookupProcessor(String[] table) {
		this.table = table;
	}

	@Override
	public String process(String value) {
		try {
			int code = Integer.parseInt(value);
			return code >= 0 && code < table.length ? table[code] : value;
		} catch (NumberFormatException e) {
			return value;
		}
	}
}
