/*
 * Replaces the COMPARISON_STATISTICS_COL_CHANGES_TABLE placeholder in markdown with a table
 * counting the columns before and after a catalog comparison. transform either inserts a
 * not-available message when no statistics were supplied, or calls buildTable. buildTable
 * classifies columns through getAddedColumns and getRemovedColumns by comparing each column's
 * counts with the old catalog's row count. Trailing newlines are stripped from the table before
 * substitution, and String.replace swaps every occurrence of the placeholder.
 */
package edu.fenmeno.bior.catalog.markdown.transformer.comparison;

import edu.fenmeno.bior.catalog.markdown.MarkdownUtils;
import edu.fenmeno.bior.catalog.markdown.transformer.MarkdownTransformer;
import edu.fenmeno.bior.catalog.markdown.transformer.TransformException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class CatalogColumnChangesImpl implements MarkdownTransformer {

	final static String TEMPLATE_KEYWORD = "COMPARISON_STATISTICS_COL_CHANGES_TABLE";

	private CatalogDiffStatistics stats;

	CatalogColumnChangesImpl(CatalogDiffStatistics stats) {
		this.stats = stats;
	}

	/**
	 * @see MarkdownTransformer
	 */
	@Override
	public String transform(String markdown) throws TransformException {

		// Without statistics, the placeholder still gets replaced, by a fixed message, so the
		// rendered template never shows the raw keyword.
		if (stats == null) {
			return markdown.replace(TEMPLATE_KEYWORD, "Information is not available");
		}

		return markdown.replace(TEMPLATE_KEYWORD, MarkdownUtils.chompTrailingNewlines(buildTable()));
	}

	/**
	 * Return a list of columns from the CatalogDiffStatistics that have been removed from the latest catalog.
	 */
	private List<CatalogDiffStatistics.ColumnStats> getRemovedColumns() {
		List<CatalogDiffStatistics.ColumnStats> list = new ArrayList<>();
		for (CatalogDiffStatistics.ColumnStats columnStats : stats.getColumnStats()) {
			// A column counts as removed only when its removed count equals the old catalog's row
			// count exactly; e.g. with 1000 old rows, a column removed from 1000 rows is listed,
			// one removed from 999 is not.
			if (columnStats.getRemoved() == stats.getSummaryStats().getCatalogOldEntries()) {
				list.add(columnStats);
			}
		}
		return list;
	}

	/**
	 * Return a list of columns from the CatalogDiffStatistics that have been added to the latest catalog.
	 */
	private List<CatalogDiffStatistics.ColumnStats> getAddedColumns() {
		List<CatalogDiffStatistics.ColumnStats> list = new ArrayList<>();
		for (CatalogDiffStatistics.ColumnStats columnStats : stats.getColumnStats()) {
			// The test here is >= rather than equality; e.g. with 1000 old rows, a column added in
			// 1000 or 1200 rows is listed, one added in 999 is not.
			if (columnStats.getAdded() >= stats.getSummaryStats().getCatalogOldEntries()) {
				list.add(columnStats);
			}
		}
		return list;
	}

	private String buildTable() {
		List<CatalogDiffStatistics.ColumnStats> addedColumnList = getAddedColumns();
		List<CatalogDiffStatistics.ColumnStats> removedColumnList = getRemovedColumns();

		int supersetAllCols = stats.getColumnStats().length;
		int removedCols = removedColumnList.size();
		int addedCols = addedColumnList.size();
		// The stats array is treated as the union of old and new columns, so previous is the union
		// minus added and current is the union minus removed; e.g. 20 columns with 3 added and 2
		// removed gives previous 17, current 18 and a net difference of 1.
		int previousCols = supersetAllCols - addedCols;
		int currentCols = supersetAllCols - removedCols;
		int netDifference = (currentCols - previousCols);

		StringWriter sWtr = new StringWriter();
		PrintWriter pWtr = new PrintWriter(sWtr);

		pWtr.println("Metric | Description | Count");
		pWtr.println("--- | --- | ---");
		pWtr.println(String.format("%s | %s | %d", "Previous Columns", "# of columns in the previous catalog", previousCols));
		pWtr.println(String.format("%s | %s | %s", "Removed Columns", "# of columns removed from the previous catalog", MarkdownUtils.positiveNumPrint(-1 * removedCols)));
		pWtr.println(String.format("%s | %s | %s", "Added Columns", "# of columns added to the previous catalog", MarkdownUtils.positiveNumPrint(addedCols)));
		pWtr.println(String.format("%s | %s | %d", "Current Columns", "# of columns in the current catalog", currentCols));
		pWtr.println(String.format("%s | %s | %s", "Net Difference", "Difference between Previous Columns and Current Columns", MarkdownUtils.positiveNumPrint(netDifference)));

		// Closing the PrintWriter flushes it, and closing a StringWriter leaves its buffer intact,
		// so toString still returns the whole table.
		IOUtils.closeQuietly(pWtr);
		IOUtils.closeQuietly(sWtr);
		return sWtr.toString();
	}
}
