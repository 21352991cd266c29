/*
 * Computes per-column statistics for a catalog and writes one text file per column into an output
 * directory. init reads DEFAULT_VALUE_COUNT from the plugin properties, so it must run before
 * execute. execute checks the catalog file, then resolves the value limit, output directory,
 * sampling rate, start line and line count, falling back to StatsBuilder defaults when an option
 * is absent. runStats builds the statistics and pairs each column with its entry from the
 * catalog's columns file before printing.
 */
package edu.fenmeno.bior.cli.cmd;

import edu.fenmeno.bior.catalog.CatalogFiles;
import edu.fenmeno.bior.catalog.CatalogFormatException;
import edu.fenmeno.bior.catalog.stats.CatalogStats;
import edu.fenmeno.bior.catalog.stats.StatsBuilder;
import edu.fenmeno.bior.catalog.stats.StatsPrinter;
import edu.fenmeno.cli.CommandPlugin;
import edu.fenmeno.pipes.history.ColumnMetaData;
import edu.fenmeno.pipes.history.ColumnMetaDataOperations;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class CatalogStatsCommand implements CommandPlugin {

	private static final String OPTION_CATALOG_BGZ_FILE = "d";
	private static final String OPTION_OUTPUT_DIR = "o";
	private static final String OPTION_VALUE_COUNT = "n";
	private static final String OPTION_SAMPLE_1_IN_X = "s";
	private static final String OPTION_START_LINE = "startLine";
	private static final String OPTION_NUM_LINES = "numLines";

	/**
	 * Stays 0 until init sets it, and is used only when -n is absent.
	 */
	private int defaultValueCount;

	private File defaultOutputDir = new File(System.getProperty("user.dir"));

	//------------------------------------------------------------------
	// INIT 
	//------------------------------------------------------------------
	@Override
	public void init(Properties properties) throws Exception {
		// A missing property gives parseInt a null, which throws NumberFormatException and stops
		// the plugin from starting.
		defaultValueCount = Integer.parseInt(properties.getProperty("DEFAULT_VALUE_COUNT"));
	}

	@Override
	public void execute(CommandLine cl, Options options) throws Exception {
		//Catalog file
		List<CommandUtil.FileAttributes> catalogFileAttrs = Arrays.asList(CommandUtil.FileAttributes.EXISTS, CommandUtil.FileAttributes.READABLE);

		File catalogFile = CommandUtil.handleFile(cl, OPTION_CATALOG_BGZ_FILE, catalogFileAttrs);

		int maxValueCount = cl.hasOption(OPTION_VALUE_COUNT) ? CommandUtil.handleInteger(cl,  OPTION_VALUE_COUNT, 1, null) : defaultValueCount;

		// The default is the JVM's user.dir; a missing directory is created, but unlike the
		// markdown command no permissions are checked here.
		File outputDir = cl.hasOption(OPTION_OUTPUT_DIR) ? new File(cl.getOptionValue(OPTION_OUTPUT_DIR)) : defaultOutputDir;
		if (!outputDir.exists()) {
			outputDir.mkdirs();
		}

		final long DEFAULT_ONE_IN_X_SAMPLING = StatsBuilder.getOneInXSamplingDefault();
		long oneInXSampling = cl.hasOption(OPTION_SAMPLE_1_IN_X) ? CommandUtil.handleLong(cl, OPTION_SAMPLE_1_IN_X, 1l, null) : DEFAULT_ONE_IN_X_SAMPLING;

		final long DEFAULT_START_LINE = StatsBuilder.getStartLineDefault();
		long startLine 		= cl.hasOption(OPTION_START_LINE) ? CommandUtil.handleLong(cl, OPTION_START_LINE, 1l, null) : DEFAULT_START_LINE;
		
		final long DEFAULT_NUM_LINES = StatsBuilder.getNumLinesDefault();
		// numLines is the only count parsed with 0 rather than 1 as the third argument.
		long numLines 		= cl.hasOption(OPTION_NUM_LINES) ? CommandUtil.handleLong(cl, OPTION_NUM_LINES, 0l, null) : DEFAULT_NUM_LINES;
		
		
		runStats(catalogFile, maxValueCount, oneInXSampling, outputDir, startLine, numLines);
	}

	/**
	 * Builds stats object, then outputs stats to one file per column
	 */
	private void runStats(File catalogFile, int maxValues, long oneInXSampling, File outputDir, long startLine, long numLines) throws IOException, CatalogFormatException {
		StatsBuilder statsBuilder = new StatsBuilder();
		CatalogStats stats = statsBuilder.build(catalogFile, maxValues, oneInXSampling, startLine, numLines);
		CatalogFiles files = new CatalogFiles(catalogFile);
		ColumnMetaDataOperations metaDataOperations = new ColumnMetaDataOperations(files.getColumnsFile());
		Map<String, ColumnMetaData> metaDataMap = metaDataOperations.load();
		
		// Each column gets "<column>_stats.txt", so column "AF" writes AF_stats.txt and a rerun
		// overwrites it; a column absent from the columns file is passed a null metadata value.
		for (String column : stats.getColumns()) {
			ColumnMetaData metaData = metaDataMap.get(column);
			File statsFile = new File(outputDir, column + "_stats.txt");
			FileWriter fileWtr = new FileWriter(statsFile);
			StatsPrinter.printStats(new PrintWriter(fileWtr), stats, column, metaData);
			// Closing the FileWriter flushes what printStats wrote through the PrintWriter wrapped
			// around it.
			fileWtr.close();
		}
	}
}
