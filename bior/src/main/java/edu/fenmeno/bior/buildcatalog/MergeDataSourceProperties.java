package edu.fenmeno.bior.buildcatalog;

import edu.fenmeno.bior.catalog.CatalogDataSource;
import edu.fenmeno.bior.catalog.CatalogFormatException;
import edu.fenmeno.bior.catalog.DataSourceKey;
import edu.fenmeno.bior.catalog.verification.CatalogVerifier;
import edu.fenmeno.bior.catalog.verification.MessageLogger;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;

/**
 *
 * All keys must be represented.  If no values found, problem if mIsUpdateNecessary is true.
 * Check Keys in catalog vs defaults
 * Check Keys in catalog vs previous catalog
 * Check description<br>
 */
public class MergeDataSourceProperties {

    private BuildInfo mBuildInfo; // Needed for CatalogPrefix
    private StepLogger mStepLogger;
    private boolean mIsUpdateNecessary = false; // TODO : add as public getter or at least add to logging or something...
    private LinkedHashMap<DataSourceKey, String> mKeyToDescMap = new LinkedHashMap<DataSourceKey, String>();

    /**
     * When populating the datasource key values in the current catalog, do NOT overwrite these from the previous catalog.
     */
    private final List<DataSourceKey> KEYS_TO_NOT_OVERRIDE_FROM_PREVIOUS_CATALOG = 	Arrays.asList(
            DataSourceKey.ShortUniqueName,
            DataSourceKey.Version,
            DataSourceKey.DataSourceReleaseDate);



    public MergeDataSourceProperties(BuildInfo buildInfo, StepLogger stepLogger) {
        mBuildInfo = buildInfo;
        mStepLogger = stepLogger;
        initDefaultDescriptionMap();
    }

    /**
     * Get the Datasource Properties file based on the catalog path
     * @param prevCatalogFile
     * @return
     */
    protected static File getDataSourcePropertiesFromCatalog(File prevCatalogFile) {
        if (prevCatalogFile == null) return null;

        // Example: ".../dbSNP_142.tsv.bgz" maps to ".../dbSNP_142.datasource.properties" in the
        // same directory.
        return new File(prevCatalogFile.getParentFile(),
                prevCatalogFile.getName().replace(".tsv.bgz", ".datasource.properties"));
    }

    private void initDefaultDescriptionMap() {
        mKeyToDescMap.put(DataSourceKey.ShortUniqueName, "### Datasource properties file for Catalog - _CATALOG_PREFIX_.  " +
                "Please fill in the descriptions to the keys below.\n" +
                "## Short name that should be unique (or mostly unique except for fixes to existing catalog) across all catalogs. Ex: dbSNP_142_GRCh37p13");
        mKeyToDescMap.put(DataSourceKey.Description, "## Description of catalog.  Ex: NCBI's dbSNP Variant Database");
        mKeyToDescMap.put(DataSourceKey.Source, "## Source of data, without point release, etc.  Ex: dbSNP");
        mKeyToDescMap.put(DataSourceKey.Dataset, "## Type of data.  Ex: Variants");
        mKeyToDescMap.put(DataSourceKey.Version, "## Version of the data source.  Ex: 142");
        mKeyToDescMap.put(DataSourceKey.Build, "## The Genome build/assembly.  Ex: GRCh37.p13");
        mKeyToDescMap.put(DataSourceKey.Format, "## The BioR catalog compatibility format.  Ex: 1.1.1");
        mKeyToDescMap.put(DataSourceKey.DataSourceReleaseDate, "## The release date of the data source from the provider (not the BioR build date).  Ex: 2018-07-10");
    }

    /**
     * Fill in any missing key-value pairs and comments in the current datasource properties file
     * from the build info, the previous catalog or the defaults, save it, and verify the result.
     *
     * @throws Exception
     */
    public void mergeDatasourceProperties() throws Exception {

        File currentFile = new File(mBuildInfo.getTargetDirectoryFile(), mBuildInfo.getCatalogPrefix() + ".datasource.properties");
        // The defaults file lives in the "build" subdirectory of the target directory, next to the
        // catalog's own build files.
        File defaultFile = new File(mBuildInfo.getTargetDirectoryFile() + "/" + "build", mBuildInfo.getCatalogPrefix() + ".datasource.properties.default");
        File prevCtgFile = null;
        if (mBuildInfo.getPreviousCatalogPath() != null) {
            prevCtgFile = MergeDataSourceProperties.getDataSourcePropertiesFromCatalog(new File(mBuildInfo.getPreviousCatalogPath()));
        }

        // The backup must be taken before anything is written. The backup comparison after the
        // rewrites depends on it to tell whether the merge changed anything.
        BackupUtils.backupCurrentFile(currentFile);

        PropertiesConfiguration buildInfoProps  = getPropsFromBuildInfo(mBuildInfo);  // Values to merge in, values missing from both would be harmless
        PropertiesConfiguration currentProps    = loadProps(currentFile, true);    // The current catalog.  Errors need to be printed.
        PropertiesConfiguration defaultProps    = loadProps(defaultFile, true);    // The defaults.  Errors need to be printed.
        // With no previous catalog, prevCtgFile is null and an empty configuration is returned.
        // Its key list is then empty, so the previous-catalog warning never touches the null file.
        PropertiesConfiguration prevCtgProps    = loadProps(prevCtgFile, false);   // Optional.  Load failures are only logged as warnings.

        // Each DataSourceKey is removed from these lists in the loop below. Whatever remains is a
        // key the defaults or the previous catalog have that the merge does not write.
        List<String> defaultPropKeysUnused = toList(defaultProps.getKeys());
        List<String> prevCtgPropKeysUnused = toList(prevCtgProps.getKeys());
        currentProps.getKeys();

        // 2) Check for missing keys added from buildInfo, default or previous catalog
        for (DataSourceKey key : DataSourceKey.values()) {
            String val = getBestValue(key, buildInfoProps, currentProps, defaultProps, prevCtgProps);
            // Every DataSourceKey is written, even with an empty value, so the saved file always
            // lists all keys for the verifier to check.
            currentProps.setProperty(key.toString(), val);
            defaultPropKeysUnused.remove(key.toString());
            prevCtgPropKeysUnused.remove(key.toString());

            String desc = getBestDescription(key, currentProps, defaultProps, prevCtgProps);
            currentProps.getLayout().setComment(key.toString(), desc);
        }

        // 3) Warn if any keys that were in default / prev ctg property files that are not being used
        warnIfAnyDefaultKeysUnused(defaultPropKeysUnused, currentFile, defaultFile);
        warnIfAnyPreviousCatalogKeysUnused(prevCtgPropKeysUnused, currentFile, prevCtgFile);
        warnIfCurrentDiffersFromPrevious(currentProps, prevCtgProps); // The values for the same keys should be the same between previous and current

        // Saved before the text-level rewrites below, because those rewrites read back and rewrite
        // the file this save produces.
        currentProps.save(currentFile); // Save the file first before any other modifications

        addTopMostCommentIfMissing(currentFile);

        // Remove the spaces that PropertiesConfiguration writes around the '=' in the key-value lines
        removeSpacesAroundEquals(currentFile);

        // Check if the merge made no changes
        String path = currentFile.getPath();
        // Only compared after every rewrite has run. An unchanged file drops its backup, so
        // repeated runs do not pile up identical backups.
        if (BackupUtils.isCurrentSameAsLastBackup(currentFile)) {
            mStepLogger.logAndSummary(String.format("No changes made to '%s'", path));
            BackupUtils.removeLastBackup(currentFile);
        }
        else {
            mStepLogger.logAndSummary(String.format("Some changes made to '%s'", path));
        }

        // Verify the datasource properties afterwards
        CatalogDataSource catalogDataSrc;
        try {
            catalogDataSrc = new CatalogDataSource(currentFile); // Throws error if critical issue with props
        }
        catch(CatalogFormatException cfe) {
            mStepLogger.logAndSummary(String.format("Datasource.properties file '%s' has some critical issues. See verify output for details.", path));
            return;  // No point completing the verification of the non-existent object
        }
        // The detailed messages stay in this writer and are dropped. Only the error and warning
        // flags are reported.
        MessageLogger verifyLogger = new MessageLogger(new StringWriter());
        catalogDataSrc.verify(CatalogVerifier.VAL_TYPE.STRICT, verifyLogger);
        if (verifyLogger.hasErrors() || verifyLogger.hasWarnings()) {
            mStepLogger.logAndSummary(String.format("Datasource.properties file '%s' has some issues. See verify output for details.", path));
        }
    }

    private PropertiesConfiguration getPropsFromBuildInfo(BuildInfo buildInfo) throws IllegalStateException {
        PropertiesConfiguration buildInfoProps = new PropertiesConfiguration();
        buildInfoProps.setDelimiterParsingDisabled(true); // a value with a comma is one value

        buildInfoProps.setProperty(DataSourceKey.ShortUniqueName.toString(),         getShortUniqueName(buildInfo));
        buildInfoProps.setProperty(DataSourceKey.Source.toString(),                 buildInfo.getDataSourceName());
        buildInfoProps.setProperty(DataSourceKey.Version.toString(),                 buildInfo.getDataSourceVersion());
        buildInfoProps.setProperty(DataSourceKey.Build.toString(),                 buildInfo.getDataSourceBuild());

        // Blank setters so that the verification code kicks in (ie it later says 'value is missing', or 'not a date')
        buildInfoProps.setProperty(DataSourceKey.Description.toString(),         blankIfNull(buildInfo.getDataSourceDescription()));
        buildInfoProps.setProperty(DataSourceKey.Dataset.toString(),             blankIfNull(buildInfo.getDataSourceDataset()));
        buildInfoProps.setProperty(DataSourceKey.DataSourceReleaseDate.toString(), blankIfNull(buildInfo.getDataSourceReleaseDate())); // Empty would be OK
        // Format is always blank here, so its value can only come from the current file, the
        // previous catalog or the defaults.
        buildInfoProps.setProperty(DataSourceKey.Format.toString(),                 ""); // Make sure this exists

        verifyAllDataSourceKeysSetInBuildInfoProps(buildInfoProps);
        return buildInfoProps;
    }

    private String blankIfNull(String s) {
        return (s == null ? "" : s);
    }

    /**
     * Error check the code above building valid 'buildInfoProps'.
     * @param buildInfoProps
     * @throws IllegalStateException
     */
    private void verifyAllDataSourceKeysSetInBuildInfoProps(PropertiesConfiguration buildInfoProps) throws IllegalStateException {
        // Fails fast if a DataSourceKey is added without a matching line in getPropsFromBuildInfo.
        // Without that line the key would never be tried from build_info.
        for (DataSourceKey key : DataSourceKey.values()) {
            String val = (String) buildInfoProps.getProperty(key.name());
            if (val == null) {
                throw new IllegalStateException("Programming error:  DataSourceKey." + key.name() +
                        " should be added from the build_info.txt data in MergeDataSourceProperties.getPropsFromBuildInfo()." +
                        "  It seems to have been forgotten.");
            }
        }
    }

    /**
     * ShortUniqueName - should contain Source_Version_Build
     * @param buildInfo
     * @return
     */
    protected String getShortUniqueName(BuildInfo buildInfo) {
        final String DEFAULT_SOURCE  = "DATASOURCENAME";
        final String DEFAULT_VERSION = "VERSION";
        final String DEFAULT_BUILD   = "BUILD";

        String source = DEFAULT_SOURCE;
        if (isGiven(buildInfo.getDataSourceName()))
            source = buildInfo.getDataSourceName();
        else
            mStepLogger.log("Warning: (datasource.properties): Building ShortUniqueName, but could not find a value for " +
                    BuildInfoKey.DATA_SOURCE.name() + " in the build_info.txt file.  Using default: " + DEFAULT_SOURCE +
                    ".  Please update this in the datasource.properties file.");

        String version = DEFAULT_VERSION;
        if (isGiven(buildInfo.getDataSourceVersion()))
            version = buildInfo.getDataSourceVersion().replaceAll("[^A-Za-z0-9]", "");
        else
            mStepLogger.log("Warning: (datasource.properties): Building ShortUniqueName, but could not find a value for " +
                    BuildInfoKey.DATA_SOURCE_VERSION.name() + " in the build_info.txt file.  Using default: " + DEFAULT_VERSION +
                    ".  Please update this in the datasource.properties file.");

        String build = DEFAULT_BUILD;
        if (isGiven(buildInfo.getDataSourceBuild()))
            build = buildInfo.getDataSourceBuild().replaceAll("[^A-Za-z0-9]", "");
        else
            mStepLogger.log("Warning: (datasource.properties): Building ShortUniqueName, but could not find a value for " +
                    BuildInfoKey.DATA_SOURCE_BUILD.name() + " in the build_info.txt file.  Using default: " + DEFAULT_BUILD +
                    ".  Please update this in the datasource.properties file.");

        // Example: source "dbSNP", version "142", build "GRCh37.p13" gives "dbSNP_142_GRCh37p13".
        // Version and build lose every non-alphanumeric character, but source is used as given.
        // With nothing given the result is "DATASOURCENAME_VERSION_BUILD".
        String shortUniqueName = source + "_" + version + "_" + build;
        return shortUniqueName;
    }


    private void warnIfCurrentDiffersFromPrevious(PropertiesConfiguration currentProps, PropertiesConfiguration prevCtgProps) {
        Iterator<String> keys = currentProps.getKeys();
        while(keys.hasNext()) {
            String key = keys.next();
            String currVal = currentProps.getString(key);
            String prevVal = prevCtgProps.getString(key);

            // Runs after the merge, so values just copied from the previous catalog always match.
            // A blank value on either side is never reported.
            if (isGiven(currVal) &&
                isGiven(prevVal) &&
                 !currVal.equals(prevVal)) {
                mStepLogger.log("Note: (datasource.properties): '" + key + "' value is different between current ('" + currVal + "') and previous ('" + prevVal + "') catalog.");
            }
        }
    }

    /**
     * Replace " = " with "=" in the non-comment key-value lines of the file.
     * @param currentPropsFile
     * @throws IOException
     */
    private void removeSpacesAroundEquals(File currentPropsFile) throws IOException {
        List<String> lines = FileUtils.readLines(currentPropsFile);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // Worked example: "key = value" has '=' at index 4 and " = " at index 3, and 4 == 1 +
            // 3, so the line is rewritten. "key=a = b" has '=' at 3 and " = " at 5, so it is left
            // alone. A line with no " = " gives 1 + (-1) = 0, which the "> 0" test already rules
            // out.
            if (!line.startsWith("#") && line.indexOf("=") != -1 && 			// If not comment
                    line.indexOf("=") > 0 &&                  // Has at least one char on the left of '='
                    line.indexOf("=") == (1 + line.indexOf(" = ")) ) { // The first equals is INSIDE an equals with spaces around it (ie " = ")

                lines.set(i, line.replaceFirst(" = ", "=")); // Should just remove spaces on left or right since " = " found, so assume that for now
            }
        }
        // Save back out
        FileUtils.writeLines(currentPropsFile, lines);
    }

    private void warnIfAnyPreviousCatalogKeysUnused(List<String> prevCtgPropKeysUnused, File currentPropsFile, File prevCtgPropsFile) throws IOException {
        if (prevCtgPropKeysUnused.size() > 0 ) {
            log("These keys were found in the previous catalog file:");
            log("    " + prevCtgPropsFile.getCanonicalPath());
            log("but not in the current one:");
            log("    " + currentPropsFile.getCanonicalPath());
            log("--------:");
            for (String key : prevCtgPropKeysUnused) {
                log("    " + key);
            }
        }
    }

    private void warnIfAnyDefaultKeysUnused(List<String> defaultPropKeysUnused, File currentPropsFile, File defaultPropsFile) throws IOException {
        if (defaultPropKeysUnused.size() > 0 ) {
            // Leftover default keys also mark that the current file needs updating.
            mIsUpdateNecessary = true;
            log("These keys were found in the defaults file:");
            log("    " + defaultPropsFile.getCanonicalPath());
            log("but not in the current one:");
            log("    " + currentPropsFile.getCanonicalPath());
            log("--------:");
            for (String key : defaultPropKeysUnused) {
                log("    " + key);
            }
        }
    }

    private void addTopMostCommentIfMissing(File currentPropsFile) throws IOException {
        String currentProps = FileUtils.readFileToString(currentPropsFile);
        String topMostComment = "### Datasource properties file for Catalog - " + mBuildInfo.getCatalogPrefix() + ".  " +
                "Please fill in the descriptions to the keys below.\n";

        // This prefix must match the start of topMostComment and of the hard-coded ShortUniqueName
        // description. Otherwise a second header would be added on every run.
        if (! currentProps.startsWith("### Datasource properties file for Catalog -"))
            currentProps =	topMostComment + currentProps;

        final String CATALOG_PREFIX_VAR = "_CATALOG_PREFIX_";

        // The placeholder is replaced anywhere in the file, values and comments alike, not just in
        // the header.
        if (currentProps.contains(CATALOG_PREFIX_VAR))
            currentProps = currentProps.replace(CATALOG_PREFIX_VAR, mBuildInfo.getCatalogPrefix());

        FileUtils.write(currentPropsFile, currentProps);
    }

    /**
     * The description order differs from the value order: current, previous catalog, defaults,
     * then the hard-coded map.
     */
    private String getBestDescription(DataSourceKey key, PropertiesConfiguration currentProps, PropertiesConfiguration defaultProps, PropertiesConfiguration prevCtgProps) {
        String desc = currentProps.getLayout().getComment(key.toString());
        if ( ! isGiven(desc) ) {
            log("Description/comment missing for key: '" + key.toString() + "'");
            String prevCtgDesc = prevCtgProps.getLayout().getComment(key.toString());
            String defaultDesc = defaultProps.getLayout().getComment(key.toString());
            if (isGiven(prevCtgDesc)) {
                desc = prevCtgDesc;
                log("    Using previous catalog description/comment: " + prevCtgDesc);
            }
            else if (isGiven(defaultDesc)) {
                desc = defaultDesc;
                log("    Using default description/comment: " + defaultDesc);
            }
            else {
                desc = mKeyToDescMap.get(key);
                log("    Using hard-coded description/comment: " + desc);
            }
        }
        return desc;
    }

    /**
     * Pick the value for a key.  The current value is kept if given.  Otherwise:
     * 1) build_info (ie buildInfoProps)
     * 2) for keys in KEYS_TO_NOT_OVERRIDE_FROM_PREVIOUS_CATALOG, keep the current value
     * 3) previous catalog (ie prevCtgProps)
     * 4) default (ie defaultProps)
     * 5) Empty string.
     *
     * @param key
     * @param buildInfoProps
     * @param currentProps
     * @param defaultProps
     * @param prevCtgProps
     * @return
     */
    private String getBestValue(DataSourceKey key, PropertiesConfiguration buildInfoProps, PropertiesConfiguration currentProps, PropertiesConfiguration defaultProps, PropertiesConfiguration prevCtgProps) {
        // Precedence: current non-blank value, then build_info, then previous catalog, then
        // defaults, then "". A value that is only whitespace counts as missing.
        String val = currentProps.getString(key.toString()); // The lame current is what gets used in most cases
        if ( ! isGiven(key, currentProps) ) {  // ... but if not given, we'll pick from these other possible values...

            // Try the given build info first
            if (isGiven(key, buildInfoProps)) {
                val = buildInfoProps.getString(key.toString());
                log("Note: (datasource.properties): Value for key '" + key + "' coming from build_info.txt file with value: " + val);
                return val;
            }
            else {
                // Reached only when both the current file and build_info leave the key blank. For
                // these keys the current value is returned as is, so they never take a value from
                // the previous catalog or the defaults. Copying them would give the new catalog
                // the previous release's name, version and date.
                if (KEYS_TO_NOT_OVERRIDE_FROM_PREVIOUS_CATALOG.contains(key))
                    return blankIfNull(val); // ... just keep whatever the current is -- this will always keep the blank, which is fine since those would not be modified from default unless they were given in the buildInfo
            }

            // Set only when a value must come from the previous catalog, the defaults or "", not
            // when build_info supplies it.
            mIsUpdateNecessary = true;
            log("Warning: (datasource.properties): Key '" + key + "' missing, or value is empty.  Attempting to add key and value...");

            // Try previous catalog's datasource properties, then the defaults
            if (isGiven(key, prevCtgProps)) {
                val = prevCtgProps.getString(key.toString());
                log("    Using the previous catalog key and value: " + val);

            } else if (isGiven(key, defaultProps)) {
                val = defaultProps.getString(key.toString());
                log("    Using the default catalog key and value: " + val);
            }
            else {
                val = "";
                log("    Could not find a value in the previous catalog or defaults, so setting it to empty");
            }
        }
        return val;
    }

    private List<String> toList(Iterator<String> keys) {
        List<String> keyList = new ArrayList<>();
        while(keys.hasNext()) {
            keyList.add(keys.next());
        }
        return keyList;
    }

    // TODO : this and others should be in a utils class or something
    private boolean isGiven(DataSourceKey key, PropertiesConfiguration props) {
        // A missing configuration, a null value and a whitespace-only value all count as not
        // given.
        if (props == null) return false;

        String val = props.getString(key.toString());
        return (val != null && val.trim().length() > 0);
    }

    /**
     * Simple checks if not null and not blank.
     * @param s
     * @return true if not null and not blank
     */
    private boolean isGiven(String s) {
        return (s != null && s.trim().length() > 0);
    }


    /**
     * Load the props.  On failure, log it, and rethrow if isShowErrorOnLoadFailure is set.
     * @param propsFile
     * @return
     */
    private PropertiesConfiguration loadProps(File propsFile, boolean isShowErrorOnLoadFailure) throws Exception {
        PropertiesConfiguration props = new PropertiesConfiguration();
        props.setDelimiterParsingDisabled(true); // a value with a comma is one value
        // A null file yields an empty configuration. When loading is optional and fails, whatever
        // was read before the failure is returned.
        try {
            if (propsFile != null)
                props.load(propsFile);
            replaceAnyDoubleQuotes(props, propsFile);
        }
        catch(Exception e) {
            String msg = "Could not load the data source properties file: " + (propsFile == null ? "(null)" : propsFile.getCanonicalPath());
            // The current and default files are required. Their load failures are rethrown after
            // logging, which stops the merge before the file is saved.
            if (isShowErrorOnLoadFailure) {
                mIsUpdateNecessary = true;
                logAndSummary("ERROR: (datasource.properties): " + msg);
                throw e;
            }
            else {
                log("Warning: (datasource.properties): " + msg);
            }
        }
        return props;
    }

    /**
     * Some downstream tools (ie vcf-validator) might complain and give an error if there are any double-quotes in any of the values.
     * So, check for these and convert them to single-quotes.
     * @param props
     */
    private void replaceAnyDoubleQuotes(PropertiesConfiguration props, File propsFile) throws IOException {
        Iterator<String> keyIter = props.getKeys();
        while(keyIter.hasNext()) {
            String key = keyIter.next();
            String val = props.getString(key);
            // Example: "\"dbSNP\"" becomes dbSNP, while a"b becomes a'b with a warning. Only one
            // enclosing pair is stripped, so quotes inside the value are kept.
            if (val.contains("\"")) {

                // If the quotes just enclose the value string, remove them
                if (isQuotesJustOnEnds(val)) {
                    val = val.substring(1, val.length()-1); // Remove first and last double-quote
                }
                else  // Just replace all the double quotes with singles, and warn about it.
                {
                    String errorMsg = "Warning: the " + key + " value in datasource.properties contains a double-quote which could mess up any downstream VCF validators.  Converting these to single-quotes.  Offending value: [" + val + "] in file: " + propsFile.getCanonicalPath();
                    log(errorMsg);
                    System.err.println(errorMsg);
                    val = val.replaceAll("\"", "'");
                }

                // Save the updated value
                props.setProperty(key, val);
            }
        }
    }

    /**
     * Check if the first and last chars are double-quotes.  And enclosed means there are at least 2 chars
     * @param val
     * @return
     */
    private boolean isQuotesJustOnEnds(String val) {
        if (val == null) return false;
        // At least 2 characters are needed, so a lone '"' is not treated as enclosed. "\"\""
        // becomes an empty value.
        if ( val.length() >= 2 &&
                val.charAt(0) == '"' &&
                val.charAt(val.length()-1) == '"') {
            return true;
        }
        return false;
    }

    /**
     * Simple wrapper for null checking
     * @param msg
     */
    private void log(String msg) {
        // A null logger silently drops messages, so this class can run without one.
        if (mStepLogger == null) return;
        mStepLogger.log(msg);
    }

    /**
     * Simple wrapper for null checking
     * @param msg
     */
    private void logAndSummary(String msg) {
        if (mStepLogger == null) return;
        mStepLogger.logAndSummary(msg);
    }




}
