/* Stand-in for the maker's pipes library (edu.fenmeno.pipes): a small working replacement, see README. */
package edu.fenmeno.pipes.history;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.NoSuchElementException;

import com.tinkerpop.pipes.AbstractPipe;

/**
 * Rows to lines: before the first row, its header lines ("##" lines as read, then "#" and the
 * column names), then each row joined by TAB.
 */
public class HistoryOutPipe extends AbstractPipe<History, String> {

	private final Deque<String> pending = new ArrayDeque<String>();
	private boolean headerDone = false;

	@Override
	protected String processNextStart() throws NoSuchElementException {
		if (!pending.isEmpty())
			return pending.poll();
		History row = starts.next();
		if (!headerDone && row.getMetaData() != null) {
			headerDone = true;
			for (String line : row.getMetaData().getOriginalHeader()) {
				if (line.startsWith("##"))
					pending.add(line);
			}
			StringBuilder names = new StringBuilder("#");
			for (ColumnMetaData col : row.getMetaData().getColumns())
				names.append(names.length() > 1 ? "\t" : "").append(col.getColumnName());
			pending.add(names.toString());
		}
		pending.add(row.getMergedData("\t"));
		return pending.poll();
	}
}
