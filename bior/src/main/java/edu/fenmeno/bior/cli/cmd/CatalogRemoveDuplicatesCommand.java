/*
 * Removes duplicate rows from a catalog read from a file or from standard input, comparing rows at
 * the given JSON paths and skipping listed regions. The result goes to a bgzip file plus a tabix
 * index, or to standard output. execute prints a removal warning on stderr, collects the options,
 * checks the region strings, and then builds one pipeline whose first and last stages depend on
 * whether -i and -o were given. Draining that pipeline does all the work.
 */
package edu.fenmeno.bior.cli.cmd;

import com.tinkerpop.pipes.Pipe;
import com.tinkerpop.pipes.util.Pipeline;

import edu.fenmeno.bior.catalogremoveduplicates.CatalogRemoveDuplicatesPipe;
import edu.fenmeno.bior.pipeline.createcatalog.TabixCmd;
import edu.fenmeno.bior.pipeline.createcatalog.TjsonToCatalog;
import edu.fenmeno.cli.CommandPlugin;
import edu.fenmeno.pipes.InputStreamPipe;
import edu.fenmeno.pipes.JSON.tabix.BgzipWriter;
import edu.fenmeno.pipes.PrintPipe;
import edu.fenmeno.pipes.UNIX.CatAnythingPipe;
import edu.fenmeno.pipes.UNIX.GrepEPipe;
import edu.fenmeno.pipes.history.HistoryInPipe;
import edu.fenmeno.pipes.history.HistoryOutPipe;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class CatalogRemoveDuplicatesCommand implements CommandPlugin {

	private static final char OPTION_INPUT_CATALOG = 'i';
	private static final char OPTION_OUTPUT_CATALOG = 'o';
	private static final char OPTION_JSON_PATH = 'p';
	private static final char OPTION_ANY_ELEMENT_IN_ARRAY = 'a';
	private static final char OPTION_SKIP_REGION = 's';


	private String operation;
	@Override
	public void init(Properties props) throws Exception {
		this.operation = props.getProperty("command.name");
	}

	@Override
	public void execute(CommandLine line, Options opts) throws Exception {
        System.err.println("WARNING:  THIS COMMAND WILL BE REMOVED IN BIOR v5.0.0!");
        System.err.println("You can continue to use older versions of BioR to run this command");


		String inputCatalogPath = "";
		if (line.hasOption(OPTION_INPUT_CATALOG)) {
			inputCatalogPath = line.getOptionValue(OPTION_INPUT_CATALOG);
		}
		String outputCatalogPath = "";
		if (line.hasOption(OPTION_OUTPUT_CATALOG)) {
			outputCatalogPath = line.getOptionValue(OPTION_OUTPUT_CATALOG);
		}
		List<String> jsonPathsToCompare = new ArrayList<String>();
		if (line.hasOption(OPTION_JSON_PATH)) {
			jsonPathsToCompare.addAll(Arrays.asList(line.getOptionValues(OPTION_JSON_PATH)));
		}
		boolean isCompareAnyInSubset = false;
		if (line.hasOption(OPTION_ANY_ELEMENT_IN_ARRAY)) {
			isCompareAnyInSubset = true;
		}

        //Regions to skip (-s), e.g. to leave out outlier regions
		List<String> regionsToSkip = new ArrayList<String>();
		if (line.hasOption(OPTION_SKIP_REGION)) {
			regionsToSkip.addAll(Arrays.asList(line.getOptionValues(OPTION_SKIP_REGION)));
		}
		verifyRegions(regionsToSkip);

		// An empty path counts as "not given", so -i "" or -o "" behaves like leaving the option
		// out.
		boolean isUseInputFile = inputCatalogPath.length() > 0;
		boolean isUseOutputFile = outputCatalogPath.length() > 0;

		//If input file name ends with .gz or .bgz, or the file is gzipped, read it as gzip
		boolean isGzip = isUseInputFile && (inputCatalogPath.endsWith(".gz")
				|| inputCatalogPath.endsWith(".bgz")
				|| TjsonToCatalog.isFileGzip(new File(inputCatalogPath)));

        String inputCatalogType = isGzip ? "gzip" : "text";
        // Stages run as source, history parsing, duplicate removal, then sink; without -o, history
        // is written back out, lines starting with "#" are dropped, and the rest are printed.
        Pipeline pipeline = new Pipeline(
				(isUseInputFile ? (Pipe) new CatAnythingPipe(inputCatalogType) : (Pipe) new InputStreamPipe()),
				(Pipe) new HistoryInPipe(),
                  new CatalogRemoveDuplicatesPipe(jsonPathsToCompare, isCompareAnyInSubset, regionsToSkip),
				(isUseOutputFile ? (Pipe) new BgzipWriter(outputCatalogPath) :
					new Pipeline(
						(Pipe) new HistoryOutPipe(),
						(Pipe) new GrepEPipe("^#"),  //Remove header lines
						(Pipe) new PrintPipe()
					)
				)
		);

		//HOOK START OF PIPELINE WITH REAL INPUT OR UNIXIZED STANDARD INPUT
		pipeline.setStarts(isUseInputFile ? Arrays.asList((Object)inputCatalogPath) : Arrays.asList((Object)System.in));


		// Each pulled row is discarded; the sink stages do the writing as a side effect of
		// pulling.
		while(pipeline.hasNext()) {
			pipeline.next();
			//no-op
		}

		//Now write tabix index, if file is written to a file
		if (isUseOutputFile) {
			TabixCmd.createTabixIndex(outputCatalogPath);
		}
	}

	/**
	 * Accepts only CHROM, CHROM:MIN or CHROM:MIN-MAX, with CHROM made of letters and digits, so
	 * "chr6_alt" is rejected; MIN and MAX are not compared, so "6:30-20" passes, and an empty list
	 * passes trivially.
	 */
	private void verifyRegions(List<String> regionsToSkip) {
        for (String region : regionsToSkip) {
            String[] parts = region.split(":|-");
            boolean isChromMatch = region.matches("[0-9A-Za-z]+"); //  6  or 1
            boolean isChromAndMinMatch = region.matches("[0-9A-Za-z]+:[0-9]+"); //  6:26000000  or  1:26000000
            boolean isChromAndMinMaxMatch = region.matches("[0-9A-Za-z]+:[0-9]+-[0-9]+"); //  6:26000000-33000000   or  1:2600-3000

            if (!(isChromMatch || isChromAndMinMatch || isChromAndMinMaxMatch)) {
                throw new IllegalArgumentException("Region format incorrect: " + region + ".   Format:  CHROM  or  CHROM:MIN  or  CHROM:MIN-MAX");
            }
		}
	}
}
