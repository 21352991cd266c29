package edu.fenmeno.bior.pipes.history;

import java.util.NoSuchElementException;

import com.tinkerpop.pipes.AbstractPipe;

/**
 * Makes the first line (a table's row of column names) the "#" header line that HistoryInPipe
 * reads the column names from; a first line already starting with "#" and all later lines pass.
 */
public class MakeFirstLineHeaderPipe extends AbstractPipe<String, String> {

	private boolean isFirst = true;

	@Override
	protected String processNextStart() throws NoSuchElementException {
		String line = starts.next();
		if (isFirst && !line.startsWith("#"))
			line = "#" + line;
		isFirst = false;
		return line;
	}
}
