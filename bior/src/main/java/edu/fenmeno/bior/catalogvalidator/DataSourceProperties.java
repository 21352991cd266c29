package edu.fenmeno.bior.catalogvalidator;

import java.io.BufferedReader;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * An extension of Properties to record the properties in a data source's catalog (which are stored in the catalog data directory)
 */
public class DataSourceProperties extends Properties
{
	/**
	 * Any read failure is reported on stderr, leaving an empty or partly loaded set. A null file gives an
	 * empty set.
	 */
	public DataSourceProperties (File datasourceFile) {
		BufferedReader rdr = null;
		try {
			if (datasourceFile != null) {
				rdr = FileUtils.getBufferedReader (datasourceFile.getAbsolutePath());
				this.load (rdr);
			}
		}
		catch (Exception e) {
			System.err.println("Could not read datasource properties file '" + datasourceFile + "': " + e.getMessage());
		}
		finally {
			// rdr is null when no file was given; the resulting NullPointerException is caught
			// here.
			try { rdr.close(); } catch (Exception e) {/*Do nothing*/}
		}
	}
	
	public List<String>	getRequiredPropertyNames() { return reqPropNames; }
	
	//Property names
	public static String SHORT_NM_PROP_NM = "ShortUniqueName";
	public static String DESC_PROP_NM = "Description";
	public static String SOURCE_NM_PROP_NM = "Source";
	public static String DATASET_NM_PROP_NM = "Dataset";
	public static String VERSION_NM_PROP_NM = "Version";
	public static String BUILD_PROP_NM = "Build";
	/**
	 * Property keys are case-sensitive, so the file must use lowercase "format".
	 */
	public static String FORMAT_PROP_NM = "format";//This has a different case

	/**
	 * Arrays.asList is fixed-size, so add or remove on this list throws.
	 */
	private List<String> reqPropNames = Arrays.asList (SHORT_NM_PROP_NM, DESC_PROP_NM, SOURCE_NM_PROP_NM, DATASET_NM_PROP_NM, VERSION_NM_PROP_NM, BUILD_PROP_NM, FORMAT_PROP_NM);
}
