package edu.fenmeno.bior.catalog.latest;

import edu.fenmeno.bior.catalog.CatalogDataSource;
import edu.fenmeno.bior.catalog.CatalogFiles;
import edu.fenmeno.bior.catalog.CatalogFormatException;
import edu.fenmeno.bior.catalog.CatalogMetadataConstant;
import edu.fenmeno.bior.util.CatalogUtils;
import edu.fenmeno.bior.util.FilenameComparatorByNumericPart;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds, among the catalogs under a directory (at any depth, each with its datasource.properties),
 * the latest one of a source and build: the newest DataSourceReleaseDate (a catalog without one
 * is older than any with one), then the highest Version (numbers in it compared as numbers).
 * Source matches ignoring case; builds match after both are cut at the first '.' or ' '
 * (GRCh37.p13 is GRCh37). Deprecated catalogs are passed over.
 */
public class LatestCatalogFinder {

	private static final Logger LOGGER = LoggerFactory.getLogger(LatestCatalogFinder.class);

	public LatestCatalog findLatestCatalog(File rootDir, String source, String build, String contains) throws IOException {
		List<Path> catalogs;
		try (Stream<Path> paths = Files.walk(rootDir.toPath())) {
			catalogs = paths.filter(p -> p.toString().endsWith(CatalogMetadataConstant.CATALOG_FILE_SUFFIX)).sorted().collect(Collectors.toList());
		}
		CatalogDataSource latest = null;
		Date latestDate = null;
		File latestFile = null;
		for (Path path : catalogs) {
			if (contains != null && !path.toString().contains(contains))
				continue;
			try {
				CatalogFiles files = new CatalogFiles(path.toFile());
				if (files.isDeprecated() || files.getDataSourceFile() == null)
					continue;
				CatalogDataSource ds = new CatalogDataSource(files.getDataSourceFile());
				Date date = releaseDate(ds); // a malformed date skips the catalog
				if (!source.equalsIgnoreCase(ds.getSource()) || !CatalogUtils.getBuild(build.trim()).equalsIgnoreCase(CatalogUtils.getBuild(ds.getBuild())))
					continue;
				if (latest == null || isLater(date, ds.getVersion(), latestDate, latest.getVersion())) {
					latest = ds;
					latestDate = date;
					latestFile = path.toFile();
				}
			} catch (CatalogFormatException e) {
				LOGGER.warn("Skipping catalog " + path + ": " + e.getMessage());
			}
		}
		if (latest == null)
			throw new IOException(String.format("No catalog of source '%s' and build '%s'%s under %s", source, build,
					contains == null ? "" : " whose path contains '" + contains + "'", rootDir.getPath()));

		LatestCatalog result = new LatestCatalog();
		result.path = latestFile.getCanonicalPath();
		result.shortUniqueName = latest.getShortUniqueName();
		result.source = latest.getSource();
		result.build = latest.getBuild();
		result.version = latest.getVersion();
		result.dataSourceReleaseDate = latest.getDataSourceReleaseDate();
		return result;
	}

	private boolean isLater(Date date, String version, Date thanDate, String thanVersion) {
		if (date != null && thanDate != null && !date.equals(thanDate))
			return date.after(thanDate);
		if ((date == null) != (thanDate == null))
			return date != null;
		return new FilenameComparatorByNumericPart().compare(version, thanVersion) > 0;
	}

	private Date releaseDate(CatalogDataSource ds) throws CatalogFormatException {
		return ds.getDataSourceReleaseDate() == null || ds.getDataSourceReleaseDate().isEmpty() ? null : ds.getDataSourceReleaseDateAsDateObject();
	}
}
