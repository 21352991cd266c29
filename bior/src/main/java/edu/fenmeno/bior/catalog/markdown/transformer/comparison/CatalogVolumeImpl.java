/*
 * Replaces COMPARISON_STATISTICS_VOLUME_TABLE in markdown with a row-count summary comparing the
 * previous and current catalog, or with a not-available message when no statistics were given.
 * buildTable reads only the summary statistics and prints previous, removed, added, current and
 * net rows, stripping trailing newlines before substitution.
 */
package edu.fenmeno.bior.catalog.markdown.transformer.comparison;

import edu.fenmeno.bior.catalog.markdown.MarkdownUtils;
import edu.fenmeno.bior.catalog.markdown.transformer.MarkdownTransformer;
import edu.fenmeno.bior.catalog.markdown.transformer.TransformException;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.io.IOUtils;

public class CatalogVolumeImpl implements MarkdownTransformer {

	final static String TEMPLATE_KEYWORD = "COMPARISON_STATISTICS_VOLUME_TABLE";

	private CatalogDiffStatistics stats;

	CatalogVolumeImpl(CatalogDiffStatistics stats) {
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
		// The net difference comes from the two catalog sizes directly, not from added minus
		// removed; e.g. 1000 old and 1050 new entries gives 50, however the additions and removals
		// split.
		long netDifference = (stats.getSummaryStats().getCatalogNewEntries() - stats.getSummaryStats().getCatalogOldEntries());

		StringWriter sWtr = new StringWriter();
		PrintWriter pWtr = new PrintWriter(sWtr);

		pWtr.println("Metric | Description | Count");
		pWtr.println("--- | --- | ---");
		pWtr.println(String.format("%s | %s | %d", "Previous Rows", "# of rows in the previous catalog", stats.getSummaryStats().getCatalogOldEntries()));
		// The removed count is negated before it goes to positiveNumPrint, while the added and net
		// counts go through unchanged.
		pWtr.println(String.format("%s | %s | %s", "Removed Rows", "# of rows removed from the previous catalog", MarkdownUtils.positiveNumPrint(-1 * stats.getSummaryStats().getCatalogEntriesRemoved())));
		pWtr.println(String.format("%s | %s | %s", "Added Rows", "# of rows added to the previous catalog", MarkdownUtils.positiveNumPrint(stats.getSummaryStats().getCatalogEntriesAdded())));
		pWtr.println(String.format("%s | %s | %d", "Current Rows", "# of rows in the current catalog", stats.getSummaryStats().getCatalogNewEntries()));
		pWtr.println(String.format("%s | %s | %s", "Net Difference", "Difference between Previous Rows and Current Rows", MarkdownUtils.positiveNumPrint(netDifference)));

		IOUtils.closeQuietly(pWtr);
		IOUtils.closeQuietly(sWtr);
		return sWtr.toString();
	}
}
