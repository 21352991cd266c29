/*
 * Replaces COMPARISON_STATISTICS_CONTENT_CHANGES_TABLE in markdown with a per-column breakdown of
 * how catalog values differ, or with a not-available message when no statistics were given.
 * buildTable indexes the column stats by name and writes one row per name in sorted order. It then
 * adds a TOTAL row built from the summary statistics, not by adding up the column rows. Each cell
 * shows a count and its share of that row's five-category total.
 */
package edu.fenmeno.bior.catalog.markdown.transformer.comparison;

import edu.fenmeno.bior.catalog.markdown.MarkdownUtils;
import edu.fenmeno.bior.catalog.markdown.transformer.MarkdownTransformer;
import edu.fenmeno.bior.catalog.markdown.transformer.TransformException;
import edu.fenmeno.bior.catalog.markdown.transformer.comparison.CatalogDiffStatistics.ColumnStats;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class CatalogContentChangesImpl implements MarkdownTransformer {

	final static String TEMPLATE_KEYWORD = "COMPARISON_STATISTICS_CONTENT_CHANGES_TABLE";

	private CatalogDiffStatistics stats;

	CatalogContentChangesImpl(CatalogDiffStatistics stats) {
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
		StringWriter sWtr = new StringWriter();
		PrintWriter pWtr = new PrintWriter(sWtr);

		// Sorting the map's keys gives rows in natural string order, independent of the HashMap's
		// iteration order.
		Map<String, ColumnStats> columnStatsMap = indexByColumnName(stats.getColumnStats());
		List<String> columnNames = new ArrayList<>();
		columnNames.addAll(columnStatsMap.keySet());
		Collections.sort(columnNames);

		pWtr.println("ColumnName | Removed | Added | Changed | Datatype | Unchanged");
		pWtr.println("--- | --- | --- | --- | --- | ---");
		for (String columnName : columnNames) {
			ColumnStats columnStats = columnStatsMap.get(columnName);
			// The base is the sum of all five categories for this column, held as a float so the
			// divisions below are not integer divisions; e.g. removed 2, added 3, changed 5,
			// datatype 0 and unchanged 90 total 100, so removed prints as 2 (2.000%). If all five
			// are zero, each division is 0/0f and prints NaN.
			final float TOTAL = columnStats.getRemoved() + columnStats.getAdded() + columnStats.getValueChanged() + columnStats.getDatatypeChanged() + columnStats.getValueUnchanged();
			pWtr.println(String.format("%s | %d (%.3f%%) | %d (%.3f%%) | %d (%.3f%%) | %d (%.3f%%) | %d (%.3f%%)",
					MarkdownUtils.escapeChrs(columnName),
					columnStats.getRemoved(), columnStats.getRemoved()/TOTAL*100f,
					columnStats.getAdded(), columnStats.getAdded()/TOTAL*100f,
					columnStats.getValueChanged(), columnStats.getValueChanged()/TOTAL*100f,
					columnStats.getDatatypeChanged(), columnStats.getDatatypeChanged()/TOTAL*100f,
					columnStats.getValueUnchanged(), columnStats.getValueUnchanged()/TOTAL*100f));
		}
		// The TOTAL row takes the catalog-wide column counters from the summary statistics and its
		// own five-way sum, computed independently of the per-column rows printed above.
		final float TOTAL = stats.getSummaryStats().getCatalogColumnRemoved() + stats.getSummaryStats().getCatalogColumnAdded() +
				stats.getSummaryStats().getCatalogColumnValueChanged() + stats.getSummaryStats().getCatalogColumnDataTypeChange() +
				stats.getSummaryStats().getCatalogColumnValueUnchanged();
		pWtr.println(String.format("%s | %d (%.3f%%) | %d (%.3f%%) | %d (%.3f%%) | %d (%.3f%%) | %d (%.3f%%)",
				"TOTAL",
				stats.getSummaryStats().getCatalogColumnRemoved(), stats.getSummaryStats().getCatalogColumnRemoved()/TOTAL*100f,
				stats.getSummaryStats().getCatalogColumnAdded(), stats.getSummaryStats().getCatalogColumnAdded()/TOTAL*100f,
				stats.getSummaryStats().getCatalogColumnValueChanged(), stats.getSummaryStats().getCatalogColumnValueChanged()/TOTAL*100f,
				stats.getSummaryStats().getCatalogColumnDataTypeChange(), stats.getSummaryStats().getCatalogColumnDataTypeChange()/TOTAL*100f,
				stats.getSummaryStats().getCatalogColumnValueUnchanged(), stats.getSummaryStats().getCatalogColumnValueUnchanged()/TOTAL*100f));

		IOUtils.closeQuietly(pWtr);
		IOUtils.closeQuietly(sWtr);
		return sWtr.toString();
	}

	private Map<String, ColumnStats> indexByColumnName(ColumnStats[] columnStats) {
		Map<String, ColumnStats> map = new HashMap<>();
		for (ColumnStats temp : columnStats) {
			// put overwrites, so when two stats share a name only the later one in the array keeps
			// a row.
			map.put(temp.getName(), temp);
		}
		return map;
	}
}
