package edu.fenmeno.bior.catalogvalidator;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tinkerpop.pipes.Pipe;
import com.tinkerpop.pipes.util.Pipeline;

import edu.fenmeno.pipes.JSON.lookup.LookupPipe;
import edu.fenmeno.pipes.JSON.tabix.TabixReader;
import edu.fenmeno.pipes.history.HistoryInPipe;
import edu.fenmeno.pipes.history.HistoryOutPipe;
import edu.fenmeno.pipes.util.metadata.Metadata;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.lf5.LogLevel;

/**
 * This class is intended to be run as its own thread.
 * Purpose of it is to run the 'whole-file' catalog order checking.
 */
public class WholeCatalogValidationThread extends Thread implements Runnable
{
	private String mCatFileNm                    = null;
	private List<String> mExpectChrOrder         = null;
	/**
	 * Maps each indexed JSON key to its BIOR index file path. Null means no index checks.
	 */
	private TreeMap<String,String> mBIORIndexMap_ColNameToFilePath     = null;
	/**
	 * run() does no checking unless this is true.
	 */
	private boolean mIsPositionalCatalog         = false; //if not set, assume false
	
    private UniqOrderedMessageLogger uniqLogger  = new UniqOrderedMessageLogger();
    private BufferedWriter mlogfileWriter        = null;

    public String NL                       = "\n";
    /**
     * Used to build the `"key":` pattern searched for in a row's raw JSON.
     */
    public final String DBL_QUOTE = "\"";
    
    /**
     * Selects which end of a Tabix result set must equal the catalog row.
     */
    public enum TABIX_QUERY_ORDER { FIRST_ELEM_IN_RESULT, LAST_ELEM_IN_RESULT };
    
	public WholeCatalogValidationThread()
	{
		
	}
	
	
	/**
	 * The workhorse.  Overridden <code>Runnable</code>'s <code>run()</code> method to do 
	 * the whole-catalog order checking in its own thread.
	 */
	@Override
	public void run()
	{
		//Single pass over the catalog, ensuring:
		//  1 -> all catalog entries within organism chromosome order
		//  2 -> within each chr block, ordering is by min-position
		//  3 -> BIOR index look-ups return the rows at the chromosome block boundaries
		
		if((mExpectChrOrder == null) || (mExpectChrOrder.size() <= 0))
		{
			// The early exits log only to uniqLogger; the log file is not written, because
			// writeOrderedMessages is reached only at the end of a full pass.
			uniqLogger.logMessage("The catalog is positional but no chromosome order file was configured. " +
					"Cannot run whole-file, order-checking thread to verify catalog order. " +
					"Exiting order-checking without doing the catalog order checking.",
                    LogLevel.WARNING);
			return; 
		}
		else if(! isPositionalCatalog())
		{
			uniqLogger.logMessage("The whole-file, order-checking thread was not started with the " +
					"'isPositional' flag set to true. " +
					"Exiting order-checking without doing the catalog order checking.",
                    LogLevel.WARNING);
			return;
		}

		uniqLogger.logMessage("Whole-catalog order checking: Starting catalog order & indexing checks. Date: " 
				+ new SimpleDateFormat("MM.dd.yyyy 'at' HH:mm:ss z").format(Calendar.getInstance().getTime()),
                LogLevel.INFO);
		
		
		//Prime the BIOR Indexes set for checking:
		Set<Map.Entry<String, String>> biorIndexEntrySet = new TreeSet<Map.Entry<String,String>>(); //set default -> empty
		// Every index key starts with a null row, meaning the key has not yet appeared in the
		// catalog.
		TreeMap<String,CatalogTabixEntry> lastRowWithThisBiorIndexValue = new TreeMap<String,CatalogTabixEntry>();
		if(getBiorIndexMap() != null)
		{
			// When no index map is set, the entry set stays empty and the boundary index checks do
			// nothing.
			biorIndexEntrySet = getBiorIndexMap().entrySet();
			
			//prime values
			for(String key : getBiorIndexMap().keySet())
			{
				lastRowWithThisBiorIndexValue.put(key, null);
			}
		}

		List<String> catalogChrList_Seen = new ArrayList<String>();

		// Open tabix reader and catalog input file stream
		BufferedReader catalogRdr = null;
		TabixReader tabixReader = null;

		CatalogTabixEntry previousRowTabixEntry = null;
		
		try {
			catalogRdr = FileUtils.getBufferedReader(mCatFileNm); //readers work for text files
			String l = null;
			
			try {
				tabixReader = new TabixReader(mCatFileNm);
			}
			catch(IOException io) 
			{
				throw new IOException("Exception instantiating a Tabix reader for catalog: " + mCatFileNm + " Exception: " + io.getMessage());
			}
			
			int lineReadCount = 0;
			int linePocessedCount = 0;
			
			while((l = catalogRdr.readLine()) != null) 
			{
				lineReadCount++;
				
				if(lineReadCount % 1000000 == 0)
				{
				}

				// Read in and parse current row of catalog
				CatalogTabixEntry currentRowTabixEntry = VerifyCatalogUtils.readCatalogRow(l, uniqLogger);
				
				if(currentRowTabixEntry == null)
				{
					uniqLogger.logMessage("Whole-catalog order checking: Could not read in catalog row as valid Tabix Entry: line: " + l,
                            LogLevel.ERROR);
					
					// previousRowTabixEntry is left unchanged, so the next parseable row is
					// compared against the last good row rather than against the unreadable line.
					continue; //could not parse this line
				}
				
				// The first parsed row only seeds the comparison. Because the loop continues here,
				// that row is never recorded in lastRowWithThisBiorIndexValue and is not counted
				// in linePocessedCount.
				if(previousRowTabixEntry == null)
				{
					catalogChrList_Seen.add(currentRowTabixEntry.getChromosome());
				
					previousRowTabixEntry = currentRowTabixEntry;
					continue;
				}

				//If here, then have valid previous and current catalog entries to compare and check

				//Update row seen for each key searched for, so can know if have seen anything for it yet
				for(String biorIndexKey : lastRowWithThisBiorIndexValue.keySet())
				{
					// The key is matched as the text `"key":` anywhere in the raw JSON string, so
					// a nested object holding a key of the same name also counts as a hit. This
					// map is updated before the boundary checks below, so a boundary check can
					// fall back to the current row.
					if(currentRowTabixEntry.getJsonString().contains(DBL_QUOTE + biorIndexKey + DBL_QUOTE + ":"))
					{
						lastRowWithThisBiorIndexValue.put(biorIndexKey, currentRowTabixEntry);
					}
				}
				
				
				//If is positional, do all these checks - if not positional, order is less important and reduces processing time (plus tabix may not support query of file that is not sorted)
				if(isPositionalCatalog() && (currentRowTabixEntry.isPositional())) 
				{
					//Are we at a new chromosome? If so, update what we have seen thus far and check chr ordering, then do 
					//the tabix look-up checks for beginning and ending chromosome block limits   ...else just verify within-chr position ordering
					if(previousRowTabixEntry.getChromosome().equals(currentRowTabixEntry.getChromosome()))
					{
						//same chromosome - verify starting position for this entry is >= previous entry starting position
						
						if(previousRowTabixEntry.getMinPosition() > currentRowTabixEntry.getMinPosition())
						{
							uniqLogger.logMessage("Whole-catalog order checking: Previous position [" + previousRowTabixEntry.getMinPosition() +
									"] within chromosome is greater than current row position [" + currentRowTabixEntry.getMinPosition() + "]. " +
											"tabix catalog line: " + l, 
                                    LogLevel.ERROR);
						}

						//while we are at it, check for duplicate variant rows (sanity check) - means that there are two rows 
						//that are exactly the same in the catalog for all Golden JSON variant entries

						CatalogEntryGoldenJson currentRowGolden     = VerifyCatalogUtils.getGoldenJsonVariant(VerifyCatalogUtils.getJsonObject(currentRowTabixEntry.getJsonString()));
						CatalogEntryGoldenJson previousRowGolden    = VerifyCatalogUtils.getGoldenJsonVariant(VerifyCatalogUtils.getJsonObject(previousRowTabixEntry.getJsonString()));
						
						// Only adjacent rows are compared, so identical rows separated by another
						// row are not reported.
						if(currentRowGolden.equals(previousRowGolden))
						{
							uniqLogger.logMessage("Whole-catalog order checking: Previous variant [ _landmark:" + previousRowGolden.getChr() + 
									" _minBP:" + currentRowGolden.getMinBP() + 
									"] and current variant [ _landmark:" + currentRowGolden.getChr() + 
									" _minBP:" + currentRowGolden.getMinBP() + 
									"] catalog rows are equal, and should not be.",
                                    LogLevel.ERROR);
						}
					}
					else //not same chromosome
					{
						//first - verify we have not seen this chromosome, yet
						
						if(catalogChrList_Seen.contains(currentRowTabixEntry.getChromosome()))
						{
							uniqLogger.logMessage("Whole-catalog order checking: Already saw this chr [" + currentRowTabixEntry.getChromosome() + 
									"] in previous block of catalog. Line: " + l,
                                    LogLevel.ERROR);
						}
						else
						{
							catalogChrList_Seen.add(currentRowTabixEntry.getChromosome());
						}
						
						//verify that this new chromosome block is in correct order for displayChrOrder
						//chromosome name was archived in previous iteration of loop
						
						int currentLnChrIdx = mExpectChrOrder.indexOf(currentRowTabixEntry.getChromosome());
						int previousLnChrIdx = mExpectChrOrder.indexOf(previousRowTabixEntry.getChromosome());
						
						if(previousLnChrIdx > currentLnChrIdx)
						{
							uniqLogger.logMessage("Whole-catalog order checking: Current catalog entry for chromosome [" + currentRowTabixEntry.getChromosome() + "]" +
									" not in expected chromosome order. " + 
									"Previous chromosome catalog entries were for chromosome [" + previousRowTabixEntry.getChromosome() + "], " + 
									"but the current catalog entry is for chromosome [" + currentRowTabixEntry.getChromosome() + "]. " +
									"Full Catalog Entry is: " + l,
                                    LogLevel.ERROR);
						}
						else if(previousLnChrIdx >= currentLnChrIdx) //condition for wrong order handled above
						{
							// Distinct chromosome names always have distinct indexOf results
							// unless both are absent from the expected list (both -1), so this
							// branch is reached only for two unlisted chromosomes in a row. It is
							// logged as an error and the pass goes on.
							if(currentLnChrIdx == previousLnChrIdx)
							{
								//Maybe not a show-stopper error, but big problem since program never saw this chr before.
								
								uniqLogger.logMessage("Whole-catalog order checking: ERROR: Unexpected code-path reached: Previous chr index in list [" + 
										previousLnChrIdx + "] equal to current chr index in list [" + currentLnChrIdx + "]. " +
												"Should NOT find this condition. Line: " + l,
										LogLevel.ERROR);
							}
						}
						
						//When we detect a change in chromosome, query and verify each for start and end MIN position 
						boolean matchLastEntry_PrevChr = VerifyCatalogUtils.isTabixRetrievalSuccessful(tabixReader, previousRowTabixEntry, TABIX_QUERY_ORDER.LAST_ELEM_IN_RESULT);
						
						// At a chromosome change, the last row of the old block must come back as
						// the last Tabix result for its position, and the first row of the new
						// block as the first result.
						if(! matchLastEntry_PrevChr)
						{
							uniqLogger.logMessage("Whole-catalog order checking: Failed to retrieve Tabix entry for last line of previous chromosome. Line: " + 
									previousRowTabixEntry.getCatalogTabixLine(),
                                    LogLevel.ERROR);
						}
						
						boolean matchFirstEntry_NextChr = VerifyCatalogUtils.isTabixRetrievalSuccessful(tabixReader, currentRowTabixEntry, TABIX_QUERY_ORDER.FIRST_ELEM_IN_RESULT);
						
						if(! matchFirstEntry_NextChr)
						{
							uniqLogger.logMessage("Whole-catalog order checking: Failed to retrieve Tabix entry for first line of new/next chromosome. Line: " + 
									currentRowTabixEntry.getCatalogTabixLine(),
                                    LogLevel.ERROR);
						}
						
						//While also at end of chromosome,  check indexes:
						for(Map.Entry<String, String> entry : biorIndexEntrySet)
						{
							//Check last entry of previous chromosome and first entry of new chromosome.
							//Just checking beginning and end entries, which check for start and ends of chromosome blocks.

							checkBiorIndexes(entry.getKey(), entry.getValue(), previousRowTabixEntry, currentRowTabixEntry, lastRowWithThisBiorIndexValue);
						}

						
					}
					// Counts rows compared against a previous row. With the extra count for the
					// final row at 301, a file of 3 positional rows gives 2 + 1 = 3 processed,
					// matching the 3 read.
					linePocessedCount++;
				}

				// Non-positional rows still become the previous row, so the next positional row is
				// compared against them.
				previousRowTabixEntry = currentRowTabixEntry; //denote next "previous"
			}
			
			// Block-end checks run only on a chromosome change, so the last block's closing row is
			// checked here. previousRowTabixEntry is null when no line parsed, and the check is
			// skipped if the final row is not positional.
			if((previousRowTabixEntry != null) && (previousRowTabixEntry.isPositional()))
			{
				//verify min and max for last chr
				//As we process, only checked the first entry in each new chromosome block but now need to check last in 
				//block for this (last) chromosome in file. Do Tabix lookup for it now

				boolean match_PrevChr = VerifyCatalogUtils.isTabixRetrievalSuccessful(tabixReader, previousRowTabixEntry, TABIX_QUERY_ORDER.LAST_ELEM_IN_RESULT);
				
				if(! match_PrevChr)
				{
					uniqLogger.logMessage("Whole-catalog order checking: Failed to retrieve Tabix entry for last line of file. Line: " + 
							previousRowTabixEntry.getCatalogTabixLine(),
                            LogLevel.ERROR);
				}

				for(Map.Entry<String, String> entry : biorIndexEntrySet)
				{
					//Check last entry of the file (end of the last chromosome block).

					checkBiorIndexes(entry.getKey(), entry.getValue(), previousRowTabixEntry, null, lastRowWithThisBiorIndexValue);
				}

				linePocessedCount++;
				
			}
			
			uniqLogger.logMessage("Whole-catalog order checking: Completed catalog order & indexing checks. Date: " 
					+ new SimpleDateFormat("MM.dd.yyyy 'at' HH:mm:ss z").format(Calendar.getInstance().getTime()),
                    LogLevel.INFO);
			
			//output the order we saw the chromosomes, as part of ending checks
			uniqLogger.logMessage("Whole-catalog order checking: Order in which chromosomes seen within the catalog: " + catalogChrList_Seen,
                    LogLevel.INFO);
			
			uniqLogger.logMessage("Whole-catalog order checking: Number of lines read within the catalog: " + lineReadCount,
                    LogLevel.INFO);
			
			uniqLogger.logMessage("Whole-catalog order checking: Number of lines processed within the catalog: " + linePocessedCount,
                    LogLevel.INFO);

			// If no writer was set, the log goes to wholeCatalogOrderChecking_log.txt in the
			// working directory.
			if(mlogfileWriter == null)
			{
				mlogfileWriter = new BufferedWriter(new FileWriter(
						new File((new File(".")).getAbsolutePath(), 
								 "wholeCatalogOrderChecking_log.txt")));
			}
			getLogger().writeOrderedMessages(mlogfileWriter);
		}
		catch(Exception e) 
		{
			//not handling IOException differently from other exceptions
			e.printStackTrace();
			// Any exception stops the pass here without writing the ordered log, but counts as an
			// error for areErrorsLogged.
			System.err.println("Exception WholeCatalogValidationThread.run(): exception: " + e.getMessage());
			uniqLogger.logMessage("Exception WholeCatalogValidationThread.run(): exception: " + e.getMessage(), LogLevel.ERROR);
		}

	}// end run() override of Runnable
	

	
	/**
	 * Final summary to check the output log file for errors found during the validation checking
	 * @return True if at least one error was logged during validation checking, false if there were none logged.
	 */
	public boolean areErrorsLogged()
	{
		return uniqLogger.areErrorsLogged();
	}
	


	/**
	 * Checks that the BIOR index look-up returns the catalog rows at a chromosome block boundary.
	 * @param biorIndexName The indexed JSON key.
	 * @param biorIndexFileName The BIOR index file for that key.
	 * @param previousRowTabixEntry Last row of the previous chromosome block.
	 * @param currentRowTabixEntry First row of the new chromosome block, or null at end of file.
	 * @param lastRowWithThisBiorIndex Last row seen so far that contains each indexed key.
	 */
	private void checkBiorIndexes(String biorIndexName, String biorIndexFileName, 
			CatalogTabixEntry previousRowTabixEntry, CatalogTabixEntry currentRowTabixEntry, 
			TreeMap<String, CatalogTabixEntry> lastRowWithThisBiorIndex)
	{
		//Do a BIOR look-up on the index
		
		try
		{
			//Check previous row - this row should have the BIOR index key/column
			String keystr = DBL_QUOTE + biorIndexName + DBL_QUOTE + ":";
			CatalogTabixEntry catEntryToUse = null;
			
			// When the boundary row lacks the key, the last row seen with it is used instead. If
			// no row with the key has been seen yet, null is passed on; the lookup then throws,
			// and the catch below logs it as an error for this key only.
			if(previousRowTabixEntry.getJsonString().contains(keystr))
			{
				catEntryToUse = previousRowTabixEntry;
			}
			else
			{
				//not in this entry - has the key appeared in file yet?
				CatalogTabixEntry recordWithKeyLastSeen = lastRowWithThisBiorIndex.get(biorIndexName);
				if(recordWithKeyLastSeen != null)
				{
					catEntryToUse = recordWithKeyLastSeen;
				}
			}
			
			boolean matched_lastIDOnPrevChr = isBiorIndexRetrievalSuccessful(new File(getCatalogFileName()), 
					new File(biorIndexFileName),
					biorIndexName, catEntryToUse); 
			
			if(! matched_lastIDOnPrevChr)
			{
				uniqLogger.logMessage("Whole-catalog order checking: Failed to retrieve BIOR Index entry for last line of previous chromosome for key " + 
						biorIndexName + ". Line: " + previousRowTabixEntry.getCatalogTabixLine(),
                        LogLevel.ERROR);
			}
			
			// A null current row marks the end-of-file call, where only the closing row of the
			// last chromosome block is checked.
			if(currentRowTabixEntry == null) return; //last line of file had been reached
			
			//Check current row - this row should have the BIOR index key/column
			catEntryToUse = null;
			if(currentRowTabixEntry.getJsonString().contains(keystr))
			{
				catEntryToUse = currentRowTabixEntry;
			}
			else
			{
				//not in this entry - has the key appeared in file yet?
				CatalogTabixEntry recordWithKeyLastSeen = lastRowWithThisBiorIndex.get(biorIndexName);
				if(recordWithKeyLastSeen != null)
				{
					catEntryToUse = recordWithKeyLastSeen;
				}
			}
			

			boolean matched_firstIDOnThisChr = isBiorIndexRetrievalSuccessful(new File(getCatalogFileName()), 
					new File(biorIndexFileName),
					biorIndexName, catEntryToUse); 
			
			if(! matched_firstIDOnThisChr)
			{
				uniqLogger.logMessage("Whole-catalog order checking: Failed to retrieve BIOR Index entry for first line of new/next chromosome for key " + 
						biorIndexName + ". Line: " + currentRowTabixEntry.getCatalogTabixLine(),
                        LogLevel.ERROR);
			}

		}
		catch(Exception e)
		{
			// This is logged and not rethrown, so the remaining index keys and boundaries are
			// still checked.
			uniqLogger.logMessage("Whole-catalog order checking: Exception raised while trying to check BIOR index: " + biorIndexName + 
					" and chromosomes: " + previousRowTabixEntry.getChromosome() + " and " + 
					(currentRowTabixEntry == null ? null : currentRowTabixEntry.getChromosome()),
                    LogLevel.ERROR);
			//Do not throw - let next check run if can do so and just leave an error in the output.
		}
	}


	/**
	 * Does a BIOR index look-up on the catalog for the sourceTabix row's value of the indexed
	 * JSON key, to see if the provided catalog's row is among the results returned.
	 * False is returned if the sourceTabix row has no value for the index's JSON key, or if the
	 * sourceTabix row is not among the rows returned by the BIOR index look-up - this indicates
	 * a problem with the catalog: either it does not contain each index key contiguously &
	 * therefore there will be "gaps" in the index search, or there is an index file out of
	 * date/mis-formed and does not include this sourceTabix's row. 
	 * A further note: if the catalog file contains more than one row returned for the
	 * given index key and value, then the check is done by comparing each individual row returned by the 
	 * index search to the sourceTabix row. 
	 * @param catalogFile The catalog file to use.
	 * @param biorIndexFile The BIOR index file to search.
	 * @param indexedColumnName The name of the JSON key (i.e. the indexed column name) we are testing.
	 * @param sourceTabix A {@link CatalogTabixEntry} object wrapping the catalog Tabix row - the object serves as a row in the catalog file.
	 * @return True if the BIOR index returns the catalog row for the given index key and value look-up, otherwise false. 
	 * @throws Exception
	 */
	private boolean isBiorIndexRetrievalSuccessful(File catalogFile, File biorIndexFile, 
			String indexedColumnName, 
			CatalogTabixEntry sourceTabix) throws Exception
	{
		//try as gson obj	
		JsonParser jp = new JsonParser(); //from gson
        JsonElement catalogRowJsonElem = jp.parse(sourceTabix.getJsonString()); //convert the input string to a json element
        // Gson throws if the row's JSON is not an object, and the exception reaches the catch in
        // checkBiorIndexes.
        JsonObject catalogRowJsonObj = catalogRowJsonElem.getAsJsonObject(); //may be an array, may be an object. 
        catalogRowJsonElem = catalogRowJsonObj.get(indexedColumnName);
        
        //1. If the row has no value for the indexed column name, return false
        //2. Otherwise...
        //   -get the indexed column value
        //   -do BIOR lookup look-up on the index using this value
        //   -collect all printed outputs of this index look-up to a list (may be empty).
        //   -return true if source Tabix row equals the output row returned, else return false.
        //   -if output list is empty, return false
        
        Object valueForIndexedKey = VerifyCatalogUtils.getJsonValueForJsonKey(catalogRowJsonObj, indexedColumnName, null);
        
        // The row has no value for the indexed key, so a look-up cannot be done. This counts as a
        // failed retrieval.
        if(valueForIndexedKey == null)
        {
        	//Indexed column was not found in this row of the catalog
        	uniqLogger.logMessage("Whole-catalog order checking: WARNING: isBiorIndexRetrievalSuccessful(): value for indexed key [" + indexedColumnName +
        			"] is null for catalog json: " + sourceTabix.getJsonString(),
                    LogLevel.WARNING);
        	return false; //should have found the top-level indexed column name
        }

        String catalog = catalogFile.getCanonicalPath();
        String index = biorIndexFile.getCanonicalPath();
        
        Metadata md = new Metadata(catalog, "bior_lookup");
        // The look-up is run as a pipeline of history-in, BIOR lookup and history-out, started
        // with the single indexed value. Each output line is expected to be the value and the
        // matched JSON separated by a tab.
        Pipeline p = new Pipeline(new Pipe[] { new HistoryInPipe(md),
                                               new LookupPipe(catalog, index),
                                               new HistoryOutPipe() });
        
        p.setStarts(Arrays.asList(new String[] { valueForIndexedKey.toString() }));
        
        List<String> matches = new ArrayList<String>();
        int i = 0;
        while (p.hasNext()) {
            String out = (String) p.next();
            String[] elems  = out.split("\t");
            
            //expect two items: [0] = indexedColumnValue (same as specified in code) [1] = JSON
            if(out.startsWith("#") || (elems.length != 2))
            {
            	//skip comments or invalid row output
            }
            else
            {
                String out_indexedColumnValue = elems[0];

                if(valueForIndexedKey.toString().equals(out_indexedColumnValue))
                {
                	//check JSON object from output against the identified Tabix row 
                	//(should be of same JSON)
                	String out_jsonOutput = elems[1];
                	// This is exact string equality of the JSON text, so rows that differ only in
                	// whitespace or key order do not match.
                	if(sourceTabix.getJsonString().equals(out_jsonOutput))
                	{
                		matches.add(out);
                	}
                }
            }

            i++;
        }
     
        //evaluate the result
        if(matches.size() == 0) return false;
        
        uniqLogger.logMessage("Whole-catalog order checking: BIOR Lookup for chromosome [" + sourceTabix.getChromosome() 
        		+ "] and BIOR index name: [" + indexedColumnName + "] matches are: " + matches.toString(),
                LogLevel.INFO);

        // One match means the index returns this row for its key value.
        if(matches.size() == 1) return true; //catalog row was found for given key=value lookup
        
        // Several matching rows still count as success, for example two identical catalog rows,
        // but they are reported as a warning.
        if(matches.size() > 1)
        {
        	uniqLogger.logMessage("Whole-catalog order checking: WARNING: BIOR index lookup on key [" + indexedColumnName + 
        			"] value [" + valueForIndexedKey + "] produced more than one row of output. Results are: " + 
        			matches.toString(),
                    LogLevel.WARNING);
        	return true; //catalog was found for given key=value lookup
        }
        
        return false;
	}
	
	
	/**********************************************************
	 * Getters and Setters
	**********************************************************/


	protected TreeMap<String, String> getBiorIndexMap()
	{
		return mBIORIndexMap_ColNameToFilePath;
	}


	/**
	 * The setters are called before start(); run() reads these fields without synchronization.
	 */
	protected void setBiorIndexMap(TreeMap<String, String> biorIndexMap)
	{
		this.mBIORIndexMap_ColNameToFilePath = biorIndexMap;
	}

	
	protected String getCatalogFileName()
	{
		return mCatFileNm;
	}

	protected void setCatalogFileName(String catalogFileName)
	{
		this.mCatFileNm = catalogFileName;
	}


	protected void setExpectedChrOrderList(List<String> expectedChrOrder)
	{
		this.mExpectChrOrder = expectedChrOrder;
	}



	protected UniqOrderedMessageLogger getLogger()
	{
		return uniqLogger;
		
	}


	/**
	 * Optional; run() creates its own log file when this is left unset.
	 */
	protected void setLogWriter(BufferedWriter logfileWtr)
	{
		mlogfileWriter = logfileWtr;
	}



	protected boolean isPositionalCatalog()
	{
		return mIsPositionalCatalog;
	}


	protected void setPositionalCatalogIndicator(boolean isPositionalCatalog)
	{
		this.mIsPositionalCatalog = isPositionalCatalog;
	}
	
}
