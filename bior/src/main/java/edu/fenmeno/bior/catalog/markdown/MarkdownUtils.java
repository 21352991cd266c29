package edu.fenmeno.bior.catalog.markdown;

/**
 * Text helpers for the markdown page.
 */
public class MarkdownUtils {

	/**
	 * The text with a backslash before each character markdown would read as markup in a table
	 * cell: \ ` * _ [ ] | &lt; &gt;. Null gives "".
	 */
	public static String escapeChrs(String text) {
		return text == null ? "" : text.replaceAll("([\\\\`*_\\[\\]|<>])", "\\\\$1");
	}

	public static String chompTrailingNewlines(String text) {
		return text.replaceAll("[\r\n]+$", "");
	}

	/** The number with its sign: "+20", "-5", "0". */
	public static String positiveNumPrint(long number) {
		return number > 0 ? "+" + number : String.valueOf(number);
	}
}
