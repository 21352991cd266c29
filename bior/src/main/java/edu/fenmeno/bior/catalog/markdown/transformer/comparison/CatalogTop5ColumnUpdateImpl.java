/*
 * Replaces COMPARISON_STATISTICS_TOP5_COL_UPDATE_TABLE in markdown with a ranked table of the five
 * largest per-column changes, or with a not-available message when no statistics were given.
 * getDiscreteColumnChanges splits each column's statistics into separate add, remove, value and
 * datatype entries and sorts them by row count, largest first. buildTable prints the first five,
 * padding with blank ranked rows, and shows each count as a share of the updated rows.
 */
package edu.fenmeno.bior.catalog.markdown.transformer.comparison;

import edu.fenmeno.bior.catalog.markdown.MarkdownUtils;
import edu.fenmeno.bior.catalog.markdown.transformer.MarkdownTransformer;
import edu.fenmeno.bior.catalog.markdown.transformer.TransformException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class CatalogTop5ColumnUpdateImpl implements MarkdownTransformer {

	final static String TEMPLATE_KEYWORD = "COMPARISON_STATISTICS_TOP5_COL_UPDATE_TABLE";

	/**
	 * Kinds of per-column change; getDisplayString maps each one to the label shown in the Update
	 * Type cell.
	 */
	enum ChangeType {ADD, REMOVE, VALUE_CHANGE, DATATYPE_CHANGE}

	private CatalogDiffStatistics stats;

	CatalogTop5ColumnUpdateImpl(CatalogDiffStatistics stats) {
		this.stats = stats;
	}

	/**
	 * @see MarkdownTransformer
	 */
	@Override
	public String transform(String markdown) throws TransformException {
		if (stats == null) {
			return markdown.replace(TEMPLATE_KEYWORD, "Information is not available");
		}
		return markdown.replace(TEMPLATE_KEYWORD, MarkdownUtils.chompTrailingNewlines(buildTable()));
	}

	private String buildTable() {

		final int TOP_LIMIT = 5;
		// Updated rows are changed entries minus wholly removed and wholly added entries; e.g. 500
		// changed, 100 removed and 150 added leaves 250. If the result is 0, the float division
		// below gives Infinity or NaN rather than throwing.
		long UPDATED_ROWS = stats.getSummaryStats().getCatalogEntriesChanged() - stats.getSummaryStats().getCatalogEntriesRemoved()
				- stats.getSummaryStats().getCatalogEntriesAdded();
		List<DiscreteColumnChange> discreteColumnChanges = getDiscreteColumnChanges();

		StringWriter sWtr = new StringWriter();
		PrintWriter pWtr = new PrintWriter(sWtr);

		pWtr.println("Rank | Updated Column | Update Type | # Updated Rows | % Updated Rows");
		pWtr.println("--- | --- | --- | --- | ---");
		// The loop runs exactly five times, so the table always has five ranks whether there are
		// fewer or more changes.
		for (int rowIdx = 0; rowIdx < TOP_LIMIT; rowIdx++) {
			int rank = rowIdx + 1;
			if (rowIdx < discreteColumnChanges.size()) {
				DiscreteColumnChange discreteColumnChange = discreteColumnChanges.get(rowIdx);
				// The row count is divided by the updated-row total as a float; e.g. 50 of 250
				// updated rows prints as 20.0%.
				pWtr.println(String.format("%d | %s | %s | %d | %.1f%%",
						rank,
						MarkdownUtils.escapeChrs(discreteColumnChange.getName()),
						MarkdownUtils.escapeChrs(getDisplayString(discreteColumnChange.getChangeType())),
						discreteColumnChange.getRowCount(),
						discreteColumnChange.getRowCount()/(float)UPDATED_ROWS*100f));
			} else {
				// Ranks with no matching change keep their number but have empty cells.
				pWtr.println(String.format("%d | | | | ", rank));
			}
		}

		IOUtils.closeQuietly(pWtr);
		IOUtils.closeQuietly(sWtr);
		return sWtr.toString();
	}

	private String getDisplayString(ChangeType changeType) {
		// Each of the four constants has a label; the default branch is reached only if ChangeType
		// gains a constant without a case here.
		switch (changeType) {
			case ADD:
				return "Column Added";
			case REMOVE:
				return "Column Removed";
			case VALUE_CHANGE:
				return "Column Value Updated";
			case DATATYPE_CHANGE:
				return "Column Datatype Changed";
			default:
				throw new RuntimeException(String.format("Unsupported change type %s", changeType.name()));
		}
	}

	private List<DiscreteColumnChange> getDiscreteColumnChanges() {

		List<DiscreteColumnChange> list = new ArrayList<>();
		for (CatalogDiffStatistics.ColumnStats columnStats : stats.getColumnStats()) {
			// Subtracting the catalog-wide counts of added and removed entries leaves the rows
			// that gained or lost this column; e.g. 300 additions for the column with 200 new
			// catalog entries gives 100.
			long UPDATED_ROWS_W_COLS_ADDED = columnStats.getAdded() - stats.getSummaryStats().getCatalogEntriesAdded();
			long UPDATED_ROWS_W_COLS_REMOVED = columnStats.getRemoved() - stats.getSummaryStats().getCatalogEntriesRemoved();
			// Only positive counts produce entries, so one column yields between zero and four
			// entries, at most one per change type.
			if (UPDATED_ROWS_W_COLS_ADDED > 0) {
				list.add(new DiscreteColumnChange(columnStats.getName(), UPDATED_ROWS_W_COLS_ADDED, ChangeType.ADD));
			}
			if (UPDATED_ROWS_W_COLS_REMOVED > 0) {
				list.add(new DiscreteColumnChange(columnStats.getName(), UPDATED_ROWS_W_COLS_REMOVED, ChangeType.REMOVE));
			}
			if (columnStats.getValueChanged() > 0) {
				list.add(new DiscreteColumnChange(columnStats.getName(), columnStats.getValueChanged(), ChangeType.VALUE_CHANGE));
			}
			if (columnStats.getDatatypeChanged() > 0) {
				list.add(new DiscreteColumnChange(columnStats.getName(), columnStats.getDatatypeChanged(), ChangeType.DATATYPE_CHANGE));
			}
		}
		// reverseOrder makes the order descending by row count, and Collections.sort is stable, so
		// ties keep insertion order: column array order, then add, remove, value change, datatype
		// change.
		Collections.sort(list, Collections.reverseOrder(new SortByRowCount()));
		return list;
	}

	/**
	 * Contains information about how a column changed
	 */
	private class DiscreteColumnChange {
		private String name;
		/**
		 * Boxed Long lets SortByRowCount compare counts with Long.compareTo; the long values
		 * passed by getDiscreteColumnChanges are autoboxed.
		 */
		private Long rowCount;
		private ChangeType changeType;

		DiscreteColumnChange(String name, Long rowCount, ChangeType changeType) {
			this.name = name;
			this.rowCount = rowCount;
			this.changeType = changeType;
		}

		String getName() {
			return name;
		}

		Long getRowCount() {
			return rowCount;
		}

		ChangeType getChangeType() {
			return changeType;
		}
	}

	/**
	 * Internal comparator to sort by row count
	 */
	class SortByRowCount implements Comparator<DiscreteColumnChange> {

		@Override
		public int compare(DiscreteColumnChange o1, DiscreteColumnChange o2) {
			// Ascending by row count; callers wrap this comparator in reverseOrder to get the
			// largest changes first.
			return o1.getRowCount().compareTo(o2.getRowCount());
		}
	}
}
