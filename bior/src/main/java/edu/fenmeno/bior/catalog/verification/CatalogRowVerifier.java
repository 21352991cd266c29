package edu.fenmeno.bior.catalog.verification;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import edu.fenmeno.bior.catalog.CatalogDataSource;
import edu.fenmeno.bior.catalog.CatalogFileUtils;
import edu.fenmeno.bior.catalog.CatalogFormatException;
import edu.fenmeno.bior.catalog.CatalogTabixEntry;
import edu.fenmeno.bior.catalog.ChunkUtils;
import edu.fenmeno.bior.catalog.HumanBuildAssembly;
import edu.fenmeno.pipes.history.ColumnMetaData;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Do all verification of a catalog row
 *
 */
public class CatalogRowVerifier 
{
	private static final Logger sLogger = LoggerFactory.getLogger(CatalogRowVerifier.class);
	/**
	 * 5368709120 bytes is 5 * 1024^3, i.e. 5 GiB. Only catalogs larger than this stop reading once
	 * past the chunk. Smaller ones are read to the end so the total row count can be reported.
	 */
	private static final long FILE_SIZE_THRESHOLD = 5368709120l;

	private static final String SPACE = " ";
	
	private File mCatalogFile;
	private Map<String, ColumnMetaData> mColumnInfo;
	private MessageLogger mLogger;

	private HumanReferenceInfo mReferenceInfo; // Object to hold reference data we'll be using
	private CatalogJsonVerifier mJsonVerifier;
	private long mOneInXLinesToVerify;
	public static final String UNKNOWN_CHR = "UNKNOWN";
    
	// Handle processing chunks of a catalog, where a chunk is a range of line numbers
    private long mChunkStartLine = 1;        // Start of chunk line number, line number starting at 1 (not 0)
    /**
     * Long.MAX_VALUE means no limit on the chunk length.
     */
    private long mChunkNumLines = Long.MAX_VALUE; // Number of lines for chunk
    
    
    private long rowsInCatalog = 0; // How many rows we've seen in the catalog, every row read from catalog
    private long rowsVerified = 0;  // How many rows we've checked in the catalog, rows might be skipped based on 1 in X sampling and chunk position
    
	/**
     * 
     * @param catalogFile
     * @param dataSource
     * @param catalogColumns
     * @param logger
     * @throws VerifierInputException
     */
    public CatalogRowVerifier(File catalogFile, CatalogDataSource dataSource,
                    Map<String, ColumnMetaData> catalogColumns, MessageLogger logger,
                    long oneInXLinesToVerify) throws VerifierInputException {
        // The chunk starts at line 1 with no line limit, so the whole catalog is in range.
        this(catalogFile, dataSource, catalogColumns, logger, oneInXLinesToVerify, 1, Long.MAX_VALUE);
    }
    
	/**
	 * Pass in catalog data source, catalog columns and logger to write any errors
	 * @param catalogFile Catalog file to verify
	 * @param dataSource CatalogDataSource
	 * @param catalogColumns Columns map from columns.tsv info
	 * @param logger MessageLogger to write out any errors we find
     * @param oneInXLinesToVerify validate 1 of X rows in catalog
     * @param startLine process catalog file starting at this line number 
     * @param numLines if numLines != Long.MAX_VALUE, process only numLines
	 *
	 * @throws VerifierInputException Thrown if the input is bad, e.g. invalid chromosome
	 */
    public CatalogRowVerifier(File catalogFile, CatalogDataSource dataSource, Map<String,ColumnMetaData> catalogColumns, MessageLogger logger, long oneInXLinesToVerify, long startLine, long numLines) throws VerifierInputException
    {
		mCatalogFile = catalogFile;
		mColumnInfo = catalogColumns;
		mLogger  = logger;
		mJsonVerifier = new CatalogJsonVerifier(catalogColumns, logger);

		// Set up our reference information
		HumanBuildAssembly humanBuildAssembly = (dataSource == null) ? null : dataSource.getHumanBuildAssembly();
		// A null data source gives a null assembly here.
		HumanReferenceInfo referenceInfo = new HumanReferenceInfo( humanBuildAssembly, logger );
        mReferenceInfo = referenceInfo;

		mOneInXLinesToVerify = oneInXLinesToVerify;
        mChunkStartLine = startLine;
        mChunkNumLines = numLines;
	}
	
	/******************** Start methods that are used by junit testing*************************/
	
	/*
	 * Used only for unit testing, this is normally setup in constructor.
	 */
	protected void _test_setCatalogJsonVerifier (CatalogJsonVerifier jsonVerifier) {
	    mJsonVerifier = jsonVerifier;
	}
	
    /*
     * Used only for unit testing to set the chunk values to test
     */
    protected void _test_setChunk(long startLine, long numLines) {
        mChunkStartLine = startLine;
        mChunkNumLines = numLines;
    }
    
    /*
     * Used only for unit testing to set row counts
     */
    protected void _test_setRowCounts(long rowsInCtg, long rowsVer) {
        rowsInCatalog = rowsInCtg;
        rowsVerified = rowsVer;
    }
	
	/******************** Start public methods ***************************************************/

	/**
	 * This does a report on the catalog columns which can not be calculated until after all
	 * rows in catalog have been verified, which is after the {@link #verify()} method is called. 
	 * 
	 * This may report an informational message on the number of occurrences of the column in the
	 * catalog and any actual max array values seen for array columns.
	 * 
	 * It also warns if columns in columns.tsv file were not seen in the catalog. 
	 * 
	 * Must be called after {@link #verify()} method.
	 */
	public void reportColumnUsage() {

		// Must run after verify(). Before that every occurrence count is 0 and every column would
		// be warned as missing.
		if ( !haveColumnInfo() ) {
			logWarning( "Cannot report usage stats as we have no information from columns.tsv. ");
			return; 
		}
		
		// Walk through columns and check occurrence counts and max count for array columns and warn if not found
		for (String colName : mColumnInfo.keySet()) {
			ColumnMetaData catCol = mColumnInfo.get(colName);
			
			StringBuilder msgBuf = new StringBuilder();
			msgBuf.append(String.format("Column '%s'", colName));
			// Counts come only from rows passed to mJsonVerifier. A column present only in rows
			// skipped by sampling or the chunk range is reported here as not found.
			long numTimesInCatalog = mJsonVerifier.getNumberOfTimesKeySeenInCatalog(colName);
			if (numTimesInCatalog == 0) {
				msgBuf.append(" not found in the catalog. Consider removing it from the columns.tsv file.");
				logWarning(msgBuf.toString());
			} else {
				msgBuf.append(String.format(": number of occurrences in catalog: %d.", numTimesInCatalog));
				
				// A count of "." or "A" marks an array column. Only those get the largest-element figure.
				if (catCol.getCount().equals(".") || catCol.getCount().equals("A")) {
					msgBuf.append(String.format(" Largest number of elements found for array column: %d.", mJsonVerifier.getMaxValuesForKey(colName)));
				}		

				logInfo(msgBuf.toString());
			}
		}
		
	}
	
	/**
	 * Go through each line of the catalog and find any errors:
	 * - rows with the wrong number of columns
	 * - cannot read the JSON of the last column
	 * 
	 * We record errors to the error and warn log as well as display the errors
	 * to the screen.
	 */
	public void verify()
    {
		String chrProcessing = null; // Current chromosome row
		CatalogVariantVerifier variantVerifier = null;

		logSamplingAndChunkSizeStats();

		// This reader only tests that the catalog can be opened. The loop below opens its own
		// reader.
		BufferedReader catalogRdr = CatalogFileUtils.getBufferedReader( mCatalogFile.getAbsolutePath() );
		if (catalogRdr == null) {
			logCannotReadCatalogError();
			return;
		}
		
		boolean fileBiggerThanThreshold = false;
		if (mCatalogFile.length() > FILE_SIZE_THRESHOLD) {
		    fileBiggerThanThreshold = true;
		    sLogger.debug(String.format("Catalog file length %d > %d. Can stop reading early if past chunk.", mCatalogFile.length(), FILE_SIZE_THRESHOLD));
		}

		// Main verification code
		try {
			boolean seen4TabixColumns = false;
			boolean seen1TabixColumn = false;
			boolean keepChecking = true;

			CatalogTabixEntry currentRow; // Current row from catalog file
			String curCatalogRow;

			catalogRdr.close();
			catalogRdr = CatalogFileUtils.getBufferedReader( mCatalogFile.getAbsolutePath() );
			boolean stoppedReading = false;
			while ( (curCatalogRow = catalogRdr.readLine()) != null && keepChecking ) {
				// Skip comment lines, lines that start with "#"
				if ( curCatalogRow.trim().startsWith("#") ) continue;

				// rowsInCatalog + 1 is the 1-based number of the line about to be counted, since
				// the counter is bumped only below. Comment lines never count. After this break
				// the total is unknown, which is why the end message shows "???".
				if (fileBiggerThanThreshold && ChunkUtils.beyondTargetChunk(rowsInCatalog + 1, mChunkStartLine, mChunkNumLines)) {
				    stoppedReading = true;
				    sLogger.info(String.format("Stopped reading catalog after reading %d lines - past chunk", rowsInCatalog));
				    break;
				}
				
				// Check if we are writing a message out every X rows
				logMemoryUseAndRowCountSoFar(rowsInCatalog, rowsVerified);
				rowsInCatalog++;
				
				// Check that one in X logic
				if ( shouldSkipRow(rowsInCatalog) ) continue;
				
				// This also counts sampled rows that fail to parse below, so it is rows attempted,
				// not rows that passed.
				rowsVerified++;
				
				// Read current row, does format checking
				currentRow = VerifyUtils.readCatalogRow(curCatalogRow, mLogger);
				if (currentRow == null)
				    continue;
				
				// current row
			    if (currentRow.is4Field()) seen4TabixColumns = true;
			    else if (currentRow.is1Field()) seen1TabixColumn = true;
			    
				// Check that the catalog is either non-positional (1 column) or positional (4 column) only - not mixed
				if (seen4TabixColumns && seen1TabixColumn) {
					// Once a mix is seen, this row is not verified and the loop ends before
					// verifying any later row.
					logError("Saw a mix of 4 columns and 1 columns in catalog. Stopping checking", 201);
					keepChecking = false;
				} else {				
					
					// Log any positive reference allele errors and start processing new chromosome from tabix if different
				    if (chrProcessing == null || ! currentRow.getChromosome().equals(chrProcessing)) {
				        // This summarises the run just finished. On the first row chrProcessing is
				        // null, so it is a no-op.
				        logRefAlleleNotMatchingSummary(variantVerifier, chrProcessing);
				        chrProcessing = currentRow.getChromosome();
				        variantVerifier = new CatalogVariantVerifier(mReferenceInfo, chrProcessing, mLogger);
				        
				    }
					verifyCatalogRow(currentRow, variantVerifier);
				}
			} // end while have rows to read

			// Print out count of ref alleles that DO NOT match corresponding chromosome value from human reference sequence
			logEndResults(variantVerifier, chrProcessing, rowsInCatalog, rowsVerified, stoppedReading);
			catalogRdr.close();

		} catch (IOException e) {
			// An IOException mid-read skips logEndResults, so no final counts or last-chromosome
			// mismatch summary are written.
			logError("Problem in catalog verify: " + e.getMessage(), 3);
		}
		
        return;
    } // end verify()

	private void logCannotReadCatalogError() {
		String msg = String.format("Couldn't read catalog '%s' for unknown reason", mCatalogFile.getPath());
		logError(msg, 1);
		logError("Won't be able to run row-by-row verify. Check logs for more detail.", 2);
	}

	private void logSamplingAndChunkSizeStats() {
		// A value of 1 is reported as "each row"; any other X as "1 in X rows".
		String samplingStr = (mOneInXLinesToVerify == 1) ? "each row" : "1 in " + mOneInXLinesToVerify + " rows";
		String statusMsg = String.format("Verifying %s for '%s' starting at %s", 
		        samplingStr, mCatalogFile.getPath(), VerifyUtils.composeDateTime());
		System.out.println(statusMsg);
		logInfo(statusMsg);
		
		// Both 0 and Long.MAX_VALUE mean "to the end" and print as END. Otherwise the second
		// figure is the number of lines, not the last line number; start 201 with 100 lines prints
		// "201 - 100".
		String endChunkPosition = (mChunkNumLines == 0 || mChunkNumLines == Long.MAX_VALUE) ? "END" : mChunkNumLines + "";
		String chunkStr = "Chunk (lines): " + mChunkStartLine + " - " + endChunkPosition;
        logInfo(chunkStr);
	}

	private void logEndResults(CatalogVariantVerifier variantVerifier, String chrProcessing, long rowsInCatalog, long rowsVerified, boolean stoppedReading) {
		logMemoryUseAndRowCountSoFarForcePrint(rowsInCatalog, rowsVerified);
		logRefAlleleNotMatchingSummary(variantVerifier, chrProcessing);
		
		String statusMsg = String.format("Verified %d of total %d rows of catalog, finished at %s.", rowsVerified, rowsInCatalog, VerifyUtils.composeDateTime());
		// When reading stopped early the total row count is unknown, so the message shows only the
		// rows read.
		if (stoppedReading)
		    statusMsg = String.format("Verified %d of total ??? rows of catalog (read %d rows and stopped reading after chunk due to large catalog size), finished at %s.", 
		            rowsVerified, rowsInCatalog, VerifyUtils.composeDateTime());
        System.out.println(statusMsg);
        logInfo(statusMsg);
	}

	/**
	 * Do we check this row based on the 1 in X row value this class was passed.
	 * @param currentRowInCatalog
	 * @return true if this row should be skipped
	 */
	private boolean shouldSkipRow(long currentRowInCatalog) {

	    // Chunk processing - skip rows not in our chunk range
	    if (! ChunkUtils.inTargetChunk(currentRowInCatalog, mChunkStartLine, mChunkNumLines) ) {
	        // The chunk filter runs before sampling, so a sampled row must lie in the chunk and
	        // also hit the 1-in-X step counted from the top of the file.
	        return true;
	    }

	    // 1 in X processing - skip rows we are not checking 
	    long zeroBasedRowInCatalog = currentRowInCatalog - 1;
        // Sampling is relative to catalog row 1, not to the chunk start. With X = 3, rows 1, 4, 7,
        // ... are verified. X must be at least 1, because a long remainder by 0 throws
        // ArithmeticException.
        boolean isOneInXRowToSample = (zeroBasedRowInCatalog % mOneInXLinesToVerify ) == 0;
        if ( ! isOneInXRowToSample) {
            return true;
        }

	    return false;  // not skipping
    }

	/**
	 * Periodically log how many rows have been read so far
	 * @param rowsCountedInCatalogSoFar
	 */
	private void logMemoryUseAndRowCountSoFar(long rowsCountedInCatalogSoFar, long rowsVerified) {
		if ((rowsCountedInCatalogSoFar % 100000) != 0 ) return;
		logMemoryUseAndRowCountSoFarForcePrint(rowsCountedInCatalogSoFar, rowsVerified);
	}
	
	/**
	 * Actually perform print of counter, even when rows read is not divisible by some number
	 * @param rowsCountedInCatalogSoFar
	 */
	private void logMemoryUseAndRowCountSoFarForcePrint(long rowsCountedInCatalogSoFar, long rowsVerified) {
		// Nothing is printed when no row has been counted, e.g. for a catalog of only comment
		// lines.
		if (rowsCountedInCatalogSoFar == 0) return;
		
        // Collection is requested around the log line so the used-memory figure below is less
        // inflated by garbage. The JVM may ignore the request.
        System.gc();
        sLogger.info("Rows counted: " + rowsCountedInCatalogSoFar + ".  Rows verified: " + rowsVerified);
        System.gc();   
        // Used memory is total minus free, in MB. With 512 MB total and 200 MB free this gives
        // 312.0.
        double currentMemory = ((Runtime.getRuntime().totalMemory()/1024/1024.0) - (Runtime.getRuntime().freeMemory()/1024/1024.0));
        sLogger.debug("Memory used currently: " + currentMemory + " MB" + " at " + rowsCountedInCatalogSoFar + " rows processed");
		
	}

	/**
	 * Dump out total count of _refAllele values that DO NOT match the corresponding chromosome value from the human reference sequence
	 * @param variantVerifier Used to get up count of reference allele values that do not match human reference sequence
	 * @param chrProcessing Current chromosome we were looking at when calling function detected change due to new chromosome or end of file.
	 */
	private void logRefAlleleNotMatchingSummary(CatalogVariantVerifier variantVerifier, String chrProcessing) {

		if ( chrProcessing == null ) return; // haven't run yet
		if ( variantVerifier == null ) return; // nothing to do
		// A summary is logged only when at least one _refAllele mismatched.
		if ( variantVerifier.getNumberRefAllelesNotMatchReferenceSequence() == 0 ) return; // All values matched so return
		
		// Negative results, report them
		int code = 504;
		// Mismatches on chrM use code 505 instead of 504, so they can be told apart from nuclear
		// chromosomes.
		if ( VerifyUtils.isChrM(chrProcessing)) code = 505;
		String noMatchMessage = "Chromosome " + chrProcessing + ": "
		         + "_refAllele values that DO NOT match the reference sequence is" 
		         + " [" + variantVerifier.getNumberRefAllelesNotMatchReferenceSequence() + "].";
		logError(noMatchMessage, code);
	}

	/**
	 * Verify a single row of a catalog
	 * 
	 * @param catalogRowEntry Current catalog row read from bgzipped tabix file + catalog.tsv row
	 * @param variantVerifier Verifier for the chromosome of the current row
	 * 
	 * @throws NumberFormatException
	 * @throws IOException
	 */
	private void verifyCatalogRow(CatalogTabixEntry catalogRowEntry, CatalogVariantVerifier variantVerifier) throws NumberFormatException, IOException {

		JsonObject catalogRowJsonObj; 
		try {
			// If the JSON cannot be parsed, nothing else about the row is checked, not even the
			// tabix ranges.
			catalogRowJsonObj = VerifyUtils.getJsonObject(catalogRowEntry.getJsonString());
		} catch (JsonParseException jse) {
			// Since JSON is not parse able we can't check anything else about the row
			logError("Exception parsing json value for tabix row =" + catalogRowEntry.getJsonString(), 414);
			return;
		} 
		
		// Tabix range and JSON key checks run before the golden object is built. A null golden
		// object skips only the tabix-to-golden and variant checks.
		verifyRowTabix(catalogRowEntry);
		
		mJsonVerifier.verify(catalogRowEntry.getJsonString());
		
		// Check _landmark, _minBP, _maxBP fields
        CatalogEntryGoldenJson catalogRowGolden = verifyRowGoldenJson(catalogRowJsonObj, catalogRowEntry);
        if (catalogRowGolden == null)
            return;

        // Make sure everything matches up between golden json, golden tabix and tabix
        verifyTabixToGoldenElements(catalogRowEntry, catalogRowGolden);
        
        // Verify the variant values of the row
        variantVerifier.verify(catalogRowJsonObj, catalogRowGolden);

        return;
	}

    /**
     * Do checks on tabix entry elements, e.g. on 4-column catalogs check position is within expected range.
     * 
     * @param catalogRowEntry The current tabix entry
     */
    protected void verifyRowTabix(CatalogTabixEntry catalogRowEntry) {
        // Check positional coordinates are within valid chromosome range, if we have chromosome size map and are checking positional catalog
        if (catalogRowEntry.is4Field() && mReferenceInfo.canCheck()) { // Note: 1 field catalogs will skip this section
            verifyTabixPositionsInChrRange(catalogRowEntry);
        }
    }

    /**
     * Verify _landmark, _minBP and _maxBP values in golden JSON object. 
     * 
     * If not a positional catalog, the golden object is returned without checking those values.
     * 
     * @param catalogRowJsonObj JSON row of the catalog's last column
     * @param catalogRowEntry Tabix row from catalog
     * @return null if couldn't create CatalogEntryGoldenJson object, else a CatalogEntryGoldenJson object
     */
    protected CatalogEntryGoldenJson verifyRowGoldenJson(JsonObject catalogRowJsonObj, CatalogTabixEntry catalogRowEntry) {

        // Get the golden object to help verify tabix and other elements
        CatalogEntryGoldenJson catalogRowGolden;
        try {
            catalogRowGolden = new CatalogEntryGoldenJson(catalogRowJsonObj);
        } catch (CatalogFormatException cgje) {
            logError(cgje.getMessage(), 4);
            return null;
        }
        // Non-positional rows skip the _landmark, _minBP and _maxBP checks.
        if ( catalogRowEntry.is1Field() ) return catalogRowGolden;
        
        Set<String> validChrs = null;
        // An empty size map is treated like a missing one, so _landmark is not checked against a
        // list.
        if (mReferenceInfo.getChrSizeMap() != null && mReferenceInfo.getChrSizeMap().size() > 0) {
            validChrs = mReferenceInfo.getChrSizeMap().keySet();
        }
        verifyGoldenJsonLandmark(catalogRowGolden, catalogRowJsonObj, validChrs);
        verifyGoldenJsonBp(catalogRowGolden.getMinBP(), catalogRowJsonObj, "_minBP", 207);
        verifyGoldenJsonBp(catalogRowGolden.getMaxBP(), catalogRowJsonObj, "_maxBP", 208);

        return catalogRowGolden;
    }

    private void verifyGoldenJsonLandmark(CatalogEntryGoldenJson catalogRowGolden, JsonObject catalogRowJson, Set<String> validChrValues) {

        String chr = catalogRowGolden.getChr();
        if (chr == null) {
            logWarning("_landmark golden value is not in JSON String, but entry is positional. Json: " + catalogRowJson.toString());
            return;
        }

        // UNKNOWN skips all landmark checks, including the valid-list warning.
        if (UNKNOWN_CHR.equals(chr)) {
            return;
        }

        // If we have list of valid chromosome values to check for, then check it
        if (validChrValues != null && validChrValues.size() > 0 &&
            ! validChrValues.contains(chr)) {
            logWarning("_landmark value [" + chr + "] not found in configured valid chromosomes list: " + validChrValues.toString());
        }

        // Done with check for valid chr values, if neither X, Y, M, just check it is valid int
        if (chr.equals("X") || chr.equals("Y") || chr.equals("M") || !chr.matches("\\d+")) { // Catalog value is X, Y, M or is not all digits - skip
            return;
        }

        // Chromosome landmark value is all digits, so convert to int
        try {
            // A digit string too large for an int, such as "99999999999", throws
            // NumberFormatException and is logged as 304.
            Integer iLandmark = new Integer(chr);
            if ( iLandmark < 1 || iLandmark > 22 ) {
                logError( "_landmark value should be between 1 and 22 [" + chr + "], but is not. Json: "
                        + catalogRowJson.toString(), 303 );
            }
        } catch (Exception e) {
            logError( "_landmark value should be valid numeric chr value at this point [" + chr + 
                      "], but could not create Integer object for value. Json : " 
                      + catalogRowJson.toString(), 304 );
        }
    }
    
    /**
     * Check that we have field with _minBP or _maxBP field - if not report error 
     * @param bp _minBP or _maxBP value, if null then report error. If not null then do nothing
     * @param catalogRowJsonObj JSON of current row from last column of catalog
     * @param key Key of value we are checking, either "_minBP" or "_maxBP"
     * @param errorCode Error number to log if value is null
     */
    private void verifyGoldenJsonBp(Long bp, JsonObject catalogRowJsonObj, String key, int errorCode) {

        // Nothing is logged when the value is present.
        if (bp == null) {
            logError(String.format("%s should be set. Json '%s'", key, catalogRowJsonObj.toString()), errorCode);
        }
    }

    private boolean haveColumnInfo() {
		return (mColumnInfo != null && mColumnInfo.size() > 0);
	}

    /**
     * Verify tabix chromosome and start stop values against golden JSON object for things such as
     * different start value, chromosome change, etc.
     *  
     * @param tabixRowEntry
     * @param goldenVariant
     */
    protected void verifyTabixToGoldenElements(CatalogTabixEntry tabixRowEntry, CatalogEntryGoldenJson goldenVariant) {
        if (tabixRowEntry.is1Field()) return; // Nothing to do past this point since 1 column catalog

        String jsonLandmarkChr = goldenVariant.getChr();

        // A null _landmark is logged as a warning in verifyGoldenJsonLandmark and also fails this
        // comparison, so error 209 follows.
        if (! tabixRowEntry.getChromosome().equals(jsonLandmarkChr)) {
            String msg = String.format("Tabix chr [%s] not same as _landmark value [%s].  Row: %s", 
                    tabixRowEntry.getChromosome(), jsonLandmarkChr, getFirstXChars(tabixRowEntry.getLine(), 100));
            logError(msg, 209);
        }

        // Verify bp positions in tabix row are same as in golden json
        Long jsonGoldenIntMinBP = goldenVariant.getMinBP();
        // A null _minBP was already reported as 207, so the comparison is skipped here. The same
        // holds for _maxBP with 208 below.
        if (jsonGoldenIntMinBP != null && tabixRowEntry.getMinPosition().intValue() != jsonGoldenIntMinBP.intValue()) {
            String msg = String.format("Tabix start position [%d] not same as _minBP value [%d].  Row: %s", 
                    tabixRowEntry.getMinPosition(), jsonGoldenIntMinBP, getFirstXChars(tabixRowEntry.getLine(), 100));
            logError(msg, 210);
        }
        Long jsonGoldenIntMaxBP = goldenVariant.getMaxBP();
        if (jsonGoldenIntMaxBP != null && tabixRowEntry.getMaxPosition().intValue() != jsonGoldenIntMaxBP.intValue()) {
            String msg = String.format("Tabix stop position [%d] not same as _maxBP value [%d].  Row: %s", 
                    tabixRowEntry.getMaxPosition(), jsonGoldenIntMaxBP, getFirstXChars(tabixRowEntry.getLine(), 100));
            logError(msg, 211);
        }

        // Make sure that tabix stop is not less than tabix start, equal values are allowed
        if (tabixRowEntry.getMaxPosition() < tabixRowEntry.getMinPosition()) {
            String msg = String.format("Tabix stop position [%d] less than tabix start position [%d]. Invalid catalog format.  Row: %s", 
                    tabixRowEntry.getMaxPosition(), tabixRowEntry.getMinPosition(), getFirstXChars(tabixRowEntry.getLine(), 100));
            logError(msg, 212);
        } 
        // Make sure that golden JSON values are in correct order, equal values are allowed
        if (jsonGoldenIntMinBP != null && jsonGoldenIntMaxBP != null) {
            if (jsonGoldenIntMaxBP < jsonGoldenIntMinBP) {
                String msg = String.format("Golden _maxBP stop position [%d] less than golden _minBP start value [%d].  Invalid catalog format.  Row: %s", 
                        jsonGoldenIntMaxBP, jsonGoldenIntMinBP, getFirstXChars(tabixRowEntry.getLine(), 100));
                logError(msg, 213);
            } 
        }

    }

    private Object getFirstXChars(String line, int numChars) {
        if (line == null) return "(null)";
        // Lines longer than numChars are cut and get "..." appended. A 150-char row shows its
        // first 100 chars plus "...".
        if (line.length() <= numChars) return line;
        return line.substring(0, numChars) + "...";
    }

    /** Check that start and stop value of tabix position is in valid range  
     * 
     * If catalog is non-positional then return immediately.
     * 
     * This method requires that we have chromosome size map loaded into mReferenceInfo, otherwise
     * we can't do these checks.
     * 
     * @param tabixEntry Tabix row we are checking
     */
    private void verifyTabixPositionsInChrRange(CatalogTabixEntry tabixEntry) {
        
        // Non-positional entries are accepted first. What remains must be positional, or it is
        // reported as 214.
        if (tabixEntry.isValidNonPositional()) return; // Nothing to do for non-positional entries
        if (! tabixEntry.isPositional()) { // Not positional and not non-positional is not valid
            logError("Tabix entry is neither positional or non-positional.  Chr: " + tabixEntry.getChromosome() + 
                     " Tabix entry min position: " + tabixEntry.getMinPosition() + " Tabix entry max position: " + tabixEntry.getMaxPosition(),
                     214);
            return;
        }
        // Can't be positional and non-positional so only 1 can be true, what we've dealt with up until this point
        
        // Check start position
        if ( ! inChromosomeRange(tabixEntry.getChromosome(), tabixEntry.getMinPosition()) ) {
            logError("Tabix start position not in valid chromosome size range.  Chr: " + tabixEntry.getChromosome() + " Chr Max Position: " 
                    + mReferenceInfo.getChrSizeMap().get(tabixEntry.getChromosome())
                    + " Tabix entry min position: " + tabixEntry.getMinPosition(),
                    215);
        }
        // Check stop position
        if ( ! inChromosomeRange(tabixEntry.getChromosome(), tabixEntry.getMaxPosition()) ) {
            logError("Tabix stop position not in valid chromosome size range.  Chr: " + tabixEntry.getChromosome() + " Chr Max Position: " 
                    + mReferenceInfo.getChrSizeMap().get(tabixEntry.getChromosome())
                    + " Tabix entry min position: " + tabixEntry.getMaxPosition(),
                    216);
        }

    }


    /**
     * Check that chromosome and input bp are within valid range for that chromosome.
     * Determines valid range by looking up chromosome size in map of chromosome
     * name to chromosome size.
     * If there is an error, we log an error message
     * 
     * @param chr Chromosome value from catalog, e.g. "1, ... X, Y, M"
     * @param pos BP position we are comparing to the chromosome size 
     * @return true if position is in inclusive range for passed chromosome, false if value is greatter
     *          than chromosome size or cannot find chromosome in size map.
     */
    private boolean inChromosomeRange(String chr, long pos) {
        // Handle invalid / not found values
        Long chrSize = mReferenceInfo.getChrSizeMap().get(chr);
        if (VerifyUtils.isEmpty(chr)) {
            logError("Chromosome value is empty. Cannot check position [" + pos + "] for chromosome value.", 
                      305);
            return false;
        }
        if (chrSize == null) {
            logError("Chromosome value not found in chromosome size map: " + chr + " Cannot check position [" + pos + "] for chromosome value.", 
                     306);
            return false;
        }
        
        // The range is inclusive from 1 to the chromosome size. With size 1000, positions 1 and
        // 1000 pass and 0 and 1001 fail. Out-of-range values are not logged here; callers log 215
        // or 216.
        if (pos < 1 || pos > chrSize) return false;
        return true;
    }

    private void logInfo(String msg) {
		mLogger.logInfo(msg);
	}
	private void logWarning(String msg) {
		mLogger.logWarning(msg);
	}
	private void logError(String msg, int code) {
		mLogger.logError(msg, code);
	}
	
}
