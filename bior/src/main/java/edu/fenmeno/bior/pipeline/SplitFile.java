package edu.fenmeno.bior.pipeline;

import java.util.regex.Pattern;

/**
 * Splits lines on a literal delimiter.
 */
public class SplitFile {

	/** As String.split with the delimiter taken literally: limit -1 keeps trailing empty fields. */
	public static String[] mySplit(String s, String delim, int limit) {
		return s.split(Pattern.quote(delim), limit);
	}

	/** The same, with each field trimmed when trim is set. */
	public static String[] mySplit(String s, String delim, int limit, boolean trim) {
		String[] fields = mySplit(s, delim, limit);
		for (int i = 0; trim && i < fields.length; i++)
			fields[i] = fields[i].trim();
		return fields;
	}
}
