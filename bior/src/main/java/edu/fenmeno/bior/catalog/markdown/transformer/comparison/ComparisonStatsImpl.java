/*
 * Builds a catalog page's comparison sections with a fixed chain of four transformers that share
 * one CatalogDiffStatistics object, which Gson reads once in the constructor. transform passes the
 * markdown through them in list order, and each one gets the output of the one before.
 */
package edu.fenmeno.bior.catalog.markdown.transformer.comparison;

import edu.fenmeno.bior.catalog.markdown.transformer.MarkdownTransformer;
import edu.fenmeno.bior.catalog.markdown.transformer.TransformException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.List;

import com.google.gson.Gson;

/**
 * Fills the page's comparison sections from the comparison statistics JSON file ("Information is
 * not available" in each without one).
 */
public class ComparisonStatsImpl implements MarkdownTransformer {

	private final List<MarkdownTransformer> transformers;

	public ComparisonStatsImpl(File comparisonJsonFile) throws IOException {
		CatalogDiffStatistics stats = null;
		// A null file leaves stats null, and that null is what every transformer is given.
		if (comparisonJsonFile != null) {
			// The reader is closed even when parsing throws.
			try (Reader in = new FileReader(comparisonJsonFile)) {
				stats = new Gson().fromJson(in, CatalogDiffStatistics.class);
			}
		}
		transformers = Arrays.<MarkdownTransformer>asList(new CatalogVolumeImpl(stats), new CatalogColumnChangesImpl(stats),
				new CatalogContentChangesImpl(stats), new CatalogTop5ColumnUpdateImpl(stats));
	}

	@Override
	public String transform(String markdown) throws TransformException {
		for (MarkdownTransformer transformer : transformers)
			markdown = transformer.transform(markdown);
		return markdown;
	}
}
