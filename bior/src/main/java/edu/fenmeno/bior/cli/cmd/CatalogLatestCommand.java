/*
 * Finds the newest catalog under a root directory that matches a build, a source and an optional
 * substring, then prints it either as pretty-printed JSON or as tab-separated values picked out by
 * JSON paths. execute reads and logs each option, compiles every -p path, asks a finder for the
 * catalog, and picks one of the two printers by whether any path was given. A finder set through
 * the package-private setter replaces the real one when present.
 */
package edu.fenmeno.bior.cli.cmd;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jayway.jsonpath.JsonPath;

import edu.fenmeno.bior.catalog.latest.LatestCatalog;
import edu.fenmeno.bior.catalog.latest.LatestCatalogFinder;
import edu.fenmeno.cli.CommandPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Find and output the latest catalog
 */
public class CatalogLatestCommand implements CommandPlugin {

	private static final Logger LOGGER = LoggerFactory.getLogger(CatalogLatestCommand.class);
	private static final String TAB = "\t";

	private static final String OPTION_ROOT_DIR = "r";
	private static final String OPTION_BUILD = "B";
	private static final String OPTION_SOURCE = "s";
	private static final String OPTION_CONTAINS = "c";
	private static final String OPTION_PATH = "p";
	/**
	 * Static, so a finder injected once is used by every later execute call in the same JVM until
	 * it is set again.
	 */
	private static LatestCatalogFinder mockFinder;

	@Override
	public void init(Properties properties) throws Exception {
	}

	@Override
	public void execute(CommandLine cl, Options options) throws Exception {

		//Directory to search within
		File rootDir = CommandUtil.handleDirectory(cl, OPTION_ROOT_DIR, Arrays.asList(CommandUtil.DirectoryAttributes.EXISTS, CommandUtil.DirectoryAttributes.READABLE, CommandUtil.DirectoryAttributes.EXECUTEABLE));
		LOGGER.info(String.format("Root dir: %s", rootDir.getAbsolutePath()));

		//Build, source, and optional substring the catalog must match
		String build = cl.getOptionValue(OPTION_BUILD);
		LOGGER.info(String.format("Build: %s", build));

		String source = cl.getOptionValue(OPTION_SOURCE);
		LOGGER.info(String.format("Source: %s", source));

		String contains = null;
		if (cl.hasOption(OPTION_CONTAINS)) {
			contains = cl.getOptionValue(OPTION_CONTAINS);
			LOGGER.info(String.format("Contains: %s", contains));
		}

		//Optional JSON paths: values to extract from the json and print to screen
		List<JsonPath> jsonPaths = new ArrayList<>();
		if (cl.hasOption(OPTION_PATH)) {
			for (String path : cl.getOptionValues(OPTION_PATH)) {
				LOGGER.info(String.format("JSON Path: %s", path));
				// Compiling here makes a malformed path fail before any directory search starts.
				jsonPaths.add(JsonPath.compile(path));
			}
		}

		//Find the latest catalog
		LatestCatalogFinder finder = (mockFinder != null) ? mockFinder : new LatestCatalogFinder();
		LatestCatalog latestCatalog = finder.findLatestCatalog(rootDir, source, build, contains);

		// With no -p option the whole catalog object is printed; otherwise only the extracted
		// values are.
		if (jsonPaths.size() == 0) {
			printJsonToConsole(latestCatalog);
		} else {
			printExtractedFieldsToConsole(latestCatalog, jsonPaths);
		}
	}

	private void printJsonToConsole(LatestCatalog latestCatalog) {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		gson.toJson(latestCatalog, System.out);
	}

	/**
	 * Only reached with a non-empty path list, so at least one value and one tab are appended and
	 * the trailing-tab delete below always has a character to remove.
	 */
	private void printExtractedFieldsToConsole(LatestCatalog latestCatalog, List<JsonPath> jsonPaths) {
		Gson gson = new GsonBuilder().create();
		// Serialized without pretty printing, and each compiled path is read against this same
		// string; two paths whose values are "a" and "b" give "a\tb\t", then "a\tb" after the
		// delete.
		String json = gson.toJson(latestCatalog);

		StringBuilder output = new StringBuilder();
		for (JsonPath jsonPath : jsonPaths) {
			String value = jsonPath.read(json).toString();
			output.append(value).append(TAB);
		}

		//Remove last tab, then print
		output.deleteCharAt(output.length() - 1);
		System.out.println(output);
	}

	/**
	 * Used only for unit testing.   Inject a mock LatestCatalogFinder that will return mock data, rather than executing the real logic
	 */
	static void setLatestCatalogFinder(LatestCatalogFinder latestCatalogFinder) {
		mockFinder = latestCatalogFinder;
	}
}
