/*
 * Suffixes that, when appended to a catalog prefix, name the catalog and its companion files.
 * Several are built from others; for example, the blacklist suffix is ".columns.tsv.blacklist".
 * There are also an index suffix and an index directory name.
 */
package edu.fenmeno.bior.catalog;

public class CatalogMetadataConstant {
    public static final String CATALOG_FILE_SUFFIX = ".tsv.bgz";
    public static final String TABIX_INDEX_SUFFIX = ".tbi";
    public static final String CATALOG_TABIX_INDEX_SUFFIX = CatalogMetadataConstant.CATALOG_FILE_SUFFIX + ".tbi";
    public static final String COLUMN_INFO_SUFFIX = ".columns.tsv";
    public static final String DATASRC_PROPS_SUFFIX = ".datasource.properties";
    public static final String BLACKLIST_SUFFIX = COLUMN_INFO_SUFFIX + ".blacklist";
    public static final String BLACKLIST_BIORWEB_SUFFIX = COLUMN_INFO_SUFFIX + ".blacklist.biorweb";
    public static final String INDEX_SUFFIX = ".idx.h2.db";
    public static final String INDEX_DIR = "index";
    public static final String CATALOG_DEPRECATED_SUFFIX = ".DEPRECATED.txt";
}
