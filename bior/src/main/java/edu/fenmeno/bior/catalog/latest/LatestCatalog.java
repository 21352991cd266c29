package edu.fenmeno.bior.catalog.latest;

/**
 * The catalog LatestCatalogFinder chose: its path and the datasource values it was chosen by.
 * Printed as JSON, whose keys are these field names.
 */
public class LatestCatalog {

	String path;
	String shortUniqueName;
	String source;
	String build;
	String version;
	String dataSourceReleaseDate;
}
