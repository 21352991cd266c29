package edu.fenmeno.bior.catalog;

/**
 * The keys of a catalog's datasource.properties, in the order a new file lists them.
 */
public enum DataSourceKey {
	ShortUniqueName,
	Description,
	Source,
	Dataset,
	Version,
	Build,
	Format,
	DataSourceReleaseDate
}
