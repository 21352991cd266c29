/*
 * Prints one column's report from a built CatalogStats, plus its columns.tsv ColumnMetaData when
 * given, as TAB-separated label lines followed by a value table.
 */
package edu.fenmeno.bior.catalog.stats;

import edu.fenmeno.pipes.history.ColumnMetaData;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Writes one column's statistics: its columns.tsv entry (when there is one), the counts, then the
 * distinct values kept with their counts, most frequent first.
 */
public class StatsPrinter {

	public static void printStats(PrintWriter out, CatalogStats stats, String column, ColumnMetaData metaData) {
		// column must be one that the stats hold, as col is used without a null check.
		CatalogStats.ColumnStats col = stats.getColumnStats(column);
		out.println("Column:\t" + column);
		if (metaData != null) {
			out.println("Type:\t" + metaData.getType());
			out.println("Count:\t" + metaData.getCount());
			out.println("Description:\t" + metaData.getDescription());
			out.println("HumanReadableName:\t" + metaData.getHumanReadableName());
		} else {
			out.println("(not in columns.tsv)");
		}
		out.println("Lines read:\t" + stats.getLinesRead());
		out.println("Lines with column:\t" + col.getLinesWithColumn());
		out.println("Values:\t" + col.getNumValues());
		out.println("Distinct values kept:\t" + col.getValueCounts().size()
				+ (col.isValuesCapped() ? " (limit " + stats.getMaxValues() + " reached: later new values were not kept)" : ""));
		out.println("#Value\tCount");
		List<Map.Entry<String, Long>> values = new ArrayList<Map.Entry<String, Long>>(col.getValueCounts().entrySet());
		// Sorts in descending order of count; List.sort is stable, so tied values keep their
		// first-seen order.
		values.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
		for (Map.Entry<String, Long> value : values)
			out.println(value.getKey() + "\t" + value.getValue());
		// Flushing here sends the lines through even when the caller never flushes out.
		out.flush();
	}
}
