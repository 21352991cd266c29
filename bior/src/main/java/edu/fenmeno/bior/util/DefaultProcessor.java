package edu.fenmeno.bior.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Passes values unchanged, but writes "." for null and for each value registered as a local blank.
 */
public class DefaultProcessor implements FieldProcessor {

	private final Set<String> localBlanks = new HashSet<String>();

	public void addLocalBlank(String blank) {
		localBlanks.add(blank);
	}

	@Override
	public String process(String value) {
		return value == null || localBlanks.contains(value) ? "." : value;
	}
}
