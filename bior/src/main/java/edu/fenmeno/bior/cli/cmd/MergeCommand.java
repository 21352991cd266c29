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
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Merge implementation for vcf files.  The input vcfs are merged line by line, one chromosome range at a time,
 * rather than keeping all of their contents in memory.
 */
public class MergeCommand implements CommandPlugin
{	
	private static Logger sLogger = LoggerFactory.getLogger(MergeCommand.class);

	private static final char OPTION_NO_ZIP = 'n';
	private static final char OPTION_OUTPUT_FILE = 'o';
	private static final char OPTION_KEEP_DUPLICATES = 'k';
	private static final char OPTION_SORT_INPUT_FILES = 's';

	@Override
	public void init(Properties properties) throws Exception
	{		
	}

	@SuppressWarnings("deprecation")
	@Override
	public void execute(CommandLine cmdLine, Options options) throws Exception
	{
		// Properties
		String outfile = cmdLine.getOptionValue(OPTION_OUTPUT_FILE);
		// Default option is output zipped, so have an option for users to turn it off
		boolean isZipOutput = !cmdLine.hasOption(OPTION_NO_ZIP);
		boolean isKeepDuplicates = cmdLine.hasOption(OPTION_KEEP_DUPLICATES);
		boolean isSortInputFileList = cmdLine.hasOption(OPTION_SORT_INPUT_FILES);

		sLogger.info("Output file: " + outfile);
		sLogger.info("Should output be zipped?: " + isZipOutput);
		sLogger.info("Sort the input files?: " + isSortInputFileList);
		
		// Input files.  They can be in any order.
		List<String> inputVcfs = cmdLine.getArgList();
		logList("Input files (unsorted): ", inputVcfs);

		if (isSortInputFileList)
		{
			Collections.sort(inputVcfs, new FilenameComparatorByNumericPart());
			logList("Sorted input file list: ", inputVcfs);
		}

		// Make sure they exist
		verifyInputFiles(inputVcfs);
		sLogger.info("Input files have been resolved");

		// Run it!
		mergeVcfs(inputVcfs, outfile, isZipOutput, isKeepDuplicates);
		sLogger.info("Done.");
	}

	private void logList(String msg, List<String> inputVcfs)
	{
		sLogger.info(msg);

		for (String input : inputVcfs)
			sLogger.info("  " + input);
	}

	private static void verifyInputFiles(List<String> inputVcfs)
	{
		// An empty list is rejected here, so no empty output is written.
		if (inputVcfs == null || inputVcfs.size() == 0)
				throw new IllegalArgumentException("No input vcf files were specified");

		for (String inputVcf : inputVcfs)
		{
			if (! new File(inputVcf).exists())
				throw new IllegalArgumentException("Input vcf file does not exist: " + inputVcf);
		}
	}

	public void mergeVcfs(List<String> inputVcfPaths, String outputPath, boolean isZipOutput, boolean isKeepDuplicates) throws Exception
	{		
		BufferedWriter fout = null;
		List<InputVcf> inVcfs = null;
		
		try
		{			
			// Open output file
			if (isZipOutput)
				fout = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(outputPath))));
			else
				fout = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputPath)));
			
			// Write headers to output vcf			
			List<String> headers = getAllHeadersInOrder(inputVcfPaths);
			writeHeaders(headers, fout);
						
			sLogger.info("\nScanning all files to find chromosome ranges...");
			List<ChromRange> allChromRanges = getAllChromRangesAllFilesSorted(inputVcfPaths);
			
			sLogger.info("\nNow merging chromosome ranges into the output file...");
			// Chromosomes are lower-cased, deduplicated and kept in order of first appearance in
			// the sorted ranges, so the output follows the compareChrom order.
			List<String> chromosomes = getChroms(allChromRanges);
			for (String chrom : chromosomes)
			{
		    	List<ChromRange> chromRanges = getRangesForChrom(chrom, allChromRanges);
		    	
		    	sLogger.info("Processing chromosome: " + chrom);
		    	sLogger.info("   Ranges for chrom: " + chromRanges);
		    	
		    	// Each range gets its own reader, even when several ranges come from the same
		    	// file.
		    	inVcfs = getInputVcfs(chromRanges);
		    	openVcfs(inVcfs);
		    	
				// This is reset for each chromosome, so duplicates are detected only within one
				// chromosome.
				String lastLine = "";
		  		while (isAVcfOpenYet(inVcfs))
		  		{
		  			// Sort them by chromosome, then position.  The first one is the next line
		  			Collections.sort(inVcfs);		  						  			
		  			String nextLine = inVcfs.get(0).popLine();
		
		  			// Write out only if not a duplicate from last one, unless duplicates are kept
		  			if (isKeepDuplicates || ! nextLine.equals(lastLine))
		  			{
		  				fout.write(nextLine);
		  				fout.newLine();
		  			}
		  			lastLine = nextLine;
		  		
		  			removeSpentVcfs(inVcfs);
		  		}		    			  		
			}
		}
		catch (Exception e)
		{
			System.err.println("Error merging vcfs: " + e.getMessage());
			throw e;
		}
		finally
		{
			// Closing the writer also finishes the gzip stream. Without it, a zipped output is
			// incomplete.
			if (fout != null)
				fout.close();
			// Only the last chromosome's readers can still be open here. Earlier ones close as
			// each range is used up.
			closeAllVcfs(inVcfs);
		}		
	}

	private void openVcfs(List<InputVcf> inVcfs) throws FileNotFoundException, IOException
	{
		for (InputVcf vcf : inVcfs)
			vcf.open();
	}

	private void removeSpentVcfs(List<InputVcf> inVcfs)
	{
		// Iterate in reverse since we are possibly removing items.  List size can become smaller.
  		for (int i = inVcfs.size() - 1; i >= 0; i--)
  		{
  			if (! inVcfs.get(i).isOpen())
  				inVcfs.remove(i);
  		}
	}

	private List<InputVcf> getInputVcfs(List<ChromRange> chromRanges)
	{   	
		List<InputVcf> inputVcfList = new ArrayList<InputVcf>(); 
    	for (ChromRange chromRange : chromRanges)
    	{
    		InputVcf inVcf = new InputVcf(chromRange.filePath, chromRange.filePositionFirst, chromRange.numLines);
    		inputVcfList.add(inVcf);
    	}

    	return inputVcfList;
	}

	private List<String> getAllHeadersInOrder(List<String> inputVcfPaths) throws IOException
	{
		String fileFormatLine = null;
		String colHeaderLine = null;
		List<String> headerLines = new ArrayList<String>();
		
		
		BufferedReader fin = null;
		try
	  	{	  	
	  		for (String vcfPath : inputVcfPaths)
	  		{
	  			fin = isZippedInput(vcfPath)
	  					? new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(vcfPath))))
	  					: new BufferedReader(new InputStreamReader(new FileInputStream(vcfPath)));

	  			// Get the headers
	  			String line = null;	  			
	  			// Reading stops at the first line that does not start with "#", so headers must
	  			// come before the data.
	  			while ((line = fin.readLine()) != null && line.startsWith("#"))
	  			{
	  				// If several files have a fileformat or column header line, the one from the
	  				// last file read wins. Input file order therefore decides which ones are kept.
	  				if (line.toLowerCase().startsWith("##fileformat"))
		  				fileFormatLine = line;
	  				else if (line.startsWith("##"))
	  				{
	  					// Other "##" lines are kept once each, using an exact string match.
	  					if (! headerLines.contains(line))
	  						headerLines.add(line);
	  				}
	  				else
	  					colHeaderLine = line;
	  			}
	  			
	  			fin.close();
	  		}
	  		
	  		
	  		// Sort the headers, with the fileformat line first
	  		Collections.sort(headerLines, String.CASE_INSENSITIVE_ORDER);
	  		// The fileformat line goes first and the column header line goes last, around the
	  		// sorted meta lines.
	  		if (fileFormatLine != null && fileFormatLine.length() > 0)
	  		headerLines.add(0, fileFormatLine);
	  		
	  		// Get ready for the data rows
	  		if (colHeaderLine != null && colHeaderLine.length() > 0)
	  			headerLines.add(colHeaderLine);
	  	}
		finally
		{
			if (fin != null)
				fin.close();
		}
		
		return headerLines;
		
	}

	private void writeHeaders(List<String> headers, BufferedWriter fout) throws IOException
	{
		for (String header : headers)
		{
			fout.write(header);
			fout.newLine();
		}
	}

	/**
	 * Get uniq chromosomes in the array list.
	 */
	private List<String> getChroms(List<ChromRange> allChromRanges)
	{
		List<String> chroms = new ArrayList<String>();
		for (ChromRange range : allChromRanges)
		{
			if (! chroms.contains(range.chrom.toLowerCase()))
				chroms.add(range.chrom.toLowerCase());
		}
		
		return chroms;
	}

	private List<ChromRange> getRangesForChrom(String chrom, List<ChromRange> allChromRanges)
	{
		List<ChromRange> matchingRanges = new ArrayList<ChromRange>();
		for (ChromRange range : allChromRanges)
		{
			if (chrom.equalsIgnoreCase(range.chrom))
				matchingRanges.add(range);
		}
		
		return matchingRanges;
	}

	private void closeAllVcfs(List<InputVcf> inputVcfs) throws IOException
	{
		if (inputVcfs == null)
			return;
		
		for (InputVcf vcf : inputVcfs)
			vcf.close();
	}
	
	private boolean isAVcfOpenYet(List<InputVcf> inputVcfs)
	{
		for (InputVcf vcf : inputVcfs)
		{
			if (vcf.isOpen())
				return true;
		}
		
		return false;
	}
	
	/**
	 * True if this file is zipped, i.e. it starts with the gzip signature.
	 * @param filePath
	 */
	private boolean isZippedInput(String filePath)
	{
		boolean isZip = false;
		FileInputStream fin = null;
		
		try
		{
			fin = new FileInputStream(filePath);
	        PushbackInputStream pb = new PushbackInputStream( fin, 2 ); //we need a pushbackstream to look ahead
	        byte [] signature = new byte[2];
	        pb.read(signature); 
	        pb.unread(signature);

	        //check if matches standard gzip magic number
	        isZip = (signature[ 0 ] == (byte) (GZIPInputStream.GZIP_MAGIC)) && 
	        		(signature[ 1 ] == (byte) (GZIPInputStream.GZIP_MAGIC >> 8));
		}
        catch (Exception e)
        {
        	// Any read error makes the file count as plain text.
        	System.err.println(e.getMessage());
        }
		finally
		{
			if (fin != null)
			{
				try { fin.close(); } catch (IOException e) { }
			}
		}
		
		return isZip;		
	}
	
	/**
	 * Returns contiguous chromosomal ranges from all files, sorted by chromosome and then position.
	 * Ranges from different files may overlap within the list.
	 */
	List<ChromRange> getAllChromRangesAllFilesSorted(List<String> inputVcfs) throws IOException
	{
  	List<ChromRange> chromRangeList = new ArrayList<ChromRange>();
  	
  	for (String vcfPath : inputVcfs)
  	{
  		chromRangeList.addAll(getAllChromRangesFromFile(vcfPath));
  	}
  	
  	// The sort is stable, so ranges with the same chromosome and start keep their input file
  	// order.
  	Collections.sort(chromRangeList);
  	
  	return chromRangeList;
  }
	
  class InputVcf implements Comparable<InputVcf>
  {
  	private String filePath;
  	private BufferedReader fin;
  	private String currentLine;
  	
  	// Some files may not be able to be read in full.  We will track the lines read.
  	// Keep track of the maximum number to read   	
  	private long maxLinesToRead = 0;
  	private long startingFilePos = 0;
  	private long numLinesRead = 0;
  	
  	public InputVcf(String filePath)
  	{
  		this.filePath = filePath;
  	}

  	
  	public InputVcf(String filePath, long startingFilePos, long maxLinesToRead)
  	{
  		this.filePath = filePath;
  		this.maxLinesToRead = maxLinesToRead;
  		this.startingFilePos = startingFilePos;
  	}
  	
		@Override
		public int compareTo(InputVcf otherVcf)
		{
			// Null lines sort last
			if (currentLine == null && otherVcf.currentLine == null)
				return 0;
			else if (currentLine == null)
				return 1;
			else if (otherVcf.currentLine == null)
				return -1;
			
			
			String[] partsThis = currentLine.split("\t"); 
			String[] partsOther = otherVcf.currentLine.split("\t");
			
			// Lines without a numeric second column fall back to a case-insensitive comparison of
			// the whole line, so they still have a total order.
			if (partsThis.length < 2 || partsOther.length < 2 || ! NumberUtils.isNumber(partsThis[1]) || ! NumberUtils.isNumber(partsOther[1]))
				return currentLine.compareToIgnoreCase(otherVcf.currentLine);
		
			// Chromosome first
			int chromCompare = compareChrom(partsThis[0], partsOther[0]);
			if (chromCompare != 0)
				return chromCompare;
				
			// Then position
			return Integer.valueOf(NumberUtils.toInt(partsThis[1])).compareTo(NumberUtils.toInt(partsOther[1]));
		}		
  	
	  public void open() throws FileNotFoundException, IOException
	  {
			InputStream in = (isZippedInput(filePath))
  					? new GZIPInputStream(new FileInputStream(filePath))
						: new FileInputStream(filePath);
	  		
			// Skip to the first line: the start is a byte offset in the decompressed file
			IOUtils.skipFully(in, startingFilePos);
			fin = new BufferedReader(new InputStreamReader(in));
			
			// Get the first line
			currentLine = fin.readLine();
			// The first line counts toward maxLinesToRead.
			numLinesRead++;
	  }
	  
	  
	  public void close() throws IOException
	  {
	  	if (fin != null)
	  		fin.close();
	  }
  	
  	/**
  	 * Returns the current line.  If we have reached the max number of lines then close this resource.
  	 * Otherwise the next line is loaded.
  	 * @throws IOException
  	 */
  	public String popLine() throws IOException
  	{
  		String line = currentLine;

  		// Done with lines - end is reached
    	if ((maxLinesToRead != 0 && numLinesRead >= maxLinesToRead) || currentLine == null)
    	{
    		close();
    		currentLine = null;
    	}
    	
  		// Still have lines to read
    	else if (fin != null && currentLine != null)
			{
		  	currentLine = fin.readLine();
		  	numLinesRead++;
			}
    	
    	return line;
  	}
	  
	  /**
	   * True while there is a current line to pop.
	   */
	  public boolean isOpen()
	  {
	  	return currentLine != null;
	  }

	  
  	
  }

  
  /**
   * A contiguous range of lines for one chromosome within one file.
   */
  class ChromRange implements Comparable<ChromRange>
  {
  	public String chrom;
  	public long startFirst;
  	public long startLast;
		public String filePath;
		public long filePositionFirst;
		public long numLines;
		
  	public ChromRange(String chrom, long startFirst, long startLast, String filePath, long fileposLineFirst, long numLines)
		{
  		super();
			this.chrom = chrom;
			this.startFirst = startFirst;
			this.startLast = startLast;
			this.filePath = filePath;
			this.filePositionFirst = fileposLineFirst;
			this.numLines = numLines;
		}

  	
  	@Override
  	public String toString()
  	{
  		return "[" + chrom + ":" + startFirst + "-" + startLast + ", " + filePath + ":" + filePositionFirst  + " (" + numLines + " lines)]";
  	}

  	@Override
  	public int compareTo(ChromRange other)
  	{
	  	// First check the chromosome
    	int chromCompare = MergeCommand.this.compareChrom(this.chrom, other.chrom);
    	if (chromCompare != 0)
    		return chromCompare;
	  	
	  	// then check the position, numerically
    	int startCompare = ((Long)this.startFirst).compareTo(other.startFirst);
	  	
	  	return startCompare;
  	}
  }
  
  private boolean isInt(String s) 
	{
		try 
		{
			Integer.parseInt(s);
		} 
		catch (Exception e) 
		{
			return false;
		}

		return true;
	}
  
	/**
	 * This compares two chromosomes, ignoring case and any "chr" prefix.  
	 * If they are both an integer, then we compare that, rather than coming to the conclusion that "2" is higher than "10" because lexically "2" is > "1".
	 *  
	 * @param chrom1
	 * @param chrom2
	 */
    private int compareChrom(String chrom1, String chrom2)
    {    	
    	// The "chr" text is removed wherever it appears, not only as a prefix. "chr2" against
    	// "CHR10" compares 2 with 10 as numbers. "x" against "10" compares as text, so "10" sorts
    	// first.
    	chrom1 = chrom1.toLowerCase().replace("chr", "");
    	chrom2 = chrom2.toLowerCase().replace("chr", "");
    	
    	// For chromosomes, we sometimes need to compare numbers since 2 is < 10, but "2" is > "10" lexically
    	if (isInt(chrom1) && isInt(chrom2))
    		return Integer.valueOf(chrom1).compareTo(Integer.valueOf(chrom2));
    	else
    		return chrom1.compareToIgnoreCase(chrom2);
    	
    }

  class NextLine
  {
  	public long filePos;
  	public String chrom;
  	public long start;
  	
  	public NextLine(String line, long filePos)
  	{
  		this.filePos = filePos;

  		String[] parts = line.split("\t");
  		// The chromosome is stored upper-cased and without "CHR". A line with fewer than two
  		// tab-separated fields, or a position that is not a long, throws here and aborts the scan.
  		this.chrom = parts[0].toUpperCase().replace("CHR", "").trim();
  		this.start = Long.parseLong(parts[1].trim());
  	}
  	
  	@Override
  	public String toString()
  	{
  		return "[" + chrom + ":" + start + " (file:" + filePos + ")]";
  	}
  	
  }
  
  
  private List<ChromRange> getAllChromRangesFromFile(String vcfPath) throws IOException
  {
  	InputStream fin = null;
  	List<ChromRange> chromRangesInFile = new ArrayList<ChromRange>();

  	// Use a buffer of 1 meg byte
		try
		{
			sLogger.info("Finding chromosome ranges within file: " + vcfPath);
	  	
			fin = (isZippedInput(vcfPath))
					? new GZIPInputStream(new FileInputStream(vcfPath))
					: new FileInputStream(vcfPath);
	  	
		  // File position of the start of the current line
		  long fileposLineStart = 0;
		  byte[] fileBuffer = new byte[1024 * 1024]; // 1 meg
		  int bufferLen = -1;
		  
		  // Bytes of the current line; lines end at CR [13] or LF [10]
		  byte[] lineBuffer = new byte[1024 * 1024];    	
		  int lineLen = 0;
		  
		  // Data lines with their file positions
		  List<NextLine> lines = new ArrayList<NextLine>();
		  
		  // Positions are counted over the decompressed bytes, and each CR or LF counts as one
		  // byte. InputVcf.open skips this many bytes from its start.
		  long filePos = 0;
		  while ((bufferLen = fin.read(fileBuffer)) != -1)
		  {
				for (int i = 0; i < bufferLen; i++)
				{
					// Build this line one byte at a time
					if (fileBuffer[i] != 13 && fileBuffer[i] != 10)
					{
						if (lineLen == lineBuffer.length)
							lineBuffer = Arrays.copyOf(lineBuffer, lineLen * 2);
						lineBuffer[lineLen++] = fileBuffer[i];
					}
					
					// We have a line, time to parse
					else
					{
	        	// We have this line
	        	String line = new String(lineBuffer, 0, lineLen);
	        	
	        	// Add it to the list to consume, if it's not a header line
	        	if (line != null && line.length() > 0 && ! line.startsWith("#"))
	        		lines.add(new NextLine(line, fileposLineStart));
	        	
	        	// reset for next round
	        	lineLen = 0;
	        	// The next line starts one byte past the CR or LF just consumed. For "A\r\nB", "A"
	        	// starts at 0, the CR at 1 sets the next start to 2, the LF at 2 yields an empty
	        	// line that is skipped and sets it to 3, and "B" starts at 3.
	        	fileposLineStart = filePos + 1;
					}
					
					filePos++;
        }
		  }
		  
		  // catch the last line
		  if (lineLen > 0)
		  {
		  	String line = new String(lineBuffer, 0, lineLen);
		  	lines.add(new NextLine(line, fileposLineStart));
		  }
		  
		  ChromRange chromRange = null;		  
		  for (NextLine line : lines)
		  {
		  	// Same chromosome & in range?
		  	if (chromRange != null && chromRange.chrom.equalsIgnoreCase(line.chrom) && chromRange.startLast <= line.start)
		  		chromRange.startLast = line.start;
		  	
		  	// New range
		  	else
		  	{
		  		sLogger.info("  Range-last: " + chromRange);
		  		// A new range starts whenever the chromosome changes or the position goes down.
		  		// For positions 100, 200, 150, 300 on one chromosome this gives 100-200 with 2
		  		// lines and 150-300 with 2 lines. Each range is later read as its own InputVcf,
		  		// and the merge interleaves them.
		  		chromRange = new ChromRange(line.chrom, line.start, line.start, vcfPath, line.filePos, 0);
		  		sLogger.info("  Range-new:  " + chromRange);
		  		chromRangesInFile.add(chromRange);
		  	}

		  	chromRange.numLines++;

		  }
		}
		finally
		{
			if (fin != null)
				fin.close();
		}
  	
  	return chromRangesInFile;
  }  
}
