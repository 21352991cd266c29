/*
 * Loads a catalog's datasource.properties file and checks it against the required keys of the
 * Format version it declares. The constructor runs three steps in order: read, format check,
 * required-key check. Each later step works on the map that readProperties filled. Keys are
 * matched to the known required names without regard to case and stored under their canonical
 * names; all other keys are dropped. Getters return trimmed values, or null when a key is absent.
 * verify reports softer problems to a MessageLogger instead of throwing.
 */
package edu.fenmeno.bior.catalog;

import edu.fenmeno.bior.catalog.verification.CatalogVerifier;
import edu.fenmeno.bior.catalog.verification.MessageLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CatalogDataSource {

    // Aliases to some of the keys
    private static final String SHORT_UNIQUE_NAME = DataSourceKey.ShortUniqueName.name();
    /**
     * Canonical key names, taken from the DataSourceKey enum. These are the keys used in mProps
     * and in error messages.
     */
    private static final String DESCRIPTION = DataSourceKey.Description.name();
    private static final String SOURCE = DataSourceKey.Source.name();
    private static final String DATASET = DataSourceKey.Dataset.name();
    private static final String VERSION = DataSourceKey.Version.name();
    private static final String BUILD = DataSourceKey.Build.name();
    private static final String DATA_SOURCE_RELEASE_DATE = DataSourceKey.DataSourceReleaseDate.name();
    private static final String FORMAT = DataSourceKey.Format.name();

    // REQ_PROP_NAMES are used for backward compatibility.  Do not change them.
    private static final List<String> REQ_PROP_NAMES_1_1_0 = new ArrayList<String>();
    /**
     * Each format's required list extends the one before it; the static block below fills them.
     */
    private static final List<String> REQ_PROP_NAMES_1_1_1 = new ArrayList<String>();
    private static final List<String> REQ_PROP_NAMES_1_1_2 = new ArrayList<String>();

    /**
     * Compared exactly against the trimmed Format value, so a variant such as "v1.1.2" is not
     * recognised.
     */
    private static final String FORMAT_1_1_0 = "1.1.0";
    private static final String FORMAT_1_1_1 = "1.1.1";
    private static final String FORMAT_1_1_2 = "1.1.2";
    
    // Supported formats: 1.1.0, 1.1.1 and 1.1.2
    private static final List<String> SUPPORTED_FORMATS;

    private Logger sLogger = LoggerFactory.getLogger(CatalogDataSource.class);

    /**
     * Set by readProperties from the trimmed Build value. verify warns when it is null, and
     * isHumanCatalog depends on it.
     */
    private HumanBuildAssembly mHumanBuildValue = null;
    

    static {
        // Format 1.1.0 requires six keys, 1.1.1 adds Dataset for seven, and 1.1.2 adds
        // DataSourceReleaseDate for eight. The 1.1.2 list is therefore the full set of keys that
        // readProperties keeps.
        REQ_PROP_NAMES_1_1_0.addAll(Arrays.asList(new String[] { SHORT_UNIQUE_NAME, DESCRIPTION, SOURCE, VERSION, BUILD, FORMAT }));

        REQ_PROP_NAMES_1_1_1.addAll(REQ_PROP_NAMES_1_1_0);
        REQ_PROP_NAMES_1_1_1.add(DATASET);

        REQ_PROP_NAMES_1_1_2.addAll(REQ_PROP_NAMES_1_1_1);
        REQ_PROP_NAMES_1_1_2.add(DATA_SOURCE_RELEASE_DATE);

        // The order here sets the order of the supported-formats list in the error message from
        // checkFormat.
        SUPPORTED_FORMATS = Arrays.asList(new String[] { FORMAT_1_1_0, FORMAT_1_1_1, FORMAT_1_1_2 });
    }

    // Member Data

    private File mDatasourceFile;
    /**
     * Holds only canonical required-key names, mapped to raw untrimmed values. Insertion order
     * follows the order in which Properties hands back its keys.
     */
    private Map<String, String> mProps = new LinkedHashMap<String, String>();

    private static final String RELEASE_DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Shared by every instance. Non-lenient parsing rejects a day past the end of its month,
     * instead of rolling it into the next month.
     */
    private static final SimpleDateFormat releaseDateFormatParser;

    static {
        releaseDateFormatParser = new SimpleDateFormat(RELEASE_DATE_FORMAT);
        releaseDateFormatParser.setLenient(false);
    }

    /**
     * The order matters. checkFormat reads the map built by readProperties, and
     * checkRequiredProperties assumes checkFormat has already accepted the format.
     */
    public CatalogDataSource(File datasourceFile) throws CatalogFormatException {
        mDatasourceFile = datasourceFile;
        readProperties(datasourceFile);
        checkFormat(datasourceFile);
        checkRequiredProperties(datasourceFile);
    }

    private void readProperties(File datasourceFile) throws CatalogFormatException {
        // Each precondition gets its own message, so callers can tell a missing path from a
        // directory or an unreadable file.
        if (datasourceFile == null) {
            throw new CatalogFormatException("Supplied null file to CatalogDataSource");
        }
        if (!datasourceFile.exists()) {
            throw new CatalogFormatException(String.format("'%s' does not exist", datasourceFile.getPath()));
        }
        if (!datasourceFile.isFile()) {
            throw new CatalogFormatException(String.format("'%s' is not a file", datasourceFile.getPath()));
        }
        if (!datasourceFile.canRead()) {
            throw new CatalogFormatException(String.format("'%s' is not readable", datasourceFile.getPath()));
        }

        BufferedReader rdr = null;
        try {
            rdr = new BufferedReader(new FileReader(datasourceFile.getPath()));
            Properties properties = new Properties();
            // Properties keeps only the last value for an exactly repeated key. The duplicate
            // check below therefore catches only keys that differ in case, such as "Version" and
            // "version".
            properties.load(rdr);
            List<String> keysSeenMultipleTimes = new ArrayList<String>();
            
            for (String key : properties.stringPropertyNames()) {
                String value = properties.getProperty(key);
                
                //Warn if they have a double-quote in their value, as that breaks the ability to provide the combinedPropertyString
                if(value.contains("\"")) {
                	// Logged as an error, but loading continues with the double quotes turned into
                	// single quotes.
                	sLogger.error("Error: value for key ["+key+"] within the datasource.properties file must not contain a double-quote.  These will be replaced with single-quotes.  File: "+datasourceFile.getPath());
                	// A Double quote breaks the things that depend on it so let's get rid of it		
                	value = value.replaceAll("\"", "'");
                }

                // Add to the map, but don't clobber a key that was already seen
                for (String requiredPropName : REQ_PROP_NAMES_1_1_2) {
                    // Matching ignores case, but the value is stored under the canonical name. A
                    // file key "version" therefore becomes "Version".
                    if (requiredPropName.equalsIgnoreCase(key)) {
                        // If were already there, we'll track that for error reporting
                        if (mProps.containsKey(requiredPropName)) {
                            keysSeenMultipleTimes.add(requiredPropName);
                        } else {
                            // The first case variant seen is kept. If any variant repeats, the
                            // constructor throws below anyway, so which value was kept has no
                            // effect.
                            mProps.put(requiredPropName, value);
                        }
                    }
                }
            }
            // The assembly comes from the Build value as stored (key in any case, trimmed).
            mHumanBuildValue = HumanBuildAssembly.assemblyFromString(getBuild());

            if (!keysSeenMultipleTimes.isEmpty()) {
                String keyMsg = "had multiple instances of key";
                if (keysSeenMultipleTimes.size() != 1) {
                    keyMsg += "s";
                }
                // Sorted so the message is stable. For example: "'f' had multiple instances of
                // keys 'Build,Version'".
                Collections.sort(keysSeenMultipleTimes);
                keyMsg += String.format(" '%s'", StringUtils.join(keysSeenMultipleTimes, ","));
                throw new CatalogFormatException(String.format("'%s' %s", datasourceFile.getPath(), keyMsg));
            }

        } catch (IOException e) {
            String msg = String.format("Problem reading data source properties file '%s'", datasourceFile.getPath());
            sLogger.error(msg);
            sLogger.error("Caused by: " + e.getMessage());
            throw new CatalogFormatException(msg, e);
        } finally {
            // closeQuietly accepts a null reader, which covers a failure in opening the
            // FileReader.
            IOUtils.closeQuietly(rdr);
        }

    }

    private void checkFormat(File datasourceFile) throws CatalogFormatException {
        String format = getFormat();
        // Null means no key matching "Format" in any case was present.
        if (format == null) {
            String msg = String.format("Must supply %s property in '%s'", FORMAT, datasourceFile.getPath());
            throw new CatalogFormatException(msg);
        }
        // With a missing or unsupported Format, checkRequiredProperties never runs.
        if (!SUPPORTED_FORMATS.contains(format)) {
            String msg = String.format("%s value '%s' from '%s' not in supported set '%s'", FORMAT, format, datasourceFile.getPath(), StringUtils.join(SUPPORTED_FORMATS, ", "));
            throw new CatalogFormatException(msg);
        }
    }

    private void checkRequiredProperties(File datasourceFile) throws CatalogFormatException {

        List<String> requiredProperties;
        if (is110Format()) {
            requiredProperties = REQ_PROP_NAMES_1_1_0;
        } else if (is111Format()) {
            requiredProperties = REQ_PROP_NAMES_1_1_1;
        } else if (is112Format()) {
            requiredProperties = REQ_PROP_NAMES_1_1_2;
        } else {
            // Reached only if checkFormat were skipped, because SUPPORTED_FORMATS holds exactly
            // the three cases above.
            throw new RuntimeException("Programming error. Should have legal Format when checkRequiredProps is called.");
        }

        List<String> propertiesNotSupplied = new ArrayList<String>();
        for (String key : requiredProperties) {
            // Only absent keys are counted here. A key present with a blank value passes, and
            // verify reports it instead.
            if (null == mProps.get(key)) {
                propertiesNotSupplied.add(key);
            }
        }
        if (!propertiesNotSupplied.isEmpty()) {
            Collections.sort(propertiesNotSupplied);
            String propertyDescription = "property";
            if (propertiesNotSupplied.size() > 1) {
                propertyDescription = "properties";
            }
            // For example: "Required datasource properties 'Dataset,Version' not supplied in
            // 'x.datasource.properties'".
            String msg = String.format("Required datasource %s '%s' not supplied in '%s'", propertyDescription, StringUtils.join(propertiesNotSupplied, ","), datasourceFile.getPath());

            throw new CatalogFormatException(msg);
        }
    }

    public File getFile() {
        return mDatasourceFile;
    }

    public String getShortUniqueName() {
        return getPropValue(SHORT_UNIQUE_NAME);
    }
    
    public String getDescription() {
        return getPropValue(DESCRIPTION);
    }

    public String getSource() {
        return getPropValue(SOURCE);
    }

    public String getDataset() {
        return getPropValue(DATASET);
    }

    public String getVersion() {
        return getPropValue(VERSION);
    }

    public String getBuild() {
        return getPropValue(BUILD);
    }
    
    public String getDataSourceReleaseDate() {
        return getPropValue(DATA_SOURCE_RELEASE_DATE);
    }

    public Date getDataSourceReleaseDateAsDateObject() throws CatalogFormatException {
        try {
            // A missing release date passes null to parse, which throws NullPointerException. The
            // catch turns that, like a ParseException, into a CatalogFormatException.
            return releaseDateFormatParser.parse(getDataSourceReleaseDate());
        } catch (ParseException | NullPointerException pe) {
            String mesg = String.format("%s value '%s' is incorrectly formatted (%s) in file %s", DataSourceKey.DataSourceReleaseDate.name(), getDataSourceReleaseDate(), RELEASE_DATE_FORMAT,
                    getFile().getAbsolutePath());
            throw new CatalogFormatException(mesg, pe);
        }
    }

    public String getFormat() {
        return getPropValue(FORMAT);
    }

    /**
     * Values are trimmed on read and stored raw in the map, so every getter and the is1xxFormat
     * checks see trimmed text.
     */
    private String getPropValue(String key) {
        String value = mProps.get(key);
        if (value == null) {
            return null;
        }
        return value.trim();
    }

    public boolean is110Format() {
        return FORMAT_1_1_0.equals(getFormat());
    }
    
    public boolean is111Format() {
        return FORMAT_1_1_1.equals(getFormat());
    }
    
    public boolean is112Format() {
        return FORMAT_1_1_2.equals(getFormat());
    }

    /**
     * Return blank-valued property names, sorted
     */
    public List<String> getPropertiesWithBlankValue() {
        // Uses the raw values. isBlank treats empty and whitespace-only values alike, and the list
        // holds only canonical names of keys that are present.
        List<String> propertiesWithBlankValue = new ArrayList<String>();
        for (Map.Entry<String, String> entrySet : mProps.entrySet()) {
            if (StringUtils.isBlank(entrySet.getValue())) {
                propertiesWithBlankValue.add(entrySet.getKey());
            }
        }
        Collections.sort(propertiesWithBlankValue);
        return propertiesWithBlankValue;
    }
    
    /**
     * Logs warnings and errors instead of throwing. A blank Version is flagged in every mode,
     * while Build and Description are flagged only in STRICT mode.
     */
    public void verify(CatalogVerifier.VAL_TYPE valType, MessageLogger logger) {
        List<String> propsWithBlankValue = getPropertiesWithBlankValue();
        List<String> keysToComplainAbout = new ArrayList<String>();

        //In Basic mode only complain about the Version property being blank
        if(propsWithBlankValue.contains(VERSION)) {
                keysToComplainAbout.add(VERSION);
        }

        //In strict mode complain about other stuff
        if(valType == CatalogVerifier.VAL_TYPE.STRICT) {
                if (propsWithBlankValue.contains(BUILD)) { keysToComplainAbout.add(BUILD);}
                if (propsWithBlankValue.contains(DESCRIPTION)) { keysToComplainAbout.add(DESCRIPTION);}
        }

        if(!keysToComplainAbout.isEmpty()) {
            String description = "Property";
            if (keysToComplainAbout.size() > 1) { description = "Properties"; }
            String msg = String.format("%s '%s' in '%s' should have a value", description, StringUtils.join(keysToComplainAbout, ","), mDatasourceFile.getPath());
            logger.logWarning(msg);
        }

        // A null assembly leads only to a warning; otherwise an info line names the assembly.
        if(getHumanBuildAssembly() == null) {
            String msg = String.format("Human Genome Assembly was not determined from property '%s' in '%s'", BUILD, mDatasourceFile.getPath());
            logger.logWarning(msg);
        }
        else {
            logger.logInfo("Catalog is based on Human Genome Build '" + getHumanBuildAssembly().name() + "'. Will check chromosomes, positions, and reference alleles accordingly.");
        }
        
        String releaseDate = getDataSourceReleaseDate();
        try {
            // An absent or blank release date is skipped here without complaint.
            // getDataSourceReleaseDateAsDateObject, by contrast, throws for the same case.
            if (releaseDate != null && !"".equals(releaseDate)) {
                releaseDateFormatParser.parse(getDataSourceReleaseDate());
            }
        } catch (ParseException e) {
            // Logged as error code 114, not thrown, so verification goes on.
            String msg = String.format("%s value '%s' is either incorrectly formatted (%s) or a date that does not exist. Details: %s", DataSourceKey.DataSourceReleaseDate, releaseDate, RELEASE_DATE_FORMAT,
                    e.getMessage());
            // 114: release date has an incorrect format
            logger.logError(msg, 114);
        }
    }

    public HumanBuildAssembly getHumanBuildAssembly() {
        return mHumanBuildValue;
    }
    
    public boolean isHumanCatalog() {
        // Only GRCh37 and GRCh38 count as human. Any other assembly value, or null, gives false.
        return mHumanBuildValue != null &&
               (mHumanBuildValue.equals(HumanBuildAssembly.GRCh37) ||
               mHumanBuildValue.equals(HumanBuildAssembly.GRCh38));
    }
}
