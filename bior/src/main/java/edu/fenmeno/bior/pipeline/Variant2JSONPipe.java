/*
 * Turns tab-delimited variant rows into rows that end with a JSON column describing the variant's
 * position and alleles, working as a pipe over History rows. processNextStart pulls each non-blank
 * row, learns the column layout from the '#' header the first time, pads short rows, and routes
 * each row through processPosition. That method tries an rsID lookup through the LookupPipe and,
 * with a position available, falls back to building JSON from the reference genome base at that
 * position. One input row can yield several output rows, one per candidate alternate allele or
 * rsID match; the extras wait in mResults and are returned first on later calls. Bad alleles,
 * positions or chromosomes yield a row carrying error JSON, while malformed lines throw.
 */
package edu.fenmeno.bior.pipeline;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.jayway.jsonpath.JsonPath;
import com.tinkerpop.pipes.AbstractPipe;

import edu.fenmeno.bior.util.BioR;
import edu.fenmeno.genomicutils.refassembly.AssemblyNotSupportedException;
import edu.fenmeno.genomicutils.refassembly.RefAssemblyFinder;
import edu.fenmeno.genomicutils.refassembly.RefBasePairLookup;
import edu.fenmeno.mq.sender.Sender;
import edu.fenmeno.mq.sender.SystemOutSender;
import edu.fenmeno.pipes.JSON.lookup.LookupPipe;
import edu.fenmeno.pipes.exceptions.InvalidPipeInputException;
import edu.fenmeno.pipes.history.ColumnMetaData;
import edu.fenmeno.pipes.history.History;
import edu.fenmeno.pipes.history.HistoryMetaData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Convert a rsID to position aware JSON objects
 *
 *<p/>
 * We assume that all inputs are TAB delimited files and each line represents a variant entry.  The header
 * line names the columns.  The column with a header name of 'ID' is
 * treated as an rsID.  The column with a header value of 'CHROM' is treated as the chromosome.  The column
 * with a header value of 'POS' is treated as the position that represents the mutation.
 *
 * Allele information can optionally be given in columns with a header name of either 'ALLELE1' or 'ALLELE2'
 */
public class Variant2JSONPipe extends AbstractPipe<History,History>
{
	/**
	 * Returns one or more rows for a row and its ID column; a last column of "{}" on the first row
	 * is treated as no match.
	 */
	private LookupPipe        rsIDLookup;
	/**
	 * Created on first use in getPossibleHistories and kept for the life of the pipe;
	 * addInvertedIndel reads it directly, which works because it is only reached after that setup.
	 */
	private RefBasePairLookup genome;
	protected String          genomeBuild;

	/**
	 * Receives warnings, error texts and the end-of-input summary; dumpWarnings is true only when
	 * the caller supplied a sender.
	 */
	private Sender    sender;
	/**
	 * Counts non-blank data rows, starting at 1 for the first, so error messages can point to the
	 * failing line.
	 */
	private int       dataLineNumber = 0;
	private boolean   dumpWarnings = false;
	private int       warningCount = 0;
	private int       errorCount = 0;
	/**
	 * Column indexes are -1 until getHeaderInformation finds the matching header name;
	 * getFromColumn turns -1 into "".
	 */
	private int       identifierCol = -1;
	private int       allele1Col = -1;
	private int       allele2Col = -1;
	private int       chromosomeCol = -1;
	private int       positionCol = -1;
	/**
	 * allCol is the highest index of any recognised column, and posCols the higher of the POS and
	 * ID indexes; processNextStart compares the row width with both to judge partial lines.
	 */
	private int       allCol = -1;
	private int       posCols = -1;
	/**
	 * Zero means the header has not been read yet; it then holds the number of header columns,
	 * leaving out the last one.
	 */
	private int       headerSize = 0;

	/**
	 * Output rows that are still pending from the previous input row; processNextStart hands these
	 * out before it reads more input, and processPosition also validates them.
	 */
	private List<History> mResults      = null;
	/**
	 * Set by getHistory once the leading '#' lines have been consumed.
	 */
	private boolean       mInitialized  = false;
	
	/**
	 * Resolved once, at class load, from the BIOR_CATALOG environment variable.
	 */
	private static String catalogPath    = calcCatalogPath();
	private static String genomeBasePath = catalogPath+"/ref_assembly";
	/**
	 * Built lazily by the first getLookupFiles call.
	 */
	private static Map<String,String[]> lookupMap = null;
	/**
	 * Compiled paths for the top-level CHROM and POS fields of an rsID match's JSON, read by
	 * validateResult.
	 */
	private static final JsonPath chromPath = JsonPath.compile("CHROM");
	private static final JsonPath posPath   = JsonPath.compile("POS");

	/**
	 * Indexes into kColumnNames.
	 */
	private static final int     kIdentifierCol  = 0;
	private static final int     kChromosomeCol  = 1;
	private static final int     kPositionCol    = 2;
	private static final int     kAllele1Col     = 3;
	private static final int     kAllele2Col     = 4;

	private static final String  kRsIDStart      = "rs";
	private static final int     kRsIDStartLen   = kRsIDStart.length();
	private static final String  kColDelimiter   = "\t";
	private static final String  kGenomeBuildDefault = "GRCh37";

	private static final String  kDocumentBase   = "/research/bsi/data/catalogs/bior/v1";
	private static final String  kWarning        = "WARNING";
	private static final String  kError          = "ERROR";
	private static final int     kWarningLen     = kWarning.length();
	private static final int     kErrorLen       = kError.length();
	private static final String  kNoRSIDFoundWarning = "No match found for ";
	private static final String  kMalformedRSIDError = " is not a valid rsID";
	/**
	 * Public warning texts that are written into the WARNING field of the output JSON.
	 */
	public  static final String  kPositionMatchFailedWarning = "The rsID found has a different position than was specified";
	public  static final String  kFlipAllelesWarning = "Neither of the alleles supplied matched the reference, so swapped strands";
	/**
	 * The allowed allele letters, also used to list the alternates when no alleles are given.
	 */
	private static final String[] kBases         = {"A","C","G","T"};
	private static final boolean kReturnBlanks   = false;
	protected static final boolean kRemoveBlanks = !kReturnBlanks;

	/**
	 * Header names are compared after upper-casing, so "chrom" matches CHROM.
	 */
	private static final String[] kColumnNames    = {"ID", "CHROM", "POS", "ALLELE1", "ALLELE2"};
	/**
	 * Parallel to kChromosomeNumbers; because 26 maps to both M and MT, a number-to-letter search
	 * that stops at the first match turns 26 into "M".
	 */
	private static final String[] kChromosomeLetters = {"X", "Y",  "XY", "M",  "MT"};
	protected static final int[] kChromosomeNumbers = { 23,  24,    25,   26,    26};
	/**
	 * Numeric chromosomes are valid from 1 to 26, and those from 23 up are renamed to letters.
	 */
	private static final int kMinChromosome = 1;
	private static final int kFirstChangeChromosome = 23;
	private static final int kNumChangeChromosome = kChromosomeNumbers.length;
	private static final int kMaxChromosome = 26;

	// These are used to stop stuff if anything goes wrong.
	public static final String kNoHeader = "Must have a tab delimited header as the first non '#' line of input";
	public static final String kBadHeader = "Can not have a header that has only the chromosome or only the position";

	// We output "." to the relatin to mean doesn't exist.
	private static final String  kVCFEmpty          = ".";
	/**
	 * Pieces of the error JSON; the value between each pair is inserted without escaping.
	 */
	private static final String kChrErrorJSON1 = "{\"ERROR\":\"Chromosome '";
	private static final String kChrErrorJSON2 = "' is not valid\"}";
	private static final String kPosErrorJSON1 = "{\"ERROR\":\"Invalid position '";
	private static final String kPosErrorJSON2 = "'\"}";
	private static final String kChrPosErrorJSON1 = "{\"ERROR\":\"Chromosome '";
	private static final String kChrPosErrorJSON2 = "', position '";
	private static final String kChrPosErrorJSON3 = "' is not valid\"}";
	private static final String kAlleleErrorJSON1 = "{\"ERROR\":\"Invalid allele '";
	private static final String kAlleleErrorJSON2 = "'\"}";
	/**
	 * A reference lookup that returns this value is treated the same as a null result: an unknown
	 * chromosome or position.
	 */
	private static final String kInvalidChrPos = ".";

	//-------------------------------------------------------------------------
	// This part is to lookup which h2 files to use for which build.
	//
	private static final String[] kNCBIFile37     = 
		{catalogPath+"/dbSNP/142/00-All_GRCh37.tsv.bgz",
		 catalogPath+"/dbSNP/142/index/00-All_GRCh37.ID.idx.h2.db"};

	private static final String[] kNCBIFile38     = 
		{catalogPath+"/dbSNP/142_GRCh38/variants_nodups.v1/00-All.vcf.tsv.bgz",
		 catalogPath+"/dbSNP/142_GRCh38/variants_nodups.v1/index/00-All.ID.idx.h2.db"};

	/**
	 * Parallel to kNCBIFiles, so both GRCh37 names map to the same files.
	 */
	private static final String[] kBuilds         =
		{"GRCh37",
		 "GRCh37.p13",
		 "GRCh38"};
	private static final String[][] kNCBIFiles    = 
		{kNCBIFile37,
		 kNCBIFile37,
		 kNCBIFile38};
	/**
	 * Indexes into the pair returned by getLookupFiles.
	 */
	public static final int kLookupFile      = 0;
	public static final int kLookupIndexFile = 1;

	// For producing JSON
	private JsonParser jsonParser = new JsonParser();

	/**
	 * Uses the GRCh37 build.
	 */
	public Variant2JSONPipe(LookupPipe rsIDLookup, Sender sender)
	{
		this(rsIDLookup, sender, kGenomeBuildDefault);
	}

	/**
	 * An empty or null build falls back to GRCh37; a null sender routes messages to stderr and
	 * leaves dumpWarnings false, so no end summary is written.
	 */
	public Variant2JSONPipe(LookupPipe rsIDLookup, Sender sender, String genomeBuild)
	{
		this.rsIDLookup = rsIDLookup;
		if (isEmpty(genomeBuild))
			this.genomeBuild = kGenomeBuildDefault;
		else
			this.genomeBuild = genomeBuild;

		if (sender != null) {
			this.sender = sender;
			this.dumpWarnings = true;
		}
		else {
			this.sender = new SystemOutSender("stderr");
		}
	}

	public static String getCatalogPath()
	{
		return catalogPath;
	}

	/**
	 * Returns the data file and index file pair for a build; a name that is not in kBuilds, such
	 * as "hg19", gets the GRCh37 pair rather than null.
	 */
	public static final String[] getLookupFiles(String build)
	{
		if (lookupMap == null) {
			lookupMap = new HashMap<String,String[]>();
			int which = 0;
			for (String aBuild : kBuilds) {
				lookupMap.put(aBuild, kNCBIFiles[which]);
				++which;
			}
		}

		String[] results = lookupMap.get(build);
		if (results == null)
			results = kNCBIFiles[0];

		return results;
	}

	/**
	 * Reports through BioR.report whether BIOR_CATALOG was set, and uses kDocumentBase when it was
	 * not.
	 */
	private static String calcCatalogPath()
	{
		String path = System.getenv("BIOR_CATALOG");
		if (path == null)
			BioR.report("BIOR_CATALOG was null");
		else
			BioR.report("BIOR_CATALOG was "+path);
		if (path != null)
			return path;
		return kDocumentBase;
	}

	//-------------------------------------------------------------------------
	// These methods are used to process the input file's meta data and header
	// lines.
	//

	protected History getHistory()
	{
		// The first call reads past the leading '#' lines, collecting them, and attaches the
		// resulting metadata to the first data row. If input ends while still in '#' lines, the
		// last '#' row is returned with the metadata set.
		if (mInitialized)
			return starts.next();

		History history = starts.next();
		List<String> headerRows = new ArrayList<String>();
		String line = history.getMergedData(kColDelimiter);
		while (line.startsWith("#")) {
			headerRows.add(line);
			if (! starts.hasNext()) { // ERROR: StartsWith '#' and nothing else.
				initializeMetaData(history, headerRows);
				break;
			}
			history = starts.next();
			line = history.getMergedData(kColDelimiter);
		}
		initializeMetaData(history, headerRows);
		mInitialized = true;
		return history;
	}

	/**
	 * The last collected line is used as the column header: its leading '#' is dropped and it is
	 * split on tabs, so "#CHROM\tPOS\tID" gives the columns CHROM, POS and ID.
	 */
	private void initializeMetaData(History history, List<String> headerRows)
	{
		HistoryMetaData hMeta = new HistoryMetaData(headerRows);

		// Is the line before the data line the column headers?
		final int size = headerRows.size();
		if (size > 0) {
			String colHeaderLine = headerRows.get(size-1);
			if (colHeaderLine.startsWith("#")) {
				List<ColumnMetaData> columns = hMeta.getColumns();

				colHeaderLine = colHeaderLine.substring(1);
				String[] names = colHeaderLine.split(kColDelimiter);
				for (String colName : names) {
					ColumnMetaData cmd = new ColumnMetaData(colName);
					columns.add(cmd);
				}
			}
		}

		history.setMetaData(hMeta);
	}

	@Override
	protected History processNextStart() throws NoSuchElementException
	{
		// Rows left over from an earlier input row are returned before any new input is read.
		if (mResults != null && ! mResults.isEmpty()) 
			return mResults.remove(0);

		History history;

		// Toss the empty / blank lines.
		try {
			// A row with no columns, or with a single empty column, is skipped.
			do {
				history = starts.next();
			} while (isEmpty(history));
		}
		catch (NoSuchElementException done) {
			// End of input: report the warning and error counts.
			if (dumpWarnings) {
				// At end of input the counts are reported, and the exception is rethrown to end
				// the pipe.
				StringBuilder message = new StringBuilder();
				message.append("Had ");
				message.append(warningCount);
				if (errorCount > 0) {
					message.append(" warnings and ");
					message.append(errorCount);
					message.append(" errors");
				}
				else
					message.append(" warnings");
				sender.write(message.toString());
			}
			throw done;
		}
		++dataLineNumber;

		// The column layout is learned from the metadata of the first data row only.
		if (headerSize == 0) 
			getHeaderInformation(history);

		// The number of columns for the current line may not equal the number of headers. 
		// What to do? If greater than the maximum for the current options then just use
		// the first few columns.  If less, then pad with ""?
		final int numCols = history.size();
		final int numAdd;
		// Short rows are padded with "" up to headerSize, so the allele columns can be read
		// safely; numCols keeps the width before padding.
		if ((numAdd = headerSize - numCols) > 0) {
			for (int i = 0; i < numAdd; ++i)
				history.add("");
		}

		// Example: for the header ID, CHROM, POS, ALLELE1, ALLELE2, INFO, allCol is 4 and posCols
		// is 2. A 3-field row goes to processPosition; a 1-field row "rs123" goes to processRsID.
		// A 1-field row that is not an rsID makes reportError throw.
		if (numCols < allCol) {
			// Valid but not complete.

			// Nothing but the Chromosome and position?
			if (numCols > posCols)
				return processPosition(history);

			// Hopefully an rsID only?
			if (identifierCol >= 0 && numCols > identifierCol) {
				String rsID = history.get(identifierCol);
				if (isRsID(rsID))
					return processRsID(history, false);
			}

			// Too few fields.
			StringBuilder errorMesg = new StringBuilder();
			errorMesg.append("Invalid variant line at data line # ");
			errorMesg.append(dataLineNumber);
			errorMesg.append(".\nThe variant format requires ");
			errorMesg.append(allCol+1);
			errorMesg.append(" fixed fields per data line, but found only ");
			errorMesg.append(numCols);
			errorMesg.append(" field(s).\n");
			errorMesg.append("Make sure the variant file has the necessary fields delimited by TAB characters.\n");
			errorMesg.append("Invalid variant line content: \"");
			errorMesg.append(history.getMergedData(kColDelimiter));
			errorMesg.append("\"");
			reportError(errorMesg.toString());
		}

		// If the rsID is not there then it is missing or malformed.
		return processPosition(history);
	}

	/**
	 * getHistory must already have attached metadata to this row. A missing header, no recognised
	 * names, or only one of CHROM and POS each throw a RuntimeException. The last header column is
	 * never examined.
	 */
	private void getHeaderInformation(History history)
	{
		HistoryMetaData metaData = history.getMetaData();
		if (metaData == null) 
			reportTerminalError(kNoHeader);

		List<ColumnMetaData> columns = metaData.getColumns();
		headerSize = columns.size() - 1; // Don't care about the end column name

		for (int i = 0; i < headerSize; ++i) {
			ColumnMetaData theColumn = columns.get(i);
			String name = theColumn.getColumnName().toUpperCase();

			if (name.equals(kColumnNames[kChromosomeCol])) {
				// Each match records its index and raises allCol; POS and ID also raise posCols.
				allCol = Math.max(allCol, chromosomeCol = i);
			}
			else if (name.equals(kColumnNames[kPositionCol])) {
				allCol = Math.max(allCol, posCols = Math.max(posCols, positionCol = i));
			}
			// The incoming column title is 'ID'?
			else if (name.equals(kColumnNames[kIdentifierCol])) {
				allCol = Math.max(allCol, posCols = Math.max(posCols, identifierCol = i));
			}
			else if (name.equals(kColumnNames[kAllele1Col])) {
				allCol = Math.max(allCol, allele1Col = i);
			}
			else if (name.equals(kColumnNames[kAllele2Col])) {
				allCol = Math.max(allCol, allele2Col = i);
			}
		}

		if (allCol < 0) 
			reportTerminalError(kNoHeader);

		// XOR

		// A header can not have either a chromosome or a position column, but not have both.
		// For an valid header, there must be both or none.
		if ((chromosomeCol < 0) ^ (positionCol < 0))
			reportTerminalError(kBadHeader);
	}

	//-------------------------------------------------------------------------
	// This is where we handle a non partial line.  That is, the line prefix
	// is what one would expect.
	//

	private static final boolean isRsID(String testStr)
	{
		if (isEmpty(testStr))
			return false;
		if (! testStr.startsWith(kRsIDStart)) 
			return false;
		try {
			// Accepts "rs" followed by anything Long.parseLong takes: "rs123" and "rs-5" pass,
			// while "rs", "RS123" and "rs12a" fail.
			Long.parseLong(testStr.substring(kRsIDStartLen));
		}
		catch (NumberFormatException oops) {
			return false;
		}
		return true;
	}

	/*
	* Look up the line by its rsID.  If nothing was found, either return null
	* (when removeBlanks is set) or append a warning / error JSON.
	*/
	private History processRsID(History history, boolean removeBlanks)
	{
		// Doesn't make sense to execute on an rsID if the rsID isn't defined.
		if (identifierCol < 0 || identifierCol >= history.size()) 
			throw new InvalidPipeInputException("ERROR: The 'id' header column is missing", this);

		// The first row becomes the result; the rest stay in mResults and are returned by later
		// processNextStart calls.
		mResults = rsIDLookup.processHistory(history, identifierCol);
		History result = mResults.remove(0);

		// The "{}" marker is removed first, so any warning or error JSON takes its place as the
		// last column.
		boolean wasBlank = removeBlank(result);
		if (wasBlank) {
			if (removeBlanks)
				return null;
			String rsID = history.get(identifierCol);
			if (isRsID(rsID)) 
				result.add(addWarning(null, kNoRSIDFoundWarning+rsID));
			else
				result.add(addError(null, rsID+kMalformedRSIDError));
		}

		return result;
	}
	
	/**
	 * A valid rsID, or a missing position, sends the row to the rsID lookup first. hasPosition
	 * doubles as removeBlanks: with a position, a miss returns null and the row falls through to
	 * reference-genome JSON; without one, the miss is returned with a warning or error.
	 */
	private History processPosition(History history)
	{
		// If there is no position or the id exists but isn't an rsID.
		boolean hasPosition   = ((positionCol >= 0)   && (positionCol < history.size()));
		boolean hasIdentifier = ((identifierCol >= 0) && (identifierCol < history.size()));
		if (! hasPosition || (hasIdentifier && isRsID(history.get(identifierCol)))) {
			History result = processRsID(history, hasPosition);
			if (result != null) { // Found by rsID
				// Validate that the results match what was given in terms of position.
				if (hasPosition) {
					// The pending matches are validated as well, because they are already queued
					// in mResults and will be returned as they are.
					for (History other : mResults)
						validateResult(other);
					return validateResult(result);
				}
				return result;
			}
		}

		// getPossibleHistories returns at least one row on every normal return, so remove(0)
		// always has an element.
		mResults = getPossibleHistories(history);
		return mResults.remove(0);
	}

	/**
	 * Compares the matched JSON's CHROM and POS with the row's own columns, and adds the
	 * position-mismatch warning to the JSON when they differ. An empty or "." column skips its
	 * part of the check. Example: an input of X,100 against CHROM "23", POS 100 becomes X and
	 * "100", so it matches.
	 */
	private History validateResult(History result)
	{
		int last = result.size()-1;
		String json = result.get(last);
		String chromosome = parseChromosome(chromPath.read(json));
		Object posObj     = posPath.read(json);
		String position   = String.valueOf(posObj);
		
		String chrom = getFromColumn(result, chromosomeCol);
		String pos   = getFromColumn(result, positionCol);
		if ((! isVCFEmpty(chrom) && ! chrom.equalsIgnoreCase(chromosome)) || 
		    (! isVCFEmpty(pos)   && ! pos.equals(position))) {
			result.set(last, addWarning(json, kPositionMatchFailedWarning));
		}
		return result;
	}

	private String getFromColumn(History result, int col)
	{
		if (col < 0)
			return "";
		return result.get(col);
	}

	/**
	 * Turns catalog numbers 23 to 26 into X, Y, XY and M, and "MT" into "M", so they compare with
	 * input letters; any other value is returned unchanged.
	 */
	private String parseChromosome(String chromosome)
	{
		if (isVCFEmpty(chromosome))
			return chromosome;

		try {
			final int chrom = Integer.parseInt(chromosome);
			switch (chrom) {
				case 23:
					return "X";
				case 24:
					return "Y";
				case 25:
					return "XY";
				case 26:
					return "M";
			}
		}
		catch (NumberFormatException oops) {
			// Not a number, only "MT" needs changing.
			if (chromosome.equalsIgnoreCase("MT"))
				return "M";
		}
		return chromosome;
	}

	/**
	 * Checks run in this order: alleles, position, chromosome, then the reference base. The first
	 * failure returns a single row with error JSON and writes the text without braces and quotes
	 * to the sender. These errors do not go through addError and are not counted.
	 */
	private List<History> getPossibleHistories(History history)
	{
		List<History> results = new ArrayList<History>();
		String chrom   = getFromColumn(history, chromosomeCol);
		String pos     = getFromColumn(history, positionCol);
		String allele1 = getFromColumn(history, allele1Col);
		String allele2 = getFromColumn(history, allele2Col);

		if (invalidAllele(allele1) || invalidAllele(allele2)) {
			StringBuilder error = new StringBuilder(100);
			error.append(kAlleleErrorJSON1);
			if (invalidAllele(allele1))
				error.append(allele1);
			else
				error.append(allele2);
			error.append(kAlleleErrorJSON2);
			results.add(copyAppend(history, error.toString()));
			sender.write(deJSON(error));
			return results;
		}
		// Valid alleles may be lower case; the reference and the strand flip use upper case
		allele1 = allele1.toUpperCase();
		allele2 = allele2.toUpperCase();

		// Rejects "0", "-5", "abc" and values beyond int range.
		if (pos.isEmpty() || ! isPositiveInteger(pos)) {
			StringBuilder error = new StringBuilder(100);
			error.append(kPosErrorJSON1);
			error.append(pos);
			error.append(kPosErrorJSON2);
			results.add(copyAppend(history, error.toString()));
			sender.write(deJSON(error));
			return results;
		}

		ModBool isValid = new ModBool(false);
		// validChromosome also renames numbers, so "23" comes back as "X" before the genome
		// lookup.
		chrom = validChromosome(chrom, isValid);
		if (! isValid.isTrue()) {
			StringBuilder error = new StringBuilder(100);
			error.append(kChrErrorJSON1);
			error.append(chrom);
			error.append(kChrErrorJSON2);
			results.add(copyAppend(history, error.toString()));
			sender.write(deJSON(error));
			return results;
		}

		try {
			if (genome == null)
				genome = getRefAssemblyFinder();

			// Fetches the single reference base at pos, since start and end are the same.
			String ref = genome.getBasePairAtPosition(chrom, pos, pos);
			if ((ref == null) || ref.equals(kInvalidChrPos)) {
				StringBuilder error = new StringBuilder(100);
				error.append(kChrPosErrorJSON1);
				error.append(chrom);
				error.append(kChrPosErrorJSON2);
				error.append(pos);
				error.append(kChrPosErrorJSON3);
				results.add(copyAppend(history, error.toString()));
				sender.write(deJSON(error));
				return results;
			}

			int curBP = Integer.parseInt(pos);
			String warning = null;
			String rsID;
			// An rsID here means processRsID already found no match, so every JSON built for this
			// row carries the no-match warning; that warning does not pass through addWarning and
			// is not counted.
			if (identifierCol >= 0) {	
				rsID = history.get(identifierCol);
			}
			else
				rsID = "";
			if (isRsID(rsID))
				warning = kNoRSIDFoundWarning+rsID;

			// Example: with ref "G" and no alleles, three rows are added, for A, C and T, each
			// with _minBP and _maxBP equal to the position.
			if (allele1.isEmpty() && allele2.isEmpty()) {
				// No alleles given, so add every base other than the reference.
				for (String alt : kBases) {
					if (! alt.equals(ref)) {
						results.add(copyAppend(history, makeGoldenJSON(chrom, ref, alt, curBP, curBP, warning)));
					}
				}
			}
			else {
				addWithAlleles(results, history, chrom, ref, allele1, allele2, curBP, warning);
			}
		}
		catch (NumberFormatException oops) {
			// Both catch paths end in reportError, which writes the message and throws, so a
			// failed genome lookup ends the pipe.
			oops.printStackTrace();
			StringBuilder errorMesg = new StringBuilder();
			errorMesg.append("Invalid variant line at data line # ");
			errorMesg.append(dataLineNumber);
			errorMesg.append(".\nThe variant format requires an integer for position, but got '");
			errorMesg.append(pos);
			errorMesg.append("'.\n");
			errorMesg.append("Make sure the variant file has the necessary fields delimited by TAB characters.\n");
			errorMesg.append("Invalid variant line content: \"");
			errorMesg.append(history.getMergedData(kColDelimiter));
			errorMesg.append("\"");
			reportError(errorMesg.toString());
		}
		catch (IOException oops) {
			oops.printStackTrace();
			reportError("Could not open Genome Catalog");
		}
		catch (AssemblyNotSupportedException oops) {
			oops.printStackTrace();
			reportError("Could not open Genome Catalog");
		}

		return results;
	}

	/**
	 * Caches the finder in genome.
	 */
	private RefBasePairLookup getRefAssemblyFinder() throws IOException, AssemblyNotSupportedException
	{
		return genome = getRefAssemblyFinder(genomeBuild);
	}

	public static final RefBasePairLookup getRefAssemblyFinder(String build) 
	throws IOException, AssemblyNotSupportedException
	{
		// Uses the directory reported by RefAssemblyFinder, falling back to the catalog's
		// ref_assembly folder when that is empty.
		String baseDirRefAssemblyCatalogs = new RefAssemblyFinder().getBaseDirForRefAssemblyCatalogs();
		if (isEmpty(baseDirRefAssemblyCatalogs)) 
			baseDirRefAssemblyCatalogs = genomeBasePath;
		return new RefBasePairLookup(baseDirRefAssemblyCatalogs, build);
	}

	/**
	 * Empty or null alleles are allowed. Otherwise every character must be A, C, G or T, ignoring
	 * case, so "AcT" is valid and "AN" is not.
	 */
	private boolean invalidAllele(String theAllele)
	{
		if (isEmpty(theAllele)) // Blanks or missing are allowed.
			return false;

		final int size = theAllele.length();
		if (size == 1)
			return ! testAllele(theAllele);

		for (int i = 0; i < size; ++i) {
			if (! testAllele(theAllele.substring(i, i+1))) {
				return true;
			}
		}

		return false;
	}

	private boolean testAllele(String theAllele)
	{
		for (String testBase : kBases) {
			if (testBase.equalsIgnoreCase(theAllele))
				return true;
		}
		return false;
	}

	/**
	 * Integer.parseInt accepts a leading '+', so "+5" counts as positive.
	 */
	protected static final boolean isPositiveInteger(String test)
	{
		try {
			return Integer.parseInt(test) > 0;
		}
		catch (NumberFormatException oops) {
			return false;
		}
	}
	
	protected static final boolean isNonNegativeInteger(String test)
	{
		try {
			return Integer.parseInt(test) >= 0;
		}
		catch (NumberFormatException oops) {
			return false;
		}
	}
	
	protected static final boolean isInteger(String test)
	{
		try {
			Integer.parseInt(test);
		}
		catch (NumberFormatException oops) {
			return false;
		}
		return true;
	}

	/**
	 * Strips one leading '{' and, only when that was present, one trailing '}', then removes every
	 * double quote. For example, {"ERROR":"Invalid position 'x'"} becomes ERROR:Invalid position
	 * 'x'. The builder passed in is changed in place.
	 */
	private static final String deJSON(StringBuilder error)
	{
		if (error == null) 
			return "";
		int length = error.length();
		if (length == 0)
			return "";
		if (length < 2)
			return error.toString();

		if ('{' == error.charAt(0)) {
			error.delete(0,1);
			--length;

			if ('}' == error.charAt(length-1)) {
				error.delete(length-1,length);
				--length;
			}
		}
		int pos;
		while ((pos = error.indexOf("\"")) >= 0) {
			error.delete(pos, pos+1);
		}
		return error.toString();
	}

	/**
	 * Numbers 1 to 26 are valid, and 23 to 26 come back as X, Y, XY and M. The names X, Y, XY, M
	 * and MT are valid in any case but are returned as given. "chr1", "0" and "27" are invalid.
	 */
	private String validChromosome(String chrom, ModBool isValid)
	{
		try {
			int chr = Integer.valueOf(chrom);
			if ((chr >= kMinChromosome) && (chr <= kMaxChromosome)) {
				isValid.setValue(true);
				if (chr >= kFirstChangeChromosome) {
					for (int i = 0; i < kNumChangeChromosome; ++i) {
						if (chr == kChromosomeNumbers[i])
							return kChromosomeLetters[i];
					} 
				}
				return chrom;
			}
		}
		catch (NumberFormatException oops) {
			// Not a number, so check the letter names.
			String testChr = chrom.toUpperCase();
			for (String test : kChromosomeLetters) {
				if (test.equals(testChr)) {
					isValid.setValue(true);
					return chrom;
				}
			}
		}
		isValid.setValue(false);
		return chrom;
	}

	private void addWithAlleles(List<History> results, History history, String chrom, String ref,
	                            String allele1,  String allele2, int curBP, String warning)
	throws IOException
	{
		addWithAlleles(results, history, chrom, ref, allele1, allele2, curBP, warning, true);
	}

	private void addWithAlleles(List<History> results, History history, String chrom, String ref,
	                            String allele1, String allele2, int curBP, String warning, boolean recurse)
	throws IOException
	{
		//
		// CASES: allele ref      found in list         action
		//    0   ref    A,T        allele == ref       add A and T
		//    1   ref    C,T        ref == allele1      add T
		//    2   ref    CT,CG      ref == 1st allele1  add CG
		//    3   ref    GT,AT      neither allele matches ref, so try the other strand.
		// 
		final int endBP;
		final String allele;

		// Example: with ref "C", allele1 "CT" and allele2 "C", the second branch applies: ref
		// becomes "CT", the alt is "C", and the span is 100 to 101 when curBP is 100.
		if (ref.equalsIgnoreCase(allele1)) { // Case 0 or 1 that requires the other.
			endBP = curBP;
			allele = allele2;
		}
		else if ((allele1.length() > 1) && ref.equalsIgnoreCase(allele1.substring(0,1))) { // Case 2
			endBP = curBP + allele1.length() - 1;
			ref = allele1.toUpperCase();
			allele = allele2;
		}
		else if (ref.equalsIgnoreCase(allele2)) { // Almost back to 1 but reversed naming.
			endBP = curBP;
			allele = allele1;
		}
		else {
			String invert1 = invert(allele1);
			// A complementary pair such as A/T against ref G cannot be placed on a strand, so both
			// bases are emitted as alternates.
			if (invert1.equals(allele2)) {              // 0 invertable so add both.
				results.add(copyAppend(history, makeGoldenJSON(chrom, ref, allele1, curBP, curBP, warning)));
				results.add(copyAppend(history, makeGoldenJSON(chrom, ref, allele2, curBP, curBP, warning)));
			}
			else if (allele1.equals(allele2) || isEmpty(allele2)) {    // Same allele means I can't invert and find ref.
				results.add(copyAppend(history, makeGoldenJSON(chrom, ref, allele1, curBP, curBP, warning)));
			}
			else if (ref.equals("N")) { // Universal reference, so just accept rsID.
				results.add(copyAppend(history, makeGoldenJSON(chrom, ref, allele1, curBP, curBP, warning)));
				results.add(copyAppend(history, makeGoldenJSON(chrom, ref, allele2, curBP, curBP, warning)));
			}
			else {
				// Case 3: only recurse once, onto the inverted strand.
				if (recurse) {
					// Single bases are inverted and retried; indels are handled separately.
					if ((allele1.length() <= 1) && (allele2.length() <= 1)) {
						String invert2 = invert(allele2);
						// Example: ref "G" with A and C retries as T and G; G now equals the
						// reference, so T is added, and the flip warning is then put on it.
						addWithAlleles(results, history, chrom, ref, invert1, invert2, curBP, warning, false);
					}
					else {
						addInvertedIndel(results, history, chrom, curBP, allele1, allele2, warning);
					}

					// Add a warning to the last record added that the strands were swapped.
					int i = results.size() - 1;
					History result = results.get(i);
					int last = result.size() - 1;
					String json = result.get(last);
					// Only the last record added gets the flip warning. Gson's addProperty
					// replaces any existing WARNING, such as the no-match warning.
					result.set(last, addWarning(json, kFlipAllelesWarning));
				}
				else {
					// This branch runs only in the retry, and it emits the complements of the
					// alleles it was given.
					results.add(copyAppend(history, makeGoldenJSON(chrom, ref, invert(allele1), curBP, curBP, warning)));
					results.add(copyAppend(history, makeGoldenJSON(chrom, ref, invert(allele2), curBP, curBP, warning)));
				}
			}
			return;
		}

		// When the other allele is empty, the reference itself is output as the alternate.
		if (! allele.isEmpty())
			results.add(copyAppend(history, makeGoldenJSON(chrom, ref, allele, curBP, endBP, warning)));
		else  // The reference is the 'allele'
			results.add(copyAppend(history, makeGoldenJSON(chrom, ref, ref, curBP, endBP, warning)));
	}

	// Indel on the other strand: anchor on the base before the position and
	// append the inverted remainder of the indel allele.
	private void addInvertedIndel(List<History> results, History history, String chrom, int curBP, 
		                                 String allele1, String allele2, String warning) throws IOException
	{
		// Moves to the base before the indel to use as an anchor. Example: with an anchor "A" at
		// 99 and allele2 "GTC", the alt is "A" plus invert("TC"), which is "AGA", at 99.
		--curBP;
		String pos = "" + curBP;
		String ref = genome.getBasePairAtPosition(chrom, pos, pos);
		// A multi-base allele2 is treated as an insertion; otherwise allele1's extra bases become
		// a deletion, where the reference is the anchor plus the inverted remainder and the
		// alternate is the anchor alone.
		boolean insert = allele2.length() > 1;
		if (insert) {
			String allele = ref+invert(allele2.substring(1));
			results.add(copyAppend(history, makeGoldenJSON(chrom, ref, allele, curBP, curBP, warning)));

		}
		else {
			String allele = ref+invert(allele1.substring(1));
			results.add(copyAppend(history, makeGoldenJSON(chrom, allele, ref, curBP, curBP, warning)));
		}
	}

	/**
	 * Builds the reverse complement: "ACG" is read from the end as G, C, A and gives "CGT". An
	 * empty string gives "".
	 */
	private static final String invert(String allele) 
	{
		final int size = allele.length();
		if (size == 1)
			return invertBase(allele);
		StringBuilder inverted = new StringBuilder(size);
		for (int i = size; i > 0; --i)
			inverted.append(invertBase(allele.substring(i-1,i)));
		return inverted.toString();
	}

	/**
	 * G, N and lowercase letters all fall through to "C".
	 */
	private static final String invertBase(String allele) 
	{
		if (allele.equals("A"))
			return "T";
		if (allele.equals("T"))
			return "A";
		if (allele.equals("C"))
			return "G";
		// Anything else is inverted to "C"
		return "C";
	}

	/**
	 * Produces, for example,
	 * {"_landmark":"1","_refAllele":"G","_altAlleles":["A"],"_minBP":100,"_maxBP":100}, with
	 * WARNING added only when warning is non-null.
	 */
	private static final String makeGoldenJSON(String chrom, String ref, String alt, 
	                                           int start, int end, String warning)
	{
		StringBuilder result = new StringBuilder(30);
		result.append('{');
		addJSONString(result, "_landmark", chrom, false, false);
		addJSONString(result, "_refAllele", ref, true, false);
		addJSONString(result, "_altAlleles", alt, true, true);
		addJSONInteger(result, "_minBP", start, true);
		addJSONInteger(result, "_maxBP", end, true);

		if (warning != null)
			addJSONString(result, kWarning, warning, true, false);

		result.append('}');
		return result.toString();
	}

	/**
	 * Counts the warning, then either starts a new object, when json is null or has no ':', such
	 * as "{}", or sets the WARNING key on the parsed object, which replaces any earlier value.
	 */
	private String addWarning(String json, String warning) throws InvalidPipeInputException
	{
		++warningCount;

		if (isJSONEmpty(json)) {
			StringBuilder result = new StringBuilder(warning.length()+kWarningLen+6);
			result.append("{\"");
			result.append(kWarning);
			result.append("\":\"");
			result.append(warning);
			result.append("\"}");
			return result.toString();
		}

		JsonElement root = jsonParser.parse(json);
		root.getAsJsonObject().addProperty(kWarning, warning);

		return root.toString();
	}

	/**
	 * Same as addWarning, but it also echoes the message to stderr and counts it as an error.
	 */
	private String addError(String json, String error) throws InvalidPipeInputException
	{
		System.err.print(kError);
		System.err.print(':');
		System.err.println(error);

		++errorCount;
		if (isJSONEmpty(json)) {
			StringBuilder result = new StringBuilder(error.length()+kErrorLen+6);
			result.append("{\"");
			result.append(kError);
			result.append("\":\"");
			result.append(error);
			result.append("\"}");
			return result.toString();
		}

		JsonElement root = jsonParser.parse(json);
		root.getAsJsonObject().addProperty(kError, error);

		return root.toString();
	}

	// After we write the current error, then we want to be dead.
	private void reportError(String error) throws InvalidPipeInputException
	{
		// Always throws after writing, so callers never continue past a reportError call.
		sender.write(error);
		throw new InvalidPipeInputException(error, this);
	}

	private void reportTerminalError(String error) throws InvalidPipeInputException
	{
		// Throws without writing to the sender, ending the pipe for header problems.
		throw new RuntimeException(error);
	}

	private static final void addJSONString(StringBuilder result, String key, String value,
	                                        boolean havePrevious, boolean multi)
	{
		// havePrevious adds the separating comma; multi wraps the single value in a JSON array.
		if (havePrevious) {
			result.append(',');
		}
		result.append('"');
		result.append(key);
		result.append("\":");
		if (multi) {
			result.append('[');
		}
		result.append('"');
		result.append(value);
		result.append('"');
		if (multi) {
			result.append(']');
		}
	}

	private static final void addJSONInteger(StringBuilder result, String key, int value, boolean havePrevious)
	{
		if (havePrevious) {
			result.append(',');
		}
		result.append('"');
		result.append(key);
		result.append("\":");
		result.append(value);
	}

	private static final boolean removeBlank(History history)
	{
		// Removes the "{}" marker that the lookup leaves in the last column when nothing matched,
		// and reports whether it did so.
		final int size = history.size()-1;
		String last = history.get(size);
		if ("{}".equals(last)) {
			history.remove(size);
			return true;
		}
		return false;
	}

	private static final History copyAppend(History history, String result)
	{
		// The JSON is appended to the clone returned by history.clone(), not to history itself, so
		// each output row for one input row ends in its own JSON.
		History clone = history.clone();
		clone.add(result);
		return clone;
	}

	private static final boolean isEmpty(String testStr)
	{
		return ((testStr == null) || testStr.isEmpty());
	}

	/**
	 * A row counts as blank when it is null, has no columns, or holds one empty column.
	 */
	private static final boolean isEmpty(History history)
	{
		if (history == null)
			return true;
		int size = history.size();
		if (size == 0)
			return true;
		if (size > 1)
			return false;
		return isEmpty(history.get(0));
	}

	private static final boolean isVCFEmpty(String testStr)
	{
		// "." is the VCF marker for a missing value.
		return ((testStr == null) || testStr.isEmpty() || testStr.equals(kVCFEmpty));
	}

	private static final boolean isJSONEmpty(String testStr)
	{
		// Text without a ':' holds no key and value pair, as with "{}" or "", so a new object is
		// built instead of parsing it.
		if (testStr == null)
			return true;
		return testStr.indexOf(':') < 0;
	}

}
