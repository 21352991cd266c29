/*
 * Resolves a catalog file and the companion files that share its prefix and directory. The
 * constructor first checks the catalog file itself, then derives the directory and the prefix. It
 * then looks for each companion as <dir>/<prefix><suffix>, leaving a field null when that file is
 * absent. The getters only return values fixed at construction.
 */
package edu.fenmeno.bior.catalog;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/*
 * Catalog file set: [catalog].tsv.bgz and its optional companion files
 * [catalog].columns.tsv, [catalog].datasource.properties, [catalog].tsv.bgz.tbi,
 * [catalog].columns.tsv.blacklist and [catalog].columns.tsv.blacklist.biorweb.
 *
 * Constructor takes a catalog file and extracts the prefix to build all other
 * file names.
 * 
 * The constructor will bark if the catalog file does not exist, is not a file or is not readable.
 * Companion files that do not exist are left null; ones that exist but are not readable files make it bark.
 * A [catalog].DEPRECATED.txt file marks the catalog as deprecated.
 * 
 * Invoke the corresponding getter methods for these files.
 */
public class CatalogFiles {
    /**
     * Each companion field is null when its file does not exist. The catalog file field is never
     * null once construction succeeds.
     */
    private File mCatalogFile, mColumnsFile, mDataSourceFile, mTabixIndexFile, mBlacklistFile, mBlacklistBiorwebFile;
    private String mPrefix;
    private File mDir;
    private boolean isDeprecated;

    public CatalogFiles(String catalogPath) throws CatalogFormatException {
        this(new File(catalogPath));
    }

    public CatalogFiles(File catalogFile) throws CatalogFormatException {
        mCatalogFile = catalogFile;
        if (!mCatalogFile.exists()) {
            throw new CatalogFormatException(String.format("Catalog file '%s' does not exist", catalogFile.getPath()));
        }
        if (!mCatalogFile.isFile()) {
            throw new CatalogFormatException(String.format("Catalog file '%s' is not a file", catalogFile.getPath()));
        }
        if (!mCatalogFile.canRead()) {
            throw new CatalogFormatException(String.format("Can not read catalog file '%s'", catalogFile.getPath()));
        }

        // This order is required. setFileIfExists and the deprecation check build their paths from
        // mDir and mPrefix, which these two calls set.
        setParentDir();
        setPrefix();

        mColumnsFile = setFileIfExists("columns", CatalogMetadataConstant.COLUMN_INFO_SUFFIX);
        mDataSourceFile = setFileIfExists("data source", CatalogMetadataConstant.DATASRC_PROPS_SUFFIX);
        mTabixIndexFile = setFileIfExists("tabix index", CatalogMetadataConstant.CATALOG_TABIX_INDEX_SUFFIX);
        mBlacklistFile = setFileIfExists("blacklist", CatalogMetadataConstant.BLACKLIST_SUFFIX);
        mBlacklistBiorwebFile = setFileIfExists("blacklist biorweb", CatalogMetadataConstant.BLACKLIST_BIORWEB_SUFFIX);
        // Only the marker file's existence is checked; its content and readability are not.
        isDeprecated = new File(mDir, getPrefix() + CatalogMetadataConstant.CATALOG_DEPRECATED_SUFFIX).exists();
    }

    public File getCatalogFile() {
        return mCatalogFile;
    }

    public File getColumnsFile() {
        return mColumnsFile;
    }

    public File getDataSourceFile() {
        return mDataSourceFile;
    }
    
    public File getTabixIndexFile() {
        return mTabixIndexFile;
    }
    
    public File getBlacklistFile() {
        return mBlacklistFile;
    }
    
    public File getBlacklistBiorwebFile() {
        return mBlacklistBiorwebFile;
    }
    
    public String getPrefix() {
        return mPrefix;
    }

    public File getDir() {
        return mDir;
    }

    public boolean isDeprecated() {
        return isDeprecated;
    }
    
    private void setPrefix() throws CatalogFormatException {
        String basename = mCatalogFile.getName();
        String catalogSuffix = CatalogMetadataConstant.CATALOG_FILE_SUFFIX;
        // The name must end with ".tsv.bgz". A name without that ending fails before any companion
        // lookup.
        if (!basename.endsWith(catalogSuffix)) {
            throw new CatalogFormatException(String.format("Catalog file '%s' does not end with %s", mCatalogFile, catalogSuffix));
        }
        int indexOfCatalogSuffix = basename.indexOf(catalogSuffix);
        // For example, "gene.tsv.bgz" has the suffix at index 4, and 4 + 8 = 12 equals the name
        // length, so the prefix is "gene".
        if ((indexOfCatalogSuffix != -1) && (indexOfCatalogSuffix + catalogSuffix.length() == basename.length())) {
            mPrefix = basename.substring(0, basename.indexOf(catalogSuffix));
            // A file named just ".tsv.bgz" gives an empty prefix and is rejected.
            if (StringUtils.isEmpty(mPrefix)) {
                throw new CatalogFormatException(String.format("Could not extract catalog prefix from catalog file '%s'", mCatalogFile));
            }
        }
    }

    private void setParentDir() throws CatalogFormatException {
        mDir = CatalogFileUtils.getParent(mCatalogFile);
        // The resolved parent must be an existing directory.
        if (!mDir.isDirectory()) {
            throw new CatalogFormatException(String.format("Could not get directory for catalog file '%s'", mCatalogFile));
        }
    }

    private File setFileIfExists(String description, String suffix) throws CatalogFormatException {
        File file = new File(mDir, getPrefix() + suffix);
        // An absent companion is not an error, but one that exists must be a readable regular
        // file.
        if (!file.exists()) { return null; }
        if (!file.isFile()) {
            throw new CatalogFormatException(String.format("%s file '%s' exists but is not a file", description, file.getPath()));
        }
        if (!file.canRead()) {
            throw new CatalogFormatException(String.format("Can not read %s file '%s'", description, file.getPath()));
        }
        return file;
    }
}
