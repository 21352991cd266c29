package edu.fenmeno.bior.catalog.verification;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.tinkerpop.pipes.Pipe;
import com.tinkerpop.pipes.util.Pipeline;

import edu.fenmeno.bior.catalog.CatalogFileUtils;
import edu.fenmeno.bior.catalog.CatalogFiles;
import edu.fenmeno.bior.catalog.CatalogFormatException;
import edu.fenmeno.bior.catalog.CatalogTabixEntry;
import edu.fenmeno.pipes.JSON.lookup.LookupPipe;
import edu.fenmeno.pipes.history.HistoryInPipe;
import edu.fenmeno.pipes.history.HistoryOutPipe;
import edu.fenmeno.pipes.util.metadata.Metadata;

import htsjdk.tribble.readers.TabixReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes one pass over the catalog and checks chromosome blocks, position order within a block, and
 * tabix and BIOR index lookups on the rows at block boundaries. Problems go to the MessageLogger
 * rather than being thrown; only an equal-index order check throws.
 */
public class CatalogOrderVerifier
{
	// Logging members
	private static final Logger sLogger = LoggerFactory.getLogger(CatalogOrderVerifier.class);

	// Constants
	public static final String UNKNOWN_CHR = "UNKNOWN";

	// Private members
	private String 				mCatalogFilePath 	= null;
	private List<String>		mExpectChrOrder 	= null;
	private Map<String, String>	mIndexNamePathMap	= null;
	private JsonParser 			mJsonParser 		= new JsonParser();
	/**
	 * Holds the array-valued keys already warned about, so each key is warned once per verifier.
	 */
	private Set arrayKeysReported                   = new HashSet();
	/**
	 * Must be at least 1: shouldSkipRow takes the row number modulo this value, and zero would
	 * throw ArithmeticException.
	 */
	private long                mOneInXLinesToVerify = 1;

	private MessageLogger logger = null;

	// Statics
	private static final String DBL_QUOTE = "\"";
	private static final String NL = VerifyUtils.NL;

	/**
	 * @param expectedChrOrderList List of chromosomes in the expected order. If null then
	 * 			it is not checked that chromosomes are in order per expected.
	 * @param catalogFilePath File path to catalog
	 * @param indexNameToPathMap Optional map of index names to their .db file path
	 */
	public CatalogOrderVerifier(List<String> expectedChrOrderList, String catalogFilePath, Map<String, String> indexNameToPathMap, MessageLogger messageLogger) throws VerifierInputException
	{
		this(expectedChrOrderList, catalogFilePath, indexNameToPathMap, messageLogger, 1);
	}

	/**
	 * @param expectedChrOrderList List of chromosomes in the expected order. If null then
	 * 			it is not checked that chromosomes are in order per expected.
	 * @param catalogFilePath File path to catalog
	 * @param indexNameToPathMap Optional map of index names to their .db file path
	 * @param oneInXLinesToVerify Catalog entries are sampled to verify indexes & TABIX matching. This value includes
	 *                            all lines in the catalog that are indexed and tbi. i.e. every 'oneInXLines' of the
	 *                            lines are checked for index and tabix lookup verification. 1 means check every entry.
	 */
	public CatalogOrderVerifier(List<String> expectedChrOrderList, String catalogFilePath, Map<String, String> indexNameToPathMap, MessageLogger messageLogger, long oneInXLinesToVerify) throws VerifierInputException
	{
		try
		{
			//trigger a CatalogFormatException now, otherwise it will trigger during verify(), but too late to catch
			new CatalogFiles(catalogFilePath);
			mOneInXLinesToVerify = oneInXLinesToVerify;
		} catch (CatalogFormatException e)
		{
			// Callers only need to handle VerifierInputException for an unreadable catalog path or
			// format.
			throw new VerifierInputException(e.getMessage());
		}

		setExpectedChrOrderList(expectedChrOrderList);
		setCatalogFileName(catalogFilePath);
		setBiorIndexMap(indexNameToPathMap);
		this.logger = messageLogger;
	}

	/**
	 * Checks that rows in catalog are in chromosome and position order, that chromosomes follow the
	 * expected list sent to ctor, and that tabix and BIOR index lookups succeed.
	 * Problems are reported to the message logger.
	 */
	public void verify()
	{
		String statusMsg = String.format("Verifying chromosomal order and indexes for '%s' starting at %s", mCatalogFilePath, VerifyUtils.composeDateTime());
		System.out.println(statusMsg);
		logger.logInfo(statusMsg);

		// Initialize precursors and variables
		Set<Map.Entry<String, String>> biorIndexEntrySet = new TreeSet<Map.Entry<String, String>>();
		// Maps each non-dotted index name to the most recent row whose JSON text contains that
		// key. The value stays null until such a row is read.
		TreeMap<String, CatalogTabixEntry> lastRowWithThisBiorIndexValue = new TreeMap<String, CatalogTabixEntry>();
		if (getBiorIndexMap() != null)
		{
			biorIndexEntrySet = getBiorIndexMap().entrySet();
			// Add all the indexed names to our map
			for (String key : getBiorIndexMap().keySet())
			{
				// Dotted keys are only warned about here and are never tracked in
				// lastRowWithThisBiorIndexValue.
				if (!key.contains("."))
				{
					lastRowWithThisBiorIndexValue.put(key, null);
				} else
				{
					String msg = String.format("Currently we are not verifying indexes on hierarchichal keys (key '%s')", key);
					logger.logWarning(msg);
				}
			}
		}

		Set<String> chrAlreadySeen = new HashSet<String>();
		List<String> chrSeenInOrder = new ArrayList<String>();
		CatalogTabixEntry previousRow = null;
		boolean keepChecking;
		boolean seen4TabixColumns = false;
		boolean seen1TabixColumn = false;

		try
		{
			keepChecking = true;
			BufferedReader catalogRdr = CatalogFileUtils.getBufferedReader(mCatalogFilePath);

			if (catalogRdr == null)
			{
				throw new IOException(String.format("Couldn't create an object to read catalog '%s'", mCatalogFilePath));
			}

			// Even if we can't read/find the Tabix file, we will just report an error and move on
			TabixReader tabixReader = null;

			try
			{
				tabixReader = new TabixReader(mCatalogFilePath);
			} catch (IOException e) // This exception might be thrown if file not found as well
			{
				String msg = "Couldn't create a Tabix reader for catalog: '" + mCatalogFilePath + "'. Msg: " + e.getMessage();
				// The scan continues without tabix checks; verifyTabixLine returns early when the
				// reader is null.
				logger.logError(msg, 200);
			}

			long lineReadCount = 0;
			long lineVerifiedCount = 0;
			String line;
			while ((line = catalogRdr.readLine()) != null && keepChecking)
			{
				// Skip comments
				if (line.trim().startsWith("#"))
					continue;
				// Comment lines are not counted, so sampling runs over data rows only.
				lineReadCount++;
				// Every row is read so that block boundaries (and their tabix and index checks)
				// are found on the real first and last rows; sampling skips only the other checks.
				boolean isSampledRow = !shouldSkipRow(lineReadCount);

				// Read the most important parts of the line
				CatalogTabixEntry currentRow = VerifyUtils.readCatalogRow(line, logger);
				// A null row is skipped and does not replace previousRow.
				if (currentRow == null)
					continue;

				if (currentRow.is4Field())
					seen4TabixColumns = true;
				else if (currentRow.is1Field())
					seen1TabixColumn = true;

				// After both layouts have been seen, no further rows are checked. The end-of-file
				// checks still run on previousRow.
				if (seen4TabixColumns && seen1TabixColumn)
				{
					logger.logError("Saw a mix of 4 columns and 1 columns in catalog. Stopping checking", 201);
					keepChecking = false;
					continue;
				}

				// This has to run before the boundary checks so that verifyIndex can fall back to
				// the latest row holding a key. The match is a raw substring test, so a nested key
				// with the same name also counts.
				for (String biorIndexKey : lastRowWithThisBiorIndexValue.keySet())
				{
					if (currentRow.getJsonString().contains(composeJsonIndexStr(biorIndexKey)))
					{
						lastRowWithThisBiorIndexValue.put(biorIndexKey, currentRow);
					}
				}

				// Only chr/min/max rows take part in order checks, but 1-field rows still become
				// previousRow.
				if (currentRow.is4Field())
				{
					// Check chromosome/position
					if (previousRow == null || !currentRow.getChromosome().equals(previousRow.getChromosome()))
					{
						// chrSeenInOrder gets one entry per contiguous block, so a chromosome that
						// is split into several blocks appears more than once.
						verifyNewChromosome(currentRow, previousRow, biorIndexEntrySet, lastRowWithThisBiorIndexValue, chrAlreadySeen, tabixReader, line);
						chrSeenInOrder.add(currentRow.getChromosome());
					} else if (isSampledRow)
					{
						verifySameChromosome(currentRow, previousRow, line);
					}

					if (isSampledRow)
						lineVerifiedCount++;
					// The chromosome is added only after verifyNewChromosome, so the "already
					// seen" test looks at earlier blocks only.
					chrAlreadySeen.add(currentRow.getChromosome());
				} // else row does not have chr:min:max - no point checking

				previousRow = currentRow;
			} // end of while

			// Might have indexed the last line of catalog.
			if (previousRow != null && previousRow.isPositional())
			{
				// Check tabix for last line
				if (!previousRow.isUnknownPosition())
				{
					// No chromosome change follows the final block, so its last row gets the tabix
					// and index checks here. A null currentRow skips the "first" side.
					verifyLastTabixLine(previousRow, tabixReader);
				}

				// Check indexes for last line
				// The verifyIndex might have missed the last catalog entry if that one was indexed because it possesses an index value that appeared last in catalog
				verifyIndexes(null, previousRow, biorIndexEntrySet, lastRowWithThisBiorIndexValue);
			}

			logger.logInfo("Order of chromosomes: " + StringUtils.join(chrSeenInOrder, ","));
			statusMsg = String.format("Chrom and position order: Number of lines read (%d) and verified (%d)", lineReadCount, lineVerifiedCount);
			logger.logInfo(statusMsg);
			statusMsg = String.format("Completed verifying order and indexes at %s", VerifyUtils.composeDateTime());
			logger.logInfo(statusMsg);
			catalogRdr.close();
			if (tabixReader != null)
				tabixReader.close();
		} catch (CatalogFormatException e)
		{
			String msg = String.format("Problem with Catalog format. Msg: %s", e.getMessage());
			sLogger.error(ExceptionUtils.getStackTrace(e));
			logger.logError(msg, 112);
		} catch (IOException e)
		{
			sLogger.error(ExceptionUtils.getStackTrace(e));
			logger.logError(e.getMessage(), 202);
		}
	}

	/**
	 * Uses a 1-based count of data rows. With a value of 3, rows 1, 4 and 7 are verified
	 * (zero-based 0, 3, 6). The first data row is always verified.
	 */
	private boolean shouldSkipRow(long rowsInCatalog)
	{
		long zeroBasedRowInCatalog = rowsInCatalog -1;
		return zeroBasedRowInCatalog % mOneInXLinesToVerify != 0;
	}

	/**
	 * Runs at each block boundary, including the first row, where previousRow is null. It closes
	 * the previous block and opens the new one.
	 */
	private void verifyNewChromosome(CatalogTabixEntry currentRow, CatalogTabixEntry previousRow, Set<Map.Entry<String, String>> biorIndexEntrySet, TreeMap<String, CatalogTabixEntry> lastRowWithThisBiorIndexValue, Set<String> chrAlreadySeen, TabixReader tabixReader, String line) throws IOException, CatalogFormatException
	{
		// Check if we saw this chromosome earlier in the file
		if (chrAlreadySeen.contains(currentRow.getChromosome()))
		{
			String msg = String.format("Already saw this chr '%s' in previous block of catalog. Line: %s", currentRow.getChromosome(), line);
			logger.logError(msg, 300);
		}

		// Check tabix for last line
		if (previousRow != null && !previousRow.isUnknownPosition())
		{
			verifyLastTabixLine(previousRow, tabixReader);
		}

		// Check tabix for first line
		if (!currentRow.isUnknownPosition())
		{
			verifyFirstTabixLine(currentRow, tabixReader);
		}

		// Check indexes for last line and first line
		verifyIndexes(currentRow, previousRow, biorIndexEntrySet, lastRowWithThisBiorIndexValue);

		// If chromosome not in expected chromosome list or it is not in order then report error
		verifyChromosomeInExpectedOrder(currentRow, previousRow, line);
	}

	private void verifyFirstTabixLine(CatalogTabixEntry row, TabixReader tabixReader) throws IOException, CatalogFormatException
	{
		verifyTabixLine(row, tabixReader, true, "first");
	}

	private void verifyLastTabixLine(CatalogTabixEntry row, TabixReader tabixReader) throws IOException, CatalogFormatException
	{
		verifyTabixLine(row, tabixReader, false, "last");
	}

	/**
	 * Returns silently when the tabix reader is missing, because its creation failure was already
	 * logged as error 200.
	 */
	private void verifyTabixLine(CatalogTabixEntry row, TabixReader tabixReader, boolean firstResult, String description) throws IOException, CatalogFormatException
	{
		if (row == null)
			return;
		if (tabixReader == null)
			return;
		boolean isRetrieved;
		try
		{
			isRetrieved = VerifyUtils.isTabixRetrievalSuccessful(tabixReader, row, firstResult);
		} catch (NumberFormatException e) // A stale index can point inside a row, which the reader then fails to parse
		{
			isRetrieved = false;
		}
		if (!isRetrieved)
		{
			String msg = String.format("Failed to retrieve %s tabix entry for chromosome %s from line '%s'", description, row.getChromosome(), row.getLine());
			logger.logError(msg, 203);
		}
	}

	/**
	 * Returns the text "null" for a missing row so that log messages can still be formatted.
	 */
	private String composeRowChromosome(CatalogTabixEntry row)
	{
		String rowChromosome = "null";
		if (row != null)
			rowChromosome = row.getChromosome();
		return rowChromosome;
	}

	/**
	 * Compares only min positions. Equal mins are allowed, and max positions are not checked.
	 */
	private void verifySameChromosome(CatalogTabixEntry currentRow, CatalogTabixEntry previousRow, String line)
	{
		// Check position increasing
		if (previousRow.getMinPosition() > currentRow.getMinPosition())
		{
			String msg = String.format("Previous position [%s] within chromosome is greater than current row position [%s]. Line: '%s'"
					, previousRow.getMinPosition(), currentRow.getMinPosition(), line);
			logger.logError(msg, 301);
		}

		/**
		 * Test for duplicate variant only. For Variant Calling Format where multiple samples contain the same variant
		 * this will create a row for each sample and the chromosome/min/max values will be the same. This situation
		 * will not be recognized by this method. However for non-VCF data, this could mean a bug in the loader and
		 * we issue a warning below.
		 */
		try
		{
			// Either constructor may throw CatalogFormatException, which is ignored below. This
			// also covers non-variant rows.
			CatalogEntryGoldenJson currentRowGolden = new CatalogEntryGoldenJson(VerifyUtils.getJsonObject(currentRow.getJsonString()));
			CatalogEntryGoldenJson previousRowGolden = new CatalogEntryGoldenJson(VerifyUtils.getJsonObject(previousRow.getJsonString()));
			if (currentRowGolden.isVariant() && currentRowGolden.equals(previousRowGolden))
			{
				String msg = String.format("Duplicate variant information at position %s:%d-%d", previousRowGolden.getChr(), previousRowGolden.getMinBP(), previousRowGolden.getMaxBP());
				logger.logWarning(msg);
			}
		} catch (CatalogFormatException e)
		{
			// Means either current row or previous row does not have a CatalogEntryGoldenJson
			// This happens often because JSON transformations often miss the golden json, so just continue
		}
	}

	/**
	 * Never called for the first row. Only called when the chromosome changes, so the two indexes
	 * can be equal only if a caller breaks that rule.
	 */
	private void verifyChromosomeInExpectedOrder(CatalogTabixEntry currentRow, CatalogTabixEntry previousRow, String line)
	{
		if (previousRow == null) // nothing to verify
			return;

		if (hasExpectedChrOrderList())
		{
			// A previous chromosome that is missing from the list gets index -1, which is never
			// greater than the current index, so no order warning is raised for it.
			int currentLnChrIdx = mExpectChrOrder.indexOf(currentRow.getChromosome());
			if (currentLnChrIdx < 0)
			{
				// UNKNOWN_CHR is noted as info but is still reported as error 302.
				if (currentRow.getChromosome().equals(UNKNOWN_CHR))
					logger.logInfo(String.format("Saw %s chromosome", UNKNOWN_CHR));

				String msg = String.format("Chromosome '%s' is not in expected chromosome list."
						, currentRow.getChromosome());
				logger.logError(msg, 302);
				return; // force a return since nothing else to do here.
			}
			int previousLnChrIdx = mExpectChrOrder.indexOf(previousRow.getChromosome());
			if (previousLnChrIdx > currentLnChrIdx)
			{
				String msg = String.format("Catalog entry for chromosome '%s' not in expected chromosome order. "
								+ "Previous chromosome catalog entries were for '%s', but the current catalog entry is for '%s'. "
								+ "Full Catalog Entry is: '%s'", currentRow.getChromosome(), mExpectChrOrder.get(previousLnChrIdx)
						, mExpectChrOrder.get(currentLnChrIdx), line);
				// Out-of-order chromosomes only raise a warning. Repeated blocks are reported as
				// error 300 elsewhere.
				logger.logWarning(msg); // Something to note, but not that bad
			} else if (currentLnChrIdx == previousLnChrIdx)
			{ // just a check for if my code is wrong
				String msg = String.format("Unexpected code-path reached: Previous chr index in list '%s' equal to current chr index in list '%s'. Should NOT find this condition. Line: '%s'", previousLnChrIdx, currentLnChrIdx, line);
				throw new RuntimeException(msg);
			}
		}
	}

	public boolean areErrorsLogged()
	{
		return logger.hasErrors();
	}

	/**
	 * @return May be null
	 */
	private Map<String, String> getBiorIndexMap()
	{
		return mIndexNamePathMap;
	}

	private void setBiorIndexMap(Map<String, String> indexNamePathMap)
	{
		mIndexNamePathMap = indexNamePathMap;
	}

	public String getCatalogFileName()
	{
		return mCatalogFilePath;
	}

	private void setCatalogFileName(String catalogFileName)
	{
		this.mCatalogFilePath = catalogFileName;
	}

	private void setExpectedChrOrderList(List<String> expectedChrOrder)
	{
		this.mExpectChrOrder = expectedChrOrder;
	}

	private boolean hasExpectedChrOrderList()
	{
		// An empty list is treated the same as no list.
		return mExpectChrOrder != null && mExpectChrOrder.size() > 0;
	}

	public MessageLogger getLogger()
	{
		return logger;
	}

	/**
	 * currentRow is null for the end-of-file call. Each index is checked separately, and an
	 * exception is logged as 204 or 205, so one failing index does not stop the others.
	 */
	private void verifyIndexes(CatalogTabixEntry currentRow, CatalogTabixEntry previousRow, Set<Map.Entry<String, String>> biorIndexEntrySet, TreeMap<String, CatalogTabixEntry> lastRowWithThisBiorIndex)
	{
		for (Map.Entry<String, String> entry : biorIndexEntrySet)
		{
			String biorIndexName = entry.getKey();
			String biorIndexFileName = entry.getValue();

			// Verify previous row
			try
			{
				verifyIndex(previousRow, biorIndexName, biorIndexFileName, lastRowWithThisBiorIndex, "last");
			} catch (Exception e)
			{
				String msg = String.format("Problem trying to check BIOR index: '%s' for last row of chromosome '%s'", biorIndexName, composeRowChromosome(previousRow));
				logger.logError(msg, 204);
			}

			// Verify current row
			try
			{
				verifyIndex(currentRow, biorIndexName, biorIndexFileName, lastRowWithThisBiorIndex, "first");
			} catch (Exception e)
			{
				String msg = String.format("Problem trying to check BIOR index: '%s' for first row of chromosome '%s'", biorIndexName, composeRowChromosome(currentRow));
				logger.logError(msg, 205);
			}
		}
	}

	private void verifyIndex(CatalogTabixEntry row, String biorIndexName, String biorIndexFileName, TreeMap<String, CatalogTabixEntry> lastRowWithThisBiorIndex, String description) throws SQLException, IOException
	{
		if (row == null)
			return;

		CatalogTabixEntry catEntryToUse;
		// If the row lacks the key, the latest row containing it is checked instead. That row may
		// be the current row, because the map is updated before the boundary checks.
		if (row.getJsonString().contains(composeJsonIndexStr(biorIndexName)))
		{
			catEntryToUse = row;
		} else
		{
			catEntryToUse = lastRowWithThisBiorIndex.get(biorIndexName);
		}

		if (catEntryToUse == null)
			return; // nothing to check

		if (!isBiorIndexRetrievalSuccessful(new File(getCatalogFileName()), new File(biorIndexFileName), biorIndexName, catEntryToUse.getJsonString()))
		{
			String msg = String.format("Failed to retrieve BIOR Index entry for %s line of chromosome %s for key '%s'. Line: '%s'",
					description, row.getChromosome(), biorIndexName, row.getLine());

			logger.logError(msg, 206);
		}
	}

	private String composeJsonIndexStr(String biorIndexName)
	{
		// For example, "gene" becomes "gene":, followed directly by the colon, so JSON with
		// whitespace before the colon will not match.
		return new StringBuilder().append(DBL_QUOTE).append(biorIndexName).append(DBL_QUOTE).append(":").toString();
	}

	/**
	 * @param catalogFile Catalog file that contains the index
	 * @param biorIndexFile The index of interest into the catalog file
	 * @param indexedColumnName e.g. 'NCIEVS_maplock_exclu'
	 * @param json The complete json
	 * @return true if first/last was successful
	 */
	private boolean isBiorIndexRetrievalSuccessful(File catalogFile, File biorIndexFile, String indexedColumnName, String json) throws SQLException, IOException
	{
		// parse json into JsonObject then get its value w/ type associated with it
		JsonObject catalogRowJsonObj;
		try
		{
			catalogRowJsonObj = mJsonParser.parse(json).getAsJsonObject();
		} catch (Exception e)
		{
			String msg = String.format("Couldn't parse json '%s'. Msg: '%s'", json, e.getMessage());
			logger.logError(msg, 400);
			// Malformed JSON is reported as error 400 and counts as a failed lookup.
			return false;
		}

		String valueForIndexedKey = getValueForIndexedKey(catalogRowJsonObj, indexedColumnName);
		if (valueForIndexedKey == null) // If value was json null, then value is null
			return true;
		else if (valueForIndexedKey.equals("."))
			return true;

		List<String> matches = findMatches(catalogFile, biorIndexFile, json, valueForIndexedKey);
		if (matches.size() == 1)
		{
			return true;
		}
		else if (matches.size() == 0)
		{
			return false;
		}
		else
		{
			String msg = String.format("BIOR index lookup on key '%s' with value '%s' found more than 1 row (%d) with matching json",
					indexedColumnName, valueForIndexedKey, matches.size());
			logger.logWarning(msg);
			return true;
		}
	}

	private List<String> findMatches(File catalogFile, File biorIndexFile, String json, String valueForIndexedKey) throws SQLException, IOException
	{
		//create pipeline, equivalent of:
		//"cat lookup.index | bior_lookup -c catalog.tsv.gz -i out.index -keys ./test/input/keys -headers ./test/input/headers
		String catalog = catalogFile.getPath();
		String index = biorIndexFile.getPath();
		Metadata md = new Metadata(catalog, "bior_lookup");

		// The history pipes wrap LookupPipe, so each result line is the key in column one followed
		// by the matched JSON.
		Pipeline  p  = new Pipeline(new Pipe[] { new HistoryInPipe(md), new LookupPipe(catalog, index), new HistoryOutPipe() });
		p.setStarts(Collections.singletonList(valueForIndexedKey));

		//read results, there should be only be one as we found match on a unique key
		List<String> matches = new ArrayList<String>();
		while (p.hasNext())
		{
			String result = (String)p.next();
			//ignore the header and footer which will be returned in result
			String[] elems = result.split("\t");
			// Skips the header lines and any line that is not exactly key and JSON.
			if (result.startsWith("#") || elems.length != 2)
			{
				continue;
			}
			String resultIndexedValue = elems[0];
			String resultJson = elems[1];
			// Requires the whole JSON text to be identical, so only the row itself counts as a
			// match and not other rows that share the key.
			if (valueForIndexedKey.equals(resultIndexedValue) && json.equals(resultJson))
			{
				matches.add(result);
			}
		}

		return matches;
	}

	/**
	 * @param jsonObj JSON object of the catalog row
	 * @param keyOfValueToRetrieve The name of the json element key we are currently participating in
	 * @return May return null if the value of this element is json null literal or is a array
	 *         since we do not verify values in either of these situations.
	 */
	private String getValueForIndexedKey(JsonObject jsonObj, String keyOfValueToRetrieve)
	{
		// Searches only top-level keys.
		for (Map.Entry<String, JsonElement> thisEntry : jsonObj.entrySet())
		{
			String jsonKey = thisEntry.getKey();
			if(jsonKey.equals(keyOfValueToRetrieve))
			{
				JsonElement jsonElem = thisEntry.getValue();
				if (jsonElem.isJsonNull())
				{
					return null;
				}
				else if (jsonElem.isJsonArray())
				{
					if (!arrayKeysReported.contains(keyOfValueToRetrieve))
					{
						String msg = String.format("Currently we are not verifying indexes on arrays (key '%s')", keyOfValueToRetrieve);
						logger.logWarning(msg);
						arrayKeysReported.add(keyOfValueToRetrieve);
					}
					return null;
				}
				else if (jsonElem.isJsonPrimitive())
				{
					JsonPrimitive primitive = jsonElem.getAsJsonPrimitive();
					if (primitive.isString())
					{
						// String values are returned unquoted so they equal the key fed to the
						// lookup.
						return primitive.getAsString();
					}
					else
					{
						// Numbers and booleans come back as their JSON text, for example 12 gives
						// "12".
						return primitive.toString();
					}
				}
				else // An object
				{
					// An object is returned as its JSON text.
					return jsonElem.toString();
				}
			}
		}

		return null; // Not found in entire json object e.g. the index value does not exist at this row
	}
}
