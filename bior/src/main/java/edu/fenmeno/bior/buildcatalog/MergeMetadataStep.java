/*
 * During a catalog build, this step carries metadata from an optional previous catalog into the
 * catalog being built. The constructor checks the previous-catalog path before execute runs.
 * execute then merges in a fixed order: datasource properties, columns.tsv, the blacklist, and
 * finally the biorweb blacklist. The first two merges are handed to MergeDataSourceProperties and
 * MergeColumnsTsv. Each companion file name is derived by swapping the catalog suffix in a catalog
 * file name for a metadata suffix.
 */
package edu.fenmeno.bior.buildcatalog;

import edu.fenmeno.bior.catalog.CatalogMetadataConstant;
import edu.fenmeno.bior.pipeline.exception.CatalogMetadataInputException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Build Catalog Step.  Merges the metadata (datasource.properties, columns.tsv
 * and blacklist files) of the previous catalog into the current catalog.
 *
 */

public class MergeMetadataStep implements BuildCatalogStepInterface {

	private BuildInfo mBuildInfo;
	private StepLogger mStepLogger;
	private File mCatalogDir;
	/**
	 * Null when no previous catalog path was configured. The get*FromCatalog helpers then return
	 * null, and mergeBlacklist treats a null file as absent.
	 */
	private File mPreviousCatalogFile;
	
	/**
	 * Constructor.
	 * @param buildInfo Build information (target directory, catalog prefix, previous catalog path)
	 * @param logger Where the execution steps are logged
	 * @throws IOException 
	 */
	public MergeMetadataStep(BuildInfo buildInfo, StepLogger logger) throws IOException {
		mBuildInfo = buildInfo;
		mStepLogger = logger;
		mCatalogDir = new File(buildInfo.getTargetDirectory());
		
		mPreviousCatalogFile = null;
		// A null, empty or whitespace-only path means there is no previous catalog, so only the
		// current and default files take part in the merges.
		if(buildInfo.getPreviousCatalogPath() != null && buildInfo.getPreviousCatalogPath().trim().length() > 0) {
			mPreviousCatalogFile = new File(buildInfo.getPreviousCatalogPath());
			// The check runs at construction, so an unreadable previous catalog, or one with no
			// readable companion file, fails before execute is ever called.
			checkPreviousCatalogValue(mPreviousCatalogFile);
		}
	}
	
	/**
	 * Merge the datasource.properties, columns.tsv and blacklist files
	 * into the current catalog's metadata files.
	 * @throws BuildCatalogStepExecuteException 
	 */
	@Override
	public void execute() throws BuildCatalogStepExecuteException {
		try {
			// Merge meta data from the custom catalog and the previous catalog, favoring the 
			// custom values.
			mergeDataSourceProperties();
			mergeColumnsTsv();
			// This file only supplies a name for deriving the current blacklist paths inside the
			// target directory. For example, prefix "dbsnp" gives dbsnp.tsv.bgz, then
			// dbsnp.columns.tsv.blacklist.
			File currentCatalog = new File(mCatalogDir, mBuildInfo.getCatalogPrefix()+".tsv.bgz");
			// The default blacklist is expected in the "build" subdirectory of the target
			// directory, under the name <prefix>.columns.tsv.blacklist.default.
			File defaultCtgBlacklist = new File(mCatalogDir.getCanonicalPath()+"/"+"build", mBuildInfo.getCatalogPrefix() + ".columns.tsv.blacklist.default");
			
			// When there is no previous catalog, the second argument is null and the merge falls
			// back to the current file or the default.
			mergeBlacklist(getBlacklistFromCatalog(currentCatalog), getBlacklistFromCatalog(mPreviousCatalogFile), defaultCtgBlacklist, false);
			
			File defaultCtgBlacklistBiorWeb = new File(mCatalogDir.getCanonicalPath()+"/"+"build", mBuildInfo.getCatalogPrefix() + ".columns.tsv.blacklist.biorweb.default");
			mergeBlacklist(getBlacklistBiorwebFromCatalog(currentCatalog), getBlacklistBiorwebFromCatalog(mPreviousCatalogFile), defaultCtgBlacklistBiorWeb, true);
			
		} catch (Exception e) {
			// Every failure is wrapped, including IOExceptions from getCanonicalPath and from file
			// copies, so the caller sees one exception type.
			throw new BuildCatalogStepExecuteException(e);
		}
	}

	private void mergeDataSourceProperties() throws Exception {
		MergeDataSourceProperties mergeProps = new MergeDataSourceProperties(mBuildInfo, mStepLogger);
		mergeProps.mergeDatasourceProperties();
	}	
	
	private void mergeColumnsTsv() throws IOException, CatalogMetadataInputException {
		// A null previous columns file is passed through when no previous catalog was configured.
		MergeColumnsTsv mergeCols = new MergeColumnsTsv(mCatalogDir, mBuildInfo.getCatalogPrefix(), getColumnsTsvFromCatalog(mPreviousCatalogFile), mStepLogger);
		mergeCols.mergeColumnsTsv();
	}
	
	protected File getColumnsTsvFromCatalog(File catalogFile) {
		if(catalogFile == null) { return null; }
		// The companion file sits in the catalog's directory. For example, /data/cat.tsv.bgz maps
		// to /data/cat.columns.tsv.
		return new File(catalogFile.getParentFile(), catalogFile.getName().replace(CatalogMetadataConstant.CATALOG_FILE_SUFFIX, CatalogMetadataConstant.COLUMN_INFO_SUFFIX));
	}
	
	protected File getBlacklistFromCatalog(File catalogFile) {
		if(catalogFile == null) { return null; }
		return new File(catalogFile.getParentFile(), catalogFile.getName().replace(CatalogMetadataConstant.CATALOG_FILE_SUFFIX, CatalogMetadataConstant.BLACKLIST_SUFFIX));
	}
	
	protected File getBlacklistBiorwebFromCatalog(File catalogFile) {
		if(catalogFile == null) { return null; }
		return new File(catalogFile.getParentFile(), catalogFile.getName().replace(CatalogMetadataConstant.CATALOG_FILE_SUFFIX, CatalogMetadataConstant.BLACKLIST_BIORWEB_SUFFIX));
	}
	
	/**
	 * Picks which file becomes the current blacklist. A current file that matches the default
	 * counts as untouched, so a differing non-empty previous file replaces it. Any other non-empty
	 * current file is kept as the user's edit. When there is no current content, the previous file
	 * is copied, or the default if there is no previous content either.
	 */
	private void mergeBlacklist(File currentFile, File previousCtgFile, File defaultFile, boolean isBiorWebBlacklist) throws IOException {
		String name = isBiorWebBlacklist ? "blacklist.biorweb" : "blacklist";
		// A missing file and an empty file both read as "", so an empty existing blacklist is
		// treated as if it did not exist.
		String currentStr = isExists(currentFile) ? FileUtils.readFileToString(currentFile) : "";
		String defaultStr = isExists(defaultFile) ? FileUtils.readFileToString(defaultFile) : "";
		String previousStr = isExists(previousCtgFile) ? FileUtils.readFileToString(previousCtgFile) : "";
		
		if(currentStr.length() > 0) {
			// For example, if current equals default and previous has different content, previous
			// is copied over current. If previous equals current, nothing changes and the
			// "modified by user" message is logged.
			if(currentStr.equals(defaultStr) && previousStr.length()>0 && !currentStr.equals(previousStr)) {
				mStepLogger.logAndSummary("Copying previous catalog "+name+" file");
				FileUtils.copyFile(previousCtgFile, currentFile);
			}
			else {
				mStepLogger.logAndSummary("Current "+name+" file has been previously modified by user.  No changes made.");
			}
		}
		else {
			// The file did not exist yet, so replace default with previous catalogs
			if(previousStr.length() > 0) {
				mStepLogger.logAndSummary("Copying previous catalog "+name+" file");
				FileUtils.copyFile(previousCtgFile, currentFile);
			}
			else {
				// Just copy the default blacklist file
				mStepLogger.logAndSummary("Copying default catalog "+name+" file.");
				// The default file is never null here, but it may not exist on disk. In that case
				// copyFile throws an IOException, which execute wraps.
				FileUtils.copyFile(defaultFile, currentFile); 
			}
		}
	}
	
	private boolean isExists(File file) {
		return file != null && file.exists();
	}
	
	/**
	 * Requires the previous catalog file to be readable, and at least one of its four companion
	 * metadata files to exist and be readable.
	 */
	private void checkPreviousCatalogValue(File previousCatalogFile) throws IOException  {
		String prevCatalogFilePath = mBuildInfo.getPreviousCatalogPath();

		// Check that the path points to a file that is readable
		if(!previousCatalogFile.canRead()) {
			throw new IOException(BuildInfoKey.PREVIOUS_CATALOG_PATH.name()+" property value is not a valid readable catalog file: "+prevCatalogFilePath);
		}

		// Check that there is at least one properties file also there.
		File dataSrcProps = MergeDataSourceProperties.getDataSourcePropertiesFromCatalog(previousCatalogFile);
		File colsTsv = getColumnsTsvFromCatalog(previousCatalogFile);
		File colsTsvBlacklist = getBlacklistFromCatalog(previousCatalogFile);
		File colsTsvBlacklistBiorweb = getBlacklistBiorwebFromCatalog(previousCatalogFile);
		// The checks stop at the first readable companion file, so any single one is enough.
		boolean isAtLeastOnePropFileReadable = isExistsAndReadable(dataSrcProps) ||
										   isExistsAndReadable(colsTsv) ||
										   isExistsAndReadable(colsTsvBlacklist) ||
										   isExistsAndReadable(colsTsvBlacklistBiorweb);
		if(! isAtLeastOnePropFileReadable) {
			throw new IOException("The catalog specified by "+BuildInfoKey.PREVIOUS_CATALOG_PATH.name()+" must have at least one properties file accompanying it "
					+ "(datasource.properties, columns.tsv, columns.tsv.blacklist, columns.tsv.blacklist.biorweb).  Ensure the files exists and are readable, "
					+ "or remove the "+BuildInfoKey.PREVIOUS_CATALOG_PATH.name()+" value from the build information file.");
		}
	}
	
	private boolean isExistsAndReadable(File f) {
		if(f == null) {
			return false;
		}
		return f.exists() && f.canRead();
	}
	
}
