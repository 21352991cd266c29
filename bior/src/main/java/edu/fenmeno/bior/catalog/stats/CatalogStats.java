package edu.fenmeno.bior.catalog.stats;

import edu.fenmeno.pipes.history.ColumnMetaData;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Value statistics of a catalog's JSON columns (nested keys by their dotted path), from the data
 * lines read.
 */
public class CatalogStats {

	/**
	 * One column: how often it was seen, its distinct values (at most maxValues of them), and its
	 * type as columns.tsv writes it.
	 */
	public static class ColumnStats {
		long linesWithColumn = 0;
		long numValues = 0;
		boolean valuesCapped = false;
		final Map<String, Long> valueCounts = new LinkedHashMap<String, Long>();
		ColumnMetaData.Type type = null;
		boolean isArray = false;

		/** The type of all its values: Integer and Float values make Float, other mixes String (JSON with objects). */
		public ColumnMetaData.Type getType() { return type; }

		/** Whether any value was an array. */
		public boolean isArray() { return isArray; }

		public long getLinesWithColumn() { return linesWithColumn; }

		/** Values seen: one per line, or one per element for arrays. */
		public long getNumValues() { return numValues; }

		/** Whether more distinct values were seen than were kept. */
		public boolean isValuesCapped() { return valuesCapped; }

		/** The distinct values kept, in the order first seen, with how often each was seen. */
		public Map<String, Long> getValueCounts() { return valueCounts; }
	}

	final int maxValues;
	long linesRead = 0;
	final Map<String, ColumnStats> columns = new TreeMap<String, ColumnStats>();

	CatalogStats(int maxValues) {
		this.maxValues = maxValues;
	}

	/** The columns, sorted by name. */
	public Iterable<String> getColumns() {
		return columns.keySet();
	}

	public ColumnStats getColumnStats(String column) {
		return columns.get(column);
	}

	/** How many data lines were read (after the chunk and sampling). */
	public long getLinesRead() {
		return linesRead;
	}

	public int getMaxValues() {
		return maxValues;
	}
}
