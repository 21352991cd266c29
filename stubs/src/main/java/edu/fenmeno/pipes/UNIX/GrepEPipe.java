/* Stand-in for the maker's pipes library (edu.fenmeno.pipes): a small working replacement, see README. */
package edu.fenmeno.pipes.UNIX;

import java.util.NoSuchElementException;
import java.util.regex.Pattern;

import com.tinkerpop.pipes.AbstractPipe;

/** Drops the lines in which the regular expression is found; the others pass. */
public class GrepEPipe extends AbstractPipe<String, String> {

	private final Pattern pattern;

	public GrepEPipe(String regex) {
		this.pattern = Pattern.compile(regex);
	}

	@Override
	protected String processNextStart() throws NoSuchElementException {
		while (true) {
			String line = starts.next();
			if (!pattern.matcher(line).find())
				return line;
		}
	}
}
