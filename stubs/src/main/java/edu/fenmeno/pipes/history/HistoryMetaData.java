/* Stand-in for the maker's pipes library (edu.fenmeno.pipes): a small working replacement, see README. */
package edu.fenmeno.pipes.history;

import java.util.ArrayList;
import java.util.List;

/**
 * The header of a stream of rows: the header lines as read (the last one names the columns) and
 * the columns of the rows, to which each operation adds its own.
 */
public class HistoryMetaData {

	private final List<String> originalHeader;
	private final List<ColumnMetaData> columns = new ArrayList<ColumnMetaData>();

	public HistoryMetaData(List<String> headerLines) {
		this.originalHeader = new ArrayList<String>(headerLines);
	}

	public List<String> getOriginalHeader() {
		return originalHeader;
	}

	public List<ColumnMetaData> getColumns() {
		return columns;
	}
}
