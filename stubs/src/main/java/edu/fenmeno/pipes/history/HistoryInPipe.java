/* Stand-in for the maker's pipes library (edu.fenmeno.pipes): a small working replacement, see README. */
package edu.fenmeno.pipes.history;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import com.tinkerpop.pipes.AbstractPipe;

import edu.fenmeno.pipes.util.metadata.Metadata;

/**
 * Lines to rows. Leading "#" lines are the header; the last of them names the columns (without the
 * "#", split on TAB). Without a header the columns are named "UNKNOWN_1", "UNKNOWN_2"... after the
 * first row's width. With a {@link Metadata}, one more column is added, named after its operation,
 * for the operation that follows. Every row carries the shared header.
 */
public class HistoryInPipe extends AbstractPipe<String, History> {

	private final Metadata operation;
	private HistoryMetaData metaData;

	public HistoryInPipe() {
		this(null);
	}

	public HistoryInPipe(Metadata operation) {
		this.operation = operation;
	}

	@Override
	protected History processNextStart() throws NoSuchElementException {
		String line = starts.next();
		if (metaData == null) {
			List<String> header = new ArrayList<String>();
			while (line.startsWith("#")) {
				header.add(line);
				line = starts.next();
			}
			metaData = createMetaData(header, line);
		}
		History row = new History(line);
		row.setMetaData(metaData);
		return row;
	}

	private HistoryMetaData createMetaData(List<String> header, String firstRow) {
		HistoryMetaData md = new HistoryMetaData(header);
		String last = header.isEmpty() ? null : header.get(header.size() - 1);
		if (last != null && !last.startsWith("##")) {
			for (String name : last.substring(1).split("\t", -1))
				md.getColumns().add(new ColumnMetaData(name));
		} else {
			int width = new History(firstRow).size();
			for (int i = 1; i <= width; i++)
				md.getColumns().add(new ColumnMetaData("UNKNOWN_" + i));
		}
		if (operation != null)
			md.getColumns().add(new ColumnMetaData(operation.getOperation()));
		return md;
	}
}
