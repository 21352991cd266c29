/*
 * Scans a block-compressed catalog line by line, cuts a chromosome and a start and end position
 * out of each line's JSON text, and queries the catalog's own tabix index for that region, writing
 * every line whose query finds nothing to an output file. main parses and checks the options, and
 * every failed check ends the process through printUsage; it then builds an instance and calls
 * dumpMissesFromCatalog. The boolean set by -f travels down to isAtLeastOneHit and picks one of
 * the two readers the constructor opened on the same catalog. Progress and a summary of counts,
 * sizes and timing go to standard error.
 */
package edu.fenmeno.bior.catalog.misses;

import edu.fenmeno.pipes.JSON.tabix.TabixReaderBAD;

import htsjdk.tribble.readers.TabixReader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Date;

import net.sf.samtools.util.BlockCompressedInputStream;

public class TabixReaderTest {

    /**
     * Both readers stay open for the object's lifetime, but a run queries only one, chosen by the
     * boolean passed to isAtLeastOneHit.
     */
    private TabixReaderBAD mTabixReaderBad;
    private TabixReader mTabixReaderGood;

    private String mCatalogPath = null;
    private File   mOutputFile  = null;

    /**
     * Both readers are built on the same path whichever one is used later, so construction fails
     * if either constructor throws.
     */
    public TabixReaderTest(String catalogPath, File outputFile) throws IOException {
        mCatalogPath   = catalogPath;
        mOutputFile    = outputFile;
        mTabixReaderBad  = new TabixReaderBAD(catalogPath);
        mTabixReaderGood = new TabixReader(catalogPath);
    }

    public static void main(String[] args) {

        // printUsage ends the process, so a run with no arguments stops here.
        if (args.length == 0) {
            printUsage();
        }

        boolean useFixed       = false;
        String  catalogFilePath = null;
        String  outputFilePath = null;

        for (int i=0; i < args.length; i++) {
            String eachArg = args[i];

            String nextArg = null;
            // When an option is the last argument its value is null; for -c that null is caught by
            // the catalog check below.
            if (i+1 < args.length) {
                nextArg = args[i+1];
            }

            //
            // Help and usage
            //
            if (   eachArg.equals("-h")
                || eachArg.equals("--help")
                || eachArg.equals("-help")
               ) {
                printUsage();
            }

            //
            // Catalog
            //
            if (eachArg.equals("-c") || eachArg.equals("--catalog")) {
                catalogFilePath = nextArg;
                // Skips the consumed value so it is not read as an option; with "-c a.bgz -o
                // out.txt" the loop sees only -c and -o as options.
                i++;
            }

            //
            // Output file
            //
            if (eachArg.equals("-o") || eachArg.equals("--output_file_path")) {
                outputFilePath = nextArg;
                i++;
            }

            //
            // Use fixed new tabix reader.
            //
            if (eachArg.equals("-f") || eachArg.equals("--fixed")) {
                useFixed = true;
            }
        }

        //
        // Catalog file exists?
        //
        if (catalogFilePath == null || catalogFilePath.length() == 0) {
            System.err.println("\nERROR: Catalog file to check not specified. Please specify a catalog.\n");
            printUsage();
        }
        File catFile = new File(catalogFilePath);
        if (catFile == null || ! catFile.exists()) {
            System.err.println("\nERROR: Catalog file specified does not exist. Please specify a valid catalog.\n");
            printUsage();
        }

        //
        // Catalog has tabix index? It needs one for us to check its miss, since we need to use it for region queries
        // if it is a positional catalog.
        //
        File catalogIndexFile = new File(catalogFilePath + ".tbi");
        if (catalogIndexFile == null || ! catalogIndexFile.exists()) {
            System.err.println("\nERROR: Catalog tabix index file for the catalog does not exist ["
                    + catalogIndexFile.getAbsolutePath() + "]. " +
                    " If this is a catalog that has genomic coordinates in the first three columns, you must create a" +
                    " tabix index in order to check it for misses due to the Java tabix issue." +
                    " If this is not a positional catalog, there is no need to check for misses. " +
                    " Non-positional catalogs are not designed to return results using the" +
                    " tools affected by this Java tabix issue.\n"
            );
            printUsage();
        }

        //
        // Create default output file path, if user not provided one
        //
        if (outputFilePath == null || outputFilePath.length() == 0) {
            File catalogFile = new File(catalogFilePath);
            String basename  = catalogFile.getName();
            if (useFixed) {
                outputFilePath = basename + "_misses_fixed.txt";
            } else {
                outputFilePath = basename + "_misses.txt";
            }
        }

        //
        // Output file doesn't already exist.
        //
        File outFile = new File(outputFilePath);
        // An existing path always stops the run, so earlier results are never overwritten.
        if (outFile.exists()) {
            if ( ! outFile.isFile()) {
                System.err.println("\nERROR: Output file is not a file [" + outputFilePath + "]. Please specify an output file value.\n");
                printUsage();
            } else {
                System.err.println("\nERROR: Output file already exists [" + outputFilePath + "]. Please remove and rerun, or specify new value.\n");
                printUsage();
            }
        }

        //
        // Output directory is writable.
        //
        File parentDir  = null;
        // A bare file name has no parent, so the writability check falls back to the working
        // directory.
        if (outFile.getParentFile() == null) {
            parentDir = new File(".").getAbsoluteFile();
        } else {
            parentDir = outFile.getParentFile();
        }
        if (parentDir == null || ! parentDir.canWrite() ) {
            System.err.println("\nERROR: Output file specified is not writable [" + outputFilePath + "]. Please change permissions on directory/file and rerun, or specify new value.\n");
            printUsage();
        }

        // Errors here are only printed and main then returns normally, unlike the checks above,
        // which exit with status 1.
        try {
            TabixReaderTest trt = new TabixReaderTest(catalogFilePath, outFile);
            trt.dumpMissesFromCatalog(useFixed);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dumpMissesFromCatalog(boolean useFixed) {

        BufferedWriter outWtr = null;

        try {

            // Kept as a double so the runtime below divides without integer truncation.
            double start = System.currentTimeMillis();

            outWtr = new BufferedWriter(new FileWriter(mOutputFile));

            File catalogFile = new File(mCatalogPath);
            // Lines are read straight from the compressed file, independent of the index, so every
            // row is checked against the index.
            BlockCompressedInputStream inStream = new BlockCompressedInputStream(catalogFile);


            String line = null;
            int    numLines  = 0;
            int    numMisses = 0;
            System.err.println(". = 10k lines,  o=100k lines");
            while ((line = inStream.readLine()) != null) {
                numLines++;
                if (numLines % 1000000 == 0) {
                    System.err.println(numLines);
                } else if (numLines % 100000 == 0) {
                    System.err.print("o");
                } else if (numLines % 10000 == 0) {
                    System.err.print(".");
                }


                // Values are cut straight from the JSON text. A missing key yields null, so a row
                // without a landmark is skipped.
                String chrom = getMid(line, "_landmark\":\"",  "\"");
                // For {"_landmark":"1","_minBP":100,"_maxBP":200} this gives "1", "100" and "200";
                // _maxBP has no comma after it, so getMid runs to the end of the line and strips
                // the brace.
                String min  = getMid(line, "_minBP\":", ",");
                String max  = getMid(line, "_maxBP\":", ",");


                //
                // Does line have a base-pair position?
                //
                if ( ! isGiven(chrom) ) {
                    continue;
                }

                //
                // We have something on which to tabix query.
                //
                String tabixRegionQueryStr = chrom + ":" + min + "-" + max;
                if ( ! isAtLeastOneHit(tabixRegionQueryStr, useFixed) ) {
                    numMisses++;
                    // A reported row keeps its original text and gains one tab-separated column
                    // holding an empty JSON object.
                    outWtr.write(line + "\t{}\n");
                }


            }
            inStream.close();
            System.err.println();

            double end  = System.currentTimeMillis();
            // Milliseconds become seconds, so 2,000,000 lines in 40,000 ms give 40.0 seconds and
            // 50,000 lines per second.
            double runtime = (end - start) / 1000.0;
            long   linesPerSecond = (long) (numLines / runtime);
            File tabixIndex = new File(mCatalogPath + ".tbi");
            // The pattern groups thousands, so 1234567 bytes print as 1,234,567.
            String fileSizeWithCommas = new DecimalFormat("#,###").format(catalogFile.length());

            System.err.println("Catalog path:     " + mCatalogPath);
            System.err.println("Size of catalog:  " + fileSizeWithCommas);
            System.err.println("Last modified:    " + new Date(catalogFile.lastModified()));
            System.err.println("Tabix index size: " + new DecimalFormat("#,###").format(tabixIndex.length()));
            System.err.println("Tabix index last modified: " + new Date(tabixIndex.lastModified()));
            System.err.println("Time of this run: " + new Date());
            System.err.println("Total runtime (seconds) = " + runtime);
            System.err.println("Output file for MISSES:   " + mOutputFile.getCanonicalPath());
            System.err.println("# lines processed:        " + numLines);
            System.err.println("# lines processed per second: " + linesPerSecond);
            System.err.println("# MISSES:  " + numMisses);


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Flushing in finally keeps whatever misses were written even when the scan throws
            // part way; errors while closing are ignored.
            try {
                if (outWtr != null) {
                    outWtr.flush();
                    outWtr.close();
                }
            } catch (Exception e) {

            }
        }

    }

    //
    // See if region query using TabixReader has at least one hit
    //
    private boolean isAtLeastOneHit(String tabixRegionQueryStr, boolean useFixed) {

        try {

            if (useFixed) {
                // Only the first record is read: one non-blank line counts as a hit, and an empty
                // result counts as a miss.
                TabixReader.Iterator iter = mTabixReaderGood.query(tabixRegionQueryStr);
                return iter != null && isGiven(iter.next());
            } else {
                TabixReaderBAD.Iterator iter = mTabixReaderBad.query(tabixRegionQueryStr);
                return iter != null && isGiven(iter.next());
            }

        } catch (Exception e) {
        }

        // Any exception from the query also lands here, so that row is reported as a miss rather
        // than stopping the scan.
        return false;
    }

    private boolean isGiven(String s) {
        // Whitespace-only text counts as absent, the same as null.
        if (s == null || s.trim().length() <= 0) {
            return false;
        }
        return true;
    }

    // Returns the string between the end of the pre-string and the start of the post string.
    private String getMid(String line, String pre, String post) {
        int idx1 = line.indexOf(pre);
        // idx2 is worked out before idx1 is checked, but when pre is absent the null return below
        // makes it unused.
        int idx2 = line.indexOf(post, idx1+pre.length());
        if (idx1 == -1) {
            return null; // didn't find start
        }
        if (idx2 == -1) {
            idx2 = line.length(); // if not found use end of string
        }
        // Closing braces are removed because a value at the end of an object runs up to the line
        // end, e.g. "200}" becomes "200".
        return line.substring(idx1 + pre.length(), idx2).replace("}", "");
    }

    /**
     * Every path through here ends the process with status 1, including an explicit -h request.
     */
    private static void printUsage() {
        System.err.println("This is a utility provided by the BIOR team to help assess the impact to user-generated\n"
                + "BIOR catalogs due to a bug in a Broad Institute Java-based tabix reader used within the BIOR toolkit\n"
                + "prior to versions 2.4.2 and 4.1.2.\n"
                + "\n"
                + "By default the utility outputs all lines from of a BIOR catalog that do not return an expected\n"
                + "result. These lines in the catalog would have been incorrectly ommitted from annotations outputted\n"
                + "by some commands in the BIOR toolkit.\n"
                + "\n"
                + "You can also ensure your catalog is now returning all the expected results, as it should have been, by\n"
                + "running this utility with the optional '--fixed' parameter.\n"
                + "\n"
                + "For more information on this issue, please see web-site: http://docs.example/java-tabix-bug-2016-09\n"
        );

        System.err.println("USAGE: bior_count_catalog_misses --catalog <CATALOG> [ --output_file_path <OUTPUT_FILE_PATH> --fixed ]");

        System.err.println("where: " +
                        "\t--output_file_path <OUTPUT_FILE_PATH \t is optional. \n"
                        + "            If provided, the reported catalog rows that did not return an expected result will be written to this file.\n"
                        + "            If the file already exists, the program will exit with an error. If not provided, an output file name will \n"
                        + "            be generated automatically based on the catalog file name and reported at the conclusion of the program run.\n"
                        + "       \t--fixed \t is optional. \n"
                        + "            If --fixed is specified, the new, fixed htsjdk TabixReader will be used to check your catalog so that you can\n"
                        + "            verify the previous problem with the Java TabixReader has been resolved for your catalog.  If the --fixed parameter\n"
                        + "            is left out, this utility uses the older, broken TabixReader so that you can assess which annotations \n"
                        + "            from the specific catalog were incorrectly ommited in the past.\n"
        );

        System.exit(1);
    }

}
