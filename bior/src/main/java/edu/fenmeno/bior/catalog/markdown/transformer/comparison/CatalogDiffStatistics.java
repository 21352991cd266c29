package edu.fenmeno.bior.catalog.markdown.transformer.comparison;

/**
 * Statistics comparing a catalog with its previous release, as read from the JSON file given
 * with -c (see the README for its layout).
 */
public class CatalogDiffStatistics {

	/** Row and column counts over the whole catalog. */
	public static class SummaryStats {
		private long catalogOldEntries;
		private long catalogNewEntries;
		private long catalogEntriesRemoved;
		private long catalogEntriesAdded;
		private long catalogEntriesChanged;
		private long catalogColumnRemoved;
		private long catalogColumnAdded;
		private long catalogColumnValueChanged;
		private long catalogColumnDataTypeChange;
		private long catalogColumnValueUnchanged;

		public long getCatalogOldEntries() { return catalogOldEntries; }
		public long getCatalogNewEntries() { return catalogNewEntries; }
		public long getCatalogEntriesRemoved() { return catalogEntriesRemoved; }
		public long getCatalogEntriesAdded() { return catalogEntriesAdded; }
		public long getCatalogEntriesChanged() { return catalogEntriesChanged; }
		public long getCatalogColumnRemoved() { return catalogColumnRemoved; }
		public long getCatalogColumnAdded() { return catalogColumnAdded; }
		public long getCatalogColumnValueChanged() { return catalogColumnValueChanged; }
		public long getCatalogColumnDataTypeChange() { return catalogColumnDataTypeChange; }
		public long getCatalogColumnValueUnchanged() { return catalogColumnValueUnchanged; }
	}

	/** For one column: in how many rows it was removed, added, changed in value or type, unchanged. */
	public static class ColumnStats {
		private String name;
		private long removed;
		private long added;
		private long valueChanged;
		private long datatypeChanged;
		private long valueUnchanged;

		public String getName() { return name; }
		public long getRemoved() { return removed; }
		public long getAdded() { return added; }
		public long getValueChanged() { return valueChanged; }
		public long getDatatypeChanged() { return datatypeChanged; }
		public long getValueUnchanged() { return valueUnchanged; }
	}

	private SummaryStats summaryStats;
	private ColumnStats[] columnStats;

	public SummaryStats getSummaryStats() { return summaryStats; }

	public ColumnStats[] getColumnStats() { return columnStats; }
}
