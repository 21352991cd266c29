package edu.fenmeno.bior.buildcatalog;

/**
 * The keys of a catalog's build_info.txt (a properties file in &lt;target dir&gt;/build/).
 */
public enum BuildInfoKey {
	/** File name prefix of the catalog: &lt;prefix&gt;.tsv.bgz */
	CATALOG_PREFIX,
	/** The data source's name, version and genome build (datasource.properties Source, Version, Build) */
	DATA_SOURCE,
	DATA_SOURCE_VERSION,
	DATA_SOURCE_BUILD,
	/** Optional: datasource.properties Description, Dataset, DataSourceReleaseDate */
	DATA_SOURCE_DESCRIPTION,
	DATA_SOURCE_DATASET,
	DATA_SOURCE_RELEASE_DATE,
	/** The converter that writes the JSON rows to its standard output, and its arguments (the first is the raw-data directory) */
	MAKE_JSON_SCRIPT_PATH,
	MAKE_JSON_ARGS,
	/** Optional: JSON keys to index, separated by commas */
	INDEXES,
	/** Optional: the previous release's catalog, whose metadata is merged in */
	PREVIOUS_CATALOG_PATH
}
