/*
 * Concatenates VCF files named as command-line arguments into one output file, which is
 * gzip-compressed unless the no-zip option is given. execute reads the options, optionally sorts
 * the argument list with a numeric-part filename comparator, checks that every path exists, then
 * calls concatVcfs. concatVcfs opens a single writer and streams each input through
 * writeFileContents. isZippedInput checks each input to choose a gzip or plain reader, and only
 * the first input contributes '#' header lines.
 */
package edu.fenmeno.bior.cli.cmd;

import edu.fenmeno.bior.util.FilenameComparatorByNumericPart;
import edu.fenmeno.cli.CommandPlugin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PushbackInputStream;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConcatCommand implements CommandPlugin {

	private static Logger sLogger = LoggerFactory.getLogger( ConcatCommand.class );
	private static final char OPTION_NO_ZIP = 'n';
	private static final char OPTION_OUTPUT_FILE = 'o';
	private static final char OPTION_SORT_INPUT_FILES = 's';


	
	public void init( Properties properties ) throws Exception {
		// nothing to do here right now....
	}

	
	
	public void execute( CommandLine commandLine , Options options) throws Exception {		
		String outfile = commandLine.getOptionValue( OPTION_OUTPUT_FILE );
		boolean isZipOutput = !commandLine.hasOption(OPTION_NO_ZIP);
		boolean isSortInputFileList = commandLine.hasOption(OPTION_SORT_INPUT_FILES);		
		sLogger.info( "Output file: " + outfile );
		sLogger.info( "Should output be zipped?: " + isZipOutput );
		sLogger.info( "Sort the input files?: " + isSortInputFileList );
		// The same list object is sorted, verified and concatenated, so the output order is the
		// order this list ends up in.
		List<String> inputVcfs = commandLine.getArgList();
		logList( "Input files (unsorted): " , inputVcfs );
		
		// Sort the input file list if that is desired......
		if( isSortInputFileList ) {
			Collections.sort( inputVcfs , new FilenameComparatorByNumericPart());
			logList( "Sorted input file list: " , inputVcfs );
		}
		// Runs after any sorting. An empty list or any missing path throws
		// IllegalArgumentException before the output file is opened, so no output is created in
		// those cases.
		verifyInputFiles( inputVcfs );
		sLogger.info( "Input files have been resolved" );

		// concatenate the files
		concatVcfs( inputVcfs, outfile, isZipOutput );
		sLogger.info( "Done." );
	}



	private void logList( String msg , List<String> inputVcfs ) {
		sLogger.info( msg );
		for(String input : inputVcfs) {
			sLogger.info( "  " + input );
		}		
	}


	
	private static void verifyInputFiles(List<String> inputVcfs) {
		if (inputVcfs == null || inputVcfs.size() == 0) {
			throw new IllegalArgumentException("No input vcf files were specified");
		}
		for (String inputVcf : inputVcfs) {
			if (!new File(inputVcf).exists()) {
				throw new IllegalArgumentException("Input vcf file does not exist: " + inputVcf);
			}
		}				
	}
	
	
	
	public void concatVcfs(List<String> inputVcfPaths, String outputPath, boolean isZipOutput) throws FileNotFoundException, IOException {
		BufferedWriter fout = null;
		try {
			// Closing this BufferedWriter in the finally block closes the wrapped streams, which
			// also finishes the gzip stream so its trailer gets written.
			fout = isZipOutput ? new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(outputPath)))) : new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputPath)));
			// Because the writer stays open across the whole loop, files are appended in list
			// order, for example a.vcf then b.vcf gives a's header and body followed by b's body.
			for (int i=0; i< inputVcfPaths.size(); i++) {
				String vcfInPath = inputVcfPaths.get(i);
				// Only the first file's header lines are kept; header lines of later files
				// are skipped so they don't show up in the middle of the output.
				boolean isIncludeHeader = (i == 0);
				writeFileContents(vcfInPath, fout, isIncludeHeader);				
			}
		}
		finally {
			if (fout != null) {
				fout.close();
			}			
		}
		
	}

	
	
	private void writeFileContents(String vcfInPath, BufferedWriter fout, boolean isIncludeHeader) throws FileNotFoundException, IOException {
		BufferedReader fin = null;
		try {
			fin = isZippedInput( vcfInPath ) ? new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(vcfInPath)))) : new BufferedReader(new InputStreamReader(new FileInputStream(vcfInPath)));
			String line = null;
			while ((line = fin.readLine()) != null) {
				// In every file after the first, any line starting with '#' is dropped, wherever
				// it appears in the file.
				if (!isIncludeHeader && line.startsWith("#")) {
					continue;
				}
				fout.write(line);
				fout.newLine();
			}			
		}
		finally {
			if (fin != null) {
				fin.close();
			}			
		}		
	}



	/**
	 * Determines if the input file is gzipped or not.
	 * @param filePath of the file to inspect
	 * @return true if it is zipped, false otherwise or an error occurs
	 */
	private boolean isZippedInput( String filePath ) {
		boolean isZip = false;
		try {
			FileInputStream fin = new FileInputStream(filePath);
			PushbackInputStream pb = new PushbackInputStream(fin,2);
			byte[] signature = new byte[2];
			// The first two bytes are compared with the gzip magic number 1f 8b. A file shorter
			// than two bytes leaves zeros in the array and is read as plain text. Any exception is
			// printed and the file is also treated as plain text.
			pb.read(signature);
			pb.unread(signature);
			isZip = (signature[0] == (byte) 0x1f && signature[1] == (byte) 0x8b);
			pb.close();
		}
		catch( Exception e ) {
		  System.err.println( e.getMessage() );
		}
		return isZip;
	}

}
