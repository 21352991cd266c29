/*
 * Checks a bgzip-compressed, tabix-indexed catalog of JSON rows for region queries that come back
 * empty, or compares two tabix readers on the rows of a VCF file. main parses and validates the
 * arguments, then builds an instance that opens both readers on the catalog and runs one of two
 * scans. The catalog scan reads each catalog line, pulls its landmark, minBP and maxBP values with
 * getMid, and queries a "chrom:min-max" region made from them. Lines whose own region returns no
 * hit from the chosen reader are written to the output file. The VCF scan queries both readers for
 * each data row and writes the row when their hit lists differ; both scans report progress and a
 * summary on stderr.
 */
package edu.fenmeno.bior.catalog.misses;

import edu.fenmeno.pipes.JSON.tabix.TabixReaderBAD;
import htsjdk.tribble.readers.TabixReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sf.samtools.util.BlockCompressedInputStream;

public class TabixReaderTest { 
	
	/**
	 * Reader built from the older TabixReaderBAD class; used by the catalog scan unless --fixed is
	 * given, and always by the VCF scan.
	 */
	private TabixReaderBAD mTabixReaderBad = null;
	/**
	 * htsjdk reader on the same catalog path; used by the catalog scan with --fixed, and always by
	 * the VCF scan.
	 */
	private TabixReader mTabixReaderGood = null;
	private String mCatalogPath = null;
	private File mVcfFile = null;
	private File mOutputFile = null;
		
	private static void printUsage()
	{
		// Help path, so the process exits with status 0.
		printUsage(0);
	}

	/** Prints the usage and exits with the given status: 1 after an error. */
	private static void printUsage(int exitStatus)
	{		
		System.out.println("This is a utility provided by the BIOR team to help assess the impact to user-generated\n" +
				"BIOR catalogs due to a bug in a Broad Institute Java-based tabix reader used within the BIOR toolkit\n" +
				"prior to versions 2.4.2 and 4.1.2.\n\n" +
				"By default the utility outputs all lines from of a BIOR catalog that do not return an expected\n" +
				"result. These lines in the catalog would have been incorrectly ommitted from annotations outputted\n" +
				"by some commands in the BIOR toolkit.\n\n" +
				"You can also ensure your catalog is now returning all the expected results, as it should have been, by\n" +
				"running this utility with the optional '--fixed' parameter.\n\n" +
				"For more information on this issue, please see web-site: http://docs.example/bior/java-tabix-bug-2016-09\n");
		System.out.println("USAGE: bior_count_catalog_misses --catalog <CATALOG> [--output_file_path <OUTPUT_FILE_PATH>] " + 
				"  [--vcf <VCF_PATH>]  [--fixed]");
		System.out.println("where: \t--catalog <CATALOG>  is required.");
		System.out.println("            This is the catalog to check if any misses occurred by scanning the whole catalog line-by-line to see");
		System.out.println("            if an overlap operation does NOT return the same line, in which case we know there is a problem with");
		System.out.println("            the TabixReader implementation.");
		System.out.println("            If --vcf is specified, then it is the VCF file that is crawled line-by-line for problems against the catalog,");
		System.out.println("            comparing hits between bad and fixed TabixReader.");
		System.out.println("       \t--output_file_path <OUTPUT_FILE_PATH>  is optional. ");
		System.out.println("            If provided, the reported catalog rows that did not return an expected result will be written to this file.");
		System.out.println("            If the file already exists, the program will exit with an error. If not provided, an output file name will " );
		System.out.println("            be generated automatically based on the catalog file name and reported at the conclusion of the program run.");
		System.out.println("       \t--vcf <VCF_PATH>  is optional");
		System.out.println("            If specified, this checks each line in the VCF against the catalog using both the bad and fixed");
		System.out.println("            TabixReader class and dumps out any VCF lines that are different between the two.");
		System.out.println("       \t--fixed  is optional. ");
		System.out.println("            If --fixed is specified, the new, fixed htsjdk TabixReader will be used to check your catalog so that you can");
		System.out.println("            verify the previous problem with the Java TabixReader has been resolved for your catalog.  If the --fixed parameter");
		System.out.println("            is left out, this utility uses the older, broken TabixReader so that you can assess which annotations ");
		System.out.println("            from the specific catalog were incorrectly ommited in the past.  This is ignored if checking a VCF against a catalog.\n");
		// System.exit ends the JVM, so every call to printUsage stops the program; the checks in
		// main depend on this instead of returning.
		System.exit(exitStatus);
	}
	
	public static void main( String[] args )
	{  
		if (args.length == 0) printUsage();
		
		
		boolean useFixed = false;
		String catalogFilePath = null;
		String outputFilePath = null;
		String vcfPath = null;
		// Options that take a value read the following argument and skip it with i++; if such a
		// flag is last, its value is null. For example, "--catalog cat.bgz --fixed" sets the
		// catalog at i=0, jumps to i=2 and sets useFixed. Unknown arguments are ignored.
		for (int i = 0; i < args.length; i++) {
			String eachArg = args[i];
			String nextArg = null;
			if (i+1 < args.length) {
				nextArg = args[i+1];
			}
			
			if (eachArg.equals("-h") || eachArg.equals("--help") || eachArg.equals("-help")) {
				printUsage();
			}
			if (eachArg.equals("-c") || eachArg.equals("--catalog")) {
				catalogFilePath = nextArg;
				i++;
			}
			else if (eachArg.equals("-o") || eachArg.equals("--output_file_path")) {
				outputFilePath = nextArg;
				i++;
			}
			else if (eachArg.equals("-v") || eachArg.equals("--vcf")) {
				vcfPath = nextArg;
				i++;
			}
			else if (eachArg.equals("-f") || eachArg.equals("--fixed")) {
				useFixed = true;
			}
		}
		
		
		if (catalogFilePath == null || catalogFilePath.length() == 0) {
			System.err.println("\nERROR: Catalog file to check not specified. Please specify a catalog.\n");
			printUsage(1);
		}
		File catFile = new File(catalogFilePath);
		if (catFile == null || ! catFile.exists()) {
			System.err.println("\nERROR: Catalog file specified does not exist. Please specify a valid catalog.\n");
			printUsage(1);
		}
		
		// The index must sit next to the catalog, named as the catalog path with ".tbi" appended.
		File catalogIndexFile = new File(catalogFilePath + ".tbi");
		if (catalogIndexFile == null || !catalogIndexFile.exists()) {
			System.err.println("\nERROR: Catalog tabix index file for the catalog does not exist [" 
					+ catalogIndexFile.getAbsolutePath() + "].  If this is a catalog that has genomic coordinates in the first three "
					+ "columns, you must create a tabix index in order to check it for misses due to the Java tabix issue. If this is not a "
					+ "positional catalog, there is no need to check for misses.  Non-positional catalogs are not designed to return results "
					+ "using the tools affected by this Java tabix issue.\n");
			printUsage(1);
		}

		// Only the catalog's base name is used, so the default file lands in the working
		// directory. For example, /data/genes.bgz gives genes.bgz_misses.txt, or
		// genes.bgz_misses_fixed.txt with --fixed; the suffix still follows --fixed in VCF mode.
		if (outputFilePath == null || outputFilePath.length() == 0) {
			File catalogFile = new File(catalogFilePath);
			String basename = catalogFile.getName();
			if (useFixed) {
				outputFilePath = basename + "_misses_fixed.txt";
			} else {
				outputFilePath = basename + "_misses.txt";
			}			
		}
		
		
		File outFile = new File(outputFilePath);
		// An existing path is never overwritten; a directory there gets its own message.
		if (outFile.exists()) {
			if (! outFile.isFile()) {
				System.err.println("\nERROR: Output file is not a file [" + outputFilePath + "]. Please specify an output file value.\n");
				printUsage(1);
			} else {
				System.err.println("\nERROR: Output file already exists [" + outputFilePath + "]. Please remove and rerun, or specify new value.\n");
				printUsage(1);
			}
		}

		File vcfFile = (vcfPath == null) ? null : new File(vcfPath);
		if (vcfFile != null) {
			if (! vcfFile.exists()) {
				System.err.println("\nERROR: VCF file specified does not exist. Please specify a valid VCF file.\n");
				printUsage(1);	
			}
		}
		
		
		// A bare file name has no parent, so the current directory is the one checked for write
		// permission.
		File parentDir = null;
		if (outFile.getParentFile() == null) {
			parentDir = new File(".").getAbsoluteFile();
		} else {
			parentDir = outFile.getParentFile();
		}
		if (parentDir == null || ! parentDir.canWrite()) {
			System.err.println("\nERROR: Output file specified is not writable [" + outputFilePath + "]. Please change permissions on directory/file and rerun, or specify new value.\n");
			printUsage(1);						
		}
		
		try {
			// Exceptions from opening the readers are only printed here, and main then returns
			// normally.
			TabixReaderTest tester = new TabixReaderTest(catalogFilePath, outFile, vcfFile);

			// The VCF scan takes precedence when a VCF is given, and useFixed is not passed to it.
			if (vcfFile != null && vcfFile.exists()) {
				tester.dumpMissesFromVcf();
			} else {
				tester.dumpMissesFromCatalog(useFixed);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
    }
	
	/**
	 * Both readers are opened up front, whichever scan runs later.
	 */
	public TabixReaderTest(String catalogPath, File outputFile, File vcfFile) throws IOException {
		mCatalogPath = catalogPath;
		mOutputFile = outputFile;
		mVcfFile = vcfFile;
		
		mTabixReaderBad = new TabixReaderBAD(catalogPath);
		mTabixReaderGood = new TabixReader(catalogPath);
	}
	
    private void dumpMissesFromCatalog(boolean useFixed) {
    	BufferedWriter outWtr = null;
    	try	{
    		double start = System.currentTimeMillis(); 		
    		// Open the output file
    		outWtr = new BufferedWriter(new FileWriter(mOutputFile));
    		
    		// Go through the catalog and count misses
    		File catalogFile = new File(mCatalogPath);
    		// The catalog is decompressed line by line, and each line is looked up again through
    		// the catalog's own index.
    		BlockCompressedInputStream inStream = new BlockCompressedInputStream(catalogFile);
    		String line = null;
    		long numLines = 0;
    		long numMisses = 0;
    		System.err.println(". = 10k lines,  o=100k lines");
    		while ((line = inStream.readLine()) !=  null) {
    			numLines++;
    			if (numLines % 1000000 == 0) {
    				System.err.println(numLines); // Print out every 1M
    			}  		
    			else if (numLines % 100000 == 0) {
    				System.err.print("o"); // Print out every 100k
    			}
    			else if (numLines % 10000 == 0) {
    				System.err.print("."); // Print out every 10k
    			}
    			
    			// The landmark value runs up to the next quote. minBP and maxBP run up to the next
    			// comma; when maxBP is the last key, getMid strips the closing brace.
    			String chrom = getMid(line, "_landmark\":\"", "\"");
    			String min = getMid(line, "_minBP\":", ",");
    			String max = getMid(line, "_maxBP\":", ",");
    			
    			// Rows without a landmark, such as header lines, are counted in numLines but never
    			// queried or reported.
    			if (! isGiven(chrom)) {
    				continue;
    			}
    			
    			// For example, landmark "1", minBP 100 and maxBP 200 give "1:100-200".
    			String tabixRegionQueryStr = chrom + ":" + min + "-" + max;
    	
    			// A row is a hit if the query's first result is non-blank; that result is not
    			// compared with the row itself.
    			Boolean isMiss = ! isAtLeastOneHit(tabixRegionQueryStr, useFixed);
				if (isMiss == true) {
					numMisses++;					
					// Each reported row gets a tab and an empty JSON object appended.
					outWtr.write(line + "\t{}\n");
				}
   
    		} // Done going through all lines in file
    		inStream.close();
    		System.err.println();
    		
    		// Print out overall summary
    		double end = System.currentTimeMillis();
    		double runtime = (end - start) / 1000.0;
    		// For example, 50000 lines in 2.5 seconds gives 20000. A runtime of zero makes the
    		// double division infinite, and the cast then yields Long.MAX_VALUE.
    		long linesPerSecond = (long)(numLines / runtime);
    		File tabixIndex = new File(mCatalogPath + ".tbi");
			// The "#,###" pattern adds grouping commas, so 1234567 bytes prints as "1,234,567".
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
    	}
    	catch (Exception e) {
    		// Any read, query or write error ends the scan here, and the summary is not printed.
    		e.printStackTrace();
    	}
    	finally {
    		// Whatever was written before an error is still flushed and kept, and errors while
    		// closing are ignored.
    		try {
    			if (outWtr != null) {
    				outWtr.flush();
    				outWtr.close();
    			}
    		} catch (Exception e2) {};
    	}
    }   
    
    private void dumpMissesFromVcf() {
    	BufferedWriter outWtr = null;
    	try	{
    		double start = System.currentTimeMillis(); 		
    		// Open the output file and write the header
    		outWtr = new BufferedWriter(new FileWriter(mOutputFile));
    		// Header lines start with "##", so the output can be read like a VCF header.
    		outWtr.write("## These are the lines from the VCF file where there was a difference between using the old/bad TabixWriter and the new/fixed one.\n");
    		outWtr.write("## VCF File: " + mVcfFile.getCanonicalPath() + "\n");
    		
    		// Go through the VCF and print dump when the tabix results are different between good and bad
    		File catalogFile = new File(mCatalogPath);
    		BufferedReader inStream = null;
    		// Compression is judged only by the ".gz" or ".bgz" extension; such files are read as
    		// BGZF blocks.
    		boolean isCompressedVcf = mVcfFile.getName().endsWith(".gz") || mVcfFile.getName().endsWith(".bgz");
    		if (isCompressedVcf) {
    			inStream = new BufferedReader(new InputStreamReader(new BlockCompressedInputStream(mVcfFile)));
    		} else {
    			inStream = new BufferedReader(new FileReader(mVcfFile));
    		}	
    		String line = null;
    		long numLines = 0;
    		long numMisses = 0;
    		System.err.println(". = 10k lines,  o=100k lines");
    		while ((line = inStream.readLine()) !=  null) {
    			// VCF header lines are skipped and not counted in numLines.
    			if (line.startsWith("#")) { 
    				continue;
    			}
    			
    			numLines++;
    			
    			if (numLines % 1000000 == 0) {
    				System.err.println(numLines); // Print out every 1M
    			}  		
    			else if (numLines % 100000 == 0) {
    				System.err.print("o"); // Print out every 100k
    			}
    			else if (numLines % 10000 == 0) {
    				System.err.print("."); // Print out every 10k
    			}
    			
    	        // The limit of -1 keeps trailing empty fields. A row with fewer than four columns,
    	        // or a non-numeric POS, throws and ends the whole scan in the catch below.
    	        String[] lineSplit = line.split("\t", -1);
                
    	        String chrom = lineSplit[0];
    	        Long min = Long.parseLong(lineSplit[1]);
    	        String ref = lineSplit[3];
    	        // The region spans POS to POS plus the REF length; POS 100 with REF "AC" on
    	        // chromosome 1 queries "1:100-102".
    	        Long max = min + ref.length();
    	        
    			String tabixRegionQueryStr = chrom + ":" + min + "-" + max;
    	
    			// Both readers get the same region string; getHitsBad turns an index-out-of-bounds
    			// error from its query into an empty list.
    			List<String> bad = getHitsBad(tabixRegionQueryStr);
    			List<String> fixed = getHitsFixed(tabixRegionQueryStr);
    			
    			boolean isDifferent = ! isListSame(bad, fixed);
				if (isDifferent == true) {
					numMisses++;					
					// The VCF row is written unchanged, with no suffix.
					outWtr.write(line + "\n");
				}
   
    		} // Done going through all lines in file
    		inStream.close();
    		System.err.println();
    		
    		// Print out overall summary
    		double end = System.currentTimeMillis();
    		double runtime = (end - start) / 1000.0;
    		long linesPerSecond = (long)(numLines / runtime);
    		File tabixIndex = new File(mCatalogPath + ".tbi");
			String fileSizeWithCommas = new DecimalFormat("#,###").format(catalogFile.length());
    		System.err.println("Catalog path:     " + mCatalogPath);
    		System.err.println("Size of catalog:  " + fileSizeWithCommas);
    		System.err.println("Last modified:    " + new Date(catalogFile.lastModified()));
    		System.err.println("Tabix index size: " + new DecimalFormat("#,###").format(tabixIndex.length()));
    		System.err.println("Tabix index last modified: " + new Date(tabixIndex.lastModified()));
    		System.err.println("VCF file:         " + mVcfFile.getCanonicalPath());
    		System.err.println("Time of this run: " + new Date());
    		System.err.println("Total runtime (seconds) = " + runtime);
    		System.err.println("Output file for MISSES:   " + mOutputFile.getCanonicalPath());
    		System.err.println("# lines processed:        " + numLines);
    		System.err.println("# lines processed per second: " + linesPerSecond);
    		System.err.println("# MISSES:  " + numMisses);
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    	finally {
    		try {
    			if (outWtr != null) {
    				outWtr.flush();
    				outWtr.close();
    			}
    		} catch (Exception e2) {};
    	}
    }   
    
    

	/**
	 * Compares the lists in order, so the same lines in a different order count as different.
	 * Neither list holds nulls, because the collecting loops stop at the first null.
	 */
	private boolean isListSame(List<String> bad, List<String> fixed) {
		if (bad.size() != fixed.size()) {
			return false;
		}
		for (int i = 0; i < bad.size(); i++) {
			if (! bad.get(i).equals(fixed.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only the first result from the iterator is looked at. Any exception from either reader is
	 * swallowed, so a failing query counts as a miss.
	 */
	private boolean isAtLeastOneHit(String tabixRegionQueryStr, boolean useFixed) {	
		try {
			if (useFixed == true) {
				TabixReader.Iterator iter = mTabixReaderGood.query(tabixRegionQueryStr);
				if (iter != null && isGiven (iter.next())) {
					return true;
				}
			} else {
				TabixReaderBAD.Iterator iter = mTabixReaderBad.query(tabixRegionQueryStr);
				if (iter != null && isGiven (iter.next())) {
					return true;
				}
			}
		} catch (Exception e) {}
		
		return false;
	}

	
	/**
	 * Collects every line until the iterator returns null. A null iterator, or a chromosome the
	 * old reader throws on, gives an empty list.
	 */
	private List<String> getHitsBad(String tabixRegionQueryStr) throws IOException {	

		TabixReaderBAD.Iterator iter = null;
		try {
			iter = mTabixReaderBad.query(tabixRegionQueryStr);
		} catch (ArrayIndexOutOfBoundsException e) {}
		List<String> results = new ArrayList<String>();
		String line = null;
		while (iter != null && (line = iter.next()) != null) {
			results.add(line);
		}
		return results;
	}
	
	/**
	 * Unlike getHitsBad, nothing is caught here, so a query error stops the VCF scan.
	 */
	private List<String> getHitsFixed(String tabixRegionQueryStr) throws IOException {	
		TabixReader.Iterator iter = mTabixReaderGood.query(tabixRegionQueryStr);
		List<String> results = new ArrayList<String>();
		String line = null;
		while (iter != null && (line = iter.next()) != null) {
			results.add(line);
		}
		return results;
	}

	private boolean isGiven(String s) {
		// Null, empty and whitespace-only strings all count as not given.
		if (s == null || s.trim().length() <= 0) return false;
		
		return true;
	}

	
	/**
	 * Returns the text between the first "pre" and the next "post", with every "}" removed. If pre
	 * is absent, the result is null (so header lines and rows without it are not queried). If post
	 * is absent, the text runs to the end of the line.
	 */
	private String getMid(String line, String pre, String post) {
		int idx1 = line.indexOf(pre);
		// This search runs before idx1 is checked. When pre is absent it starts at pre.length() -
		// 1 and its result is thrown away.
		int idx2 = line.indexOf(post, idx1 + pre.length());
		
		if (idx1 == -1) {
			return null;
		}
		if (idx2 == -1) {
			idx2 = line.length();
		}
		
		// For example, with pre "_maxBP\":" and post ",", the line
		// {"_landmark":"1","_minBP":100,"_maxBP":200} has no comma after the key. idx2 becomes the
		// line length, and "200}" becomes "200".
		return line.substring(idx1 + pre.length(), idx2).replace("}", "");
	}

}
