/* Stand-in for the maker's pipes library (edu.fenmeno.pipes): a small working replacement, see README. */
package edu.fenmeno.pipes.history;

import java.util.ArrayList;
import java.util.List;

/** What {@link ColumnMetaDataOperations#verifyContents()} found. */
public class ColumnMetaDataVerificationMessages {

	private final List<String> errors = new ArrayList<String>();
	private final List<String> warnings = new ArrayList<String>();

	public List<String> getErrors() { return errors; }

	public List<String> getWarnings() { return warnings; }
}
