package edu.fenmeno.bior.catalogvalidator;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import edu.fenmeno.pipes.JSON.tabix.TabixReader;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Thread class for Catalog Validation. Multiple instances of the class can be spawned to work
 * on parts of the catalog, or it can be used to process an entire catalog.
 */
public class RowLevelValidationThread extends Thread implements Runnable {
	
		/**
		 * This is the main method that calls other methods that run the
		 * validation steps over the entire catalog file or over a particular chromosome,
		 * depending on how the client set the attributes on this class.
		 */
		public void run() {
			// run() needs a validation type. An unchecked exception here ends the thread before
			// any rows are read.
			if (mValidationType == null) {
				throw new RuntimeException("ERROR: RowLevelValidationThread.mValidationType is not set. It must be set to run this validation.");
			}
			if (mValidationType != null && mValidationType == CatalogValidator.CAT_ATTR_VAL_TYPE.NONHUMAN_VARIANT_ATTRIBUTES) {
				throw new RuntimeException(CatalogValidator.CAT_ATTR_VAL_TYPE.NONHUMAN_VARIANT_ATTRIBUTES.name() +
						": catalog type is not implemented at this time.");
			}
			// If no utilities were injected, a default is created with an empty chromosome size
			// map.
			if (mCatalogUtil == null) {
				System.out.println("RowLevelValidationThread: No catalog utilities set by caller, initializing them now...");
				mCatalogUtil = new CatalogValidatorUtils(new TreeMap<String,Integer>());
			}
			
			// Any run mode other than SERIAL takes the parallel path. That path also needs the
			// chromosome name and size to be set.
			if (mRunMode.name().equals(RUN_MODE.SERIAL.name())) {
				runSerial();
			} else {
				runParallel();
			}
		}
		
		/**
		 * Walks one chromosome in tabix region queries of BATCH_SIZE bases each, validating every
		 * non-header row in each region.
		 */
		private void runParallel() {
			TabixReader tbxRdr = null;	
			try {	
				tbxRdr =  new TabixReader(mCatFileNm);
				TabixReader.Iterator chrItr = null;
				Integer BATCH_SIZE = 5000000;
				int curStop = 0;
				String firstPosCheckedInChr = null;
				String lastPosCheckedInChr = null;
				String curTabixRow = null;
				String prevTabixRow = null;
				int numTabixRowsProcessed = 0;
				
				// loop start position incremented by BATCH_SIZE through chromosome length, no overlaps or gaps between batches
				for(int curStart = 1; curStart <= mChrSize; curStart = curStop + 1) {
					// Each batch covers the bases from curStart through curStop, with no gaps or
					// overlaps. For example, with a chromosome size of 12,000,000 the batches are
					// 1-5,000,000, 5,000,001-10,000,000 and 10,000,001-12,000,000. If the
					// chromosome size was never set it stays at -1, so no batch runs and only the
					// closing summary is logged.
					curStop = (curStop + 1 + BATCH_SIZE.intValue()) < mChrSize ? curStop + BATCH_SIZE : mChrSize;

					chrItr = mCatalogUtil.getTabixIterator(tbxRdr, mChr, curStart, curStop);	
					// A null iterator skips only this region. The loop update still uses curStop,
					// so the next batch starts after the skipped one.
					if (chrItr == null) {
						mCatalogUtil.logMessage("RowLevelValidationThread.run(): WARNING: Couldn't get tabix iterator for region [" + mChr + ":" + curStart + "-" + curStop + "]" + NL );
						continue;
					}
					int rowsInBatch = 0;
					String firstPosCheckedInBatch = null;
					String lastPosCheckedInBatch = null;
					
					while ((curTabixRow = chrItr.next()) != null) {
						// Lines starting with "#" are headers. They are skipped and not counted.
						if (curTabixRow.startsWith("#")) {
							continue;
						}
						rowsInBatch++;
						// This check runs before the row is counted, so it also fires on the first
						// row with a count of 0. The count includes only rows that parsed and were
						// validated.
						if (numTabixRowsProcessed % 100000 == 0) {
							mCatalogUtil.logMessage("Completed validating [" + (numTabixRowsProcessed) + "] rows of catalog." + NL);
						}
						CatalogTabixEntry tabixRowEntry = mCatalogUtil.readCatalogRow(curTabixRow);			
						if (tabixRowEntry == null) {
							getCatalogUtil().logMessage("CatalogValidatorThread.runSerial(): Error occurred in runSerial(). Could not read in catalog row as valid Tabix Entry: line: " + curTabixRow + NL);
							continue;
						}
						// The first positions are taken from the first row that parses, not from
						// the first line read.
						if (firstPosCheckedInBatch == null) {
							firstPosCheckedInBatch = tabixRowEntry.getMinPosition().toString();
						}
						if (firstPosCheckedInChr == null) {
							firstPosCheckedInChr = tabixRowEntry.getMinPosition().toString();
						}
						validateCatalogRow(tabixRowEntry);
						numTabixRowsProcessed++;
						prevTabixRow = curTabixRow;
					}
					// Get the last position of the last row we processed
					if (lastPosCheckedInBatch == null && prevTabixRow != null) {
						String[] prevElems = prevTabixRow.split("\t");
						lastPosCheckedInBatch = prevElems[1];
					}

					mCatalogUtil.logMessage("Tabix batch result row count for region [" + mChr + ":" + curStart + "-" + curStop + "]: catalog rows in batch: " + rowsInBatch  + NL);
					mCatalogUtil.logMessage("Tabix batch result for region [" + mChr + ":" + curStart + "-" + curStop + "]: First position in batch: [" + firstPosCheckedInBatch + "]: Last position in batch: [" + lastPosCheckedInBatch + "]" + NL);
				}
				// Get the last position of the last row we processed
				if (lastPosCheckedInChr == null && prevTabixRow != null) {
					String[] prevElems = prevTabixRow.split("\t");
					lastPosCheckedInChr = prevElems[1];
				}

				mCatalogUtil.logMessage("Thread [" + this.getName() + "] ending. Num rows [" + numTabixRowsProcessed + "]. Chr [" + mChr + "] start [" + firstPosCheckedInChr + "] end [" + lastPosCheckedInChr  + "]" + NL);
				tbxRdr.close();
			} catch (Throwable t) {
				try {			
					// A failure while logging is swallowed so that the stack trace below is still
					// printed.
					mCatalogUtil.logMessage("CatalogValidatorThread.run(): Error occurred for chromosome [" + mChr + "]: " + t.getMessage() + NL);
				} catch (Exception e) {}
				t.printStackTrace();			
			}
			
		}
		
		/**
		 * Reads the whole catalog file line by line. Chromosome name, size and batching are
		 * ignored in this mode.
		 */
		private void runSerial() {
			BufferedReader catalogRdr = null;
			int rowsInCatalog = 0;
			try {
				catalogRdr = FileUtils.getBufferedReader(mCatFileNm);
				String curCatalogRow = null;
				while ((curCatalogRow = catalogRdr.readLine()) != null) {
					if (curCatalogRow.startsWith("#")) {
						continue;
					}
					rowsInCatalog++;
					// rowsInCatalog is incremented before the row is parsed, so rows that fail to
					// parse are also counted. The serial progress message goes to standard output
					// rather than the catalog log.
					if (rowsInCatalog % 100000 == 0) {
						System.out.println("Completed validating [" + (rowsInCatalog) + "] rows of catalog.");
					}
					CatalogTabixEntry tabixRowEntry = mCatalogUtil.readCatalogRow(curCatalogRow);			
					if (tabixRowEntry == null) {
						getCatalogUtil().logMessage("CatalogValidatorThread.runSerial(): Error occurred in runSerial(). Could not read in catalog row as valid Tabix Entry: line: " + curCatalogRow + NL);
						continue;
					}
					validateCatalogRow(tabixRowEntry);
				}
				catalogRdr.close();
				mCatalogUtil.logMessage("Thread [" + this.getName() + "] ending. Num rows in catalog [" + rowsInCatalog + "]." + NL);
			} catch (Throwable t) {
				try {			
					getCatalogUtil().logMessage("CatalogValidatorThread.run(): Error occurred in runSerial(): " + t.getMessage() + NL);
					t.printStackTrace();
				} catch (Exception e) {}
				t.printStackTrace();			
			}
			
		}
		
		/**
		 * Validates a single tabix row. The validation steps validate
		 * the info in the tabix elements, as well entries in the json
		 * blob of the row.
		 * 
		 * @param tabixCatEntry
		 * @throws Exception
		 */
		private void validateCatalogRow(CatalogTabixEntry tabixCatEntry) throws Exception {
			// If the JSON fails to parse, this object stays null and the later steps still run.
			// Any exception they throw is caught below, so one bad row never stops the batch or
			// the file.
			JsonObject catalogRowJsonObj = null;

			try {
				catalogRowJsonObj = mCatalogUtil.getJsonObject(tabixCatEntry.getJsonString());
			} catch (JsonSyntaxException jse) {
				mCatalogUtil.logMessage("Exception: RowLevelValidationThread.run(): Exception parsing json content. json value for tabix row =" + tabixCatEntry.getJsonString() + NL);
				jse.printStackTrace();
			} 

			try {
				// Check tabix line portion of catalog line
				this.validateCatalogRowTabix(tabixCatEntry, this.isPositionalCatalog());

				// Check json portion of catalog line
				GoldenJsonVariant goldenVariant = validateGoldenJson_PositionInfo(catalogRowJsonObj, this.isPositionalCatalog());
				// Variant checks run only for human variant catalogs. They build on the positions
				// found by the step above.
				if (mValidationType == CatalogValidator.CAT_ATTR_VAL_TYPE.HUMAN_VARIANT_ATTRIBUTES) {
					goldenVariant = validateGoldenJson_Variant(catalogRowJsonObj, goldenVariant);
				}
				
				// Now compare position values in the golden attribute section of the json with the
				// tabix element portion of the golden attribute info. These values should be the same
				this.compareTabixToGoldenElements(tabixCatEntry, goldenVariant, this.isPositionalCatalog());
				
				// Runs last. It checks the raw JSON text token by token, separately from the
				// parsed object.
				validateCatalogRowJson(tabixCatEntry.getJsonString(), catalogRowJsonObj);
			} catch (Exception e) {
				mCatalogUtil.logMessage("Exception: RowLevelValidationThread.run(): Exception in detailed catalog row checking. json value for tabix row =" + tabixCatEntry.getJsonString() + NL);
				e.printStackTrace();
			}
		}

		private void validateCatalogRowJson(String catalogRowJsonStr, JsonObject catalogRowJsonObj) throws Exception {
				// Need to make reader to read in the json string from the tabix row
				// and we are going to step through each token to check the json is
				// a valid format
				JsonReader jsonRdrFromTabix = new JsonReader(new InputStreamReader(new ByteArrayInputStream(catalogRowJsonStr.getBytes("UTF-8"))));
				boolean keysAndQuotingValid = mCatalogUtil.traverseJsonForInvalidJson(jsonRdrFromTabix);
				jsonRdrFromTabix.close();
				if (!keysAndQuotingValid) {
					mCatalogUtil.logMessage("ERROR: Catalog row json has invalid elements: " + catalogRowJsonStr);
				}
				
				/**
				 * If the json blob columns are in the tsv columns file, we check
				 * them all.
				 */
				List<String> columnsNotFoundInJson = mCatalogUtil.traverseJsonByColumn(catalogRowJsonObj, mCatalogColumnInfo);
				if (columnsNotFoundInJson.size() > 0) {
					// The list accumulates across rows and keeps duplicates, adding one entry each
					// time a column is missing from a row.
					mCatalogColsNotFoundInSomeJsonRows.addAll(columnsNotFoundInJson);
				}
				
				// Check if json keys exist in columns tsv file
				List<String> jsonKeysNotFoundInColInfo = mCatalogUtil.traverseJsonByJsonKey(catalogRowJsonObj, mCatalogColumnInfo);
				if (jsonKeysNotFoundInColInfo.size() > 0) {
					mJsonKeysNotFoundInColumnsTsv.addAll(jsonKeysNotFoundInColInfo);
				}
		}
		
		/**
		 * These methods do various types validation based on the type of attributes being validated
		 * and whether or not they are positional or not.
		 * 
		 * @param catalogTabixEntry
		 * @param catalogEntryIsPositional
		 * @throws Exception
		 */
		protected void validateCatalogRowTabix(CatalogTabixEntry catalogTabixEntry, boolean catalogEntryIsPositional) throws Exception {
			
			// A human variant entry or a positional non-variant entry has positions in the tabix elements. Need to verify they are in valid human range.
			if (mValidationType == CatalogValidator.CAT_ATTR_VAL_TYPE.HUMAN_VARIANT_ATTRIBUTES
					||
				(mValidationType == CatalogValidator.CAT_ATTR_VAL_TYPE.NONVARIANT_ATTRIBUTES && catalogEntryIsPositional)) {
				validateTabixHumanPositionsInChrRange(catalogTabixEntry);
			} else if (mValidationType == CatalogValidator.CAT_ATTR_VAL_TYPE.NONVARIANT_ATTRIBUTES) {
				// A non positional non-variant catalog may still have a chromosome in the tabix slot.
				// For now, we check if it is non-empty and write a warning message.
				validateTabixNonPositional(catalogTabixEntry);
			} 	
		}
		
		/**
		 * Validate the json golden attribute portion of the catalog, focusing on
		 * _minBP and _maxBP
		 * 
		 * @param catalogRowJson
		 * @param catalogIsPositional
		 * @return
		 */
		protected GoldenJsonVariant validateGoldenJson_PositionInfo(JsonObject catalogRowJson, boolean catalogIsPositional) {
			GoldenJsonVariant variant = new GoldenJsonVariant();
			try {
				String chr = mCatalogUtil.validateGoldenJsonLandmark(catalogRowJson, catalogIsPositional);
				if (chr != null) {
					variant.setChr(chr);
				}
				
				// -1 is never stored. When _minBP is absent or not a number, the variant's minimum
				// stays unset.
				int jsonGolden_Minbp = -1;
				JsonPrimitive minBPPrim = mCatalogUtil.getJsonPrimitive(catalogRowJson, "_minBP");
				// A missing _minBP is reported only for positional catalogs. A non-numeric value
				// is reported for every catalog.
				if (minBPPrim == null) {
					if (this.isPositionalCatalog()) {
						mCatalogUtil.logMessage("_minBP golden value is not in JSON String or is not a JsonPrimitive type, but is expected in positional catalog entry. row id: " + catalogRowJson.get("_id").getAsString() + NL);
					}
				} else if (!minBPPrim.isNumber()) {
					mCatalogUtil.logMessage("_minBP golden value is not in JSON Number. row id: " + catalogRowJson.get("_id").getAsString() + NL);
				} else {
					jsonGolden_Minbp = minBPPrim.getAsInt();
					variant.setMinBP(jsonGolden_Minbp);
				}
				
				int jsonGolden_Maxbp = -1;
				JsonPrimitive maxBPPrim = mCatalogUtil.getJsonPrimitive(catalogRowJson, "_maxBP");
				if (maxBPPrim == null) {
					if (this.isPositionalCatalog()) {
						mCatalogUtil.logMessage("_maxBP golden value is not in JSON String or is not a JsonPrimitive type. row id: " + catalogRowJson.get("_id").getAsString() + NL);
					}
				} else if (!maxBPPrim.isNumber()) {
					mCatalogUtil.logMessage("_maxBP golden value is not in JSON Number. row id: " + catalogRowJson.get("_id").getAsString() + NL);
				} else {
					jsonGolden_Maxbp = maxBPPrim.getAsInt();
					variant.setMaxBP(jsonGolden_Maxbp);
				}
			} catch (Exception e) {
				mCatalogUtil.logMessage("Unable to create variant object from golden attributes. row id: " + catalogRowJson.get("_id").getAsString() + NL);
			}
			return variant;
		}
		
		private GoldenJsonVariant validateGoldenJson_Variant(JsonObject catalogRowJson, GoldenJsonVariant inJsonVariant) {
			GoldenJsonVariant variant = null;
			if (inJsonVariant == null) {
				variant = new GoldenJsonVariant();
			} else {
				variant = inJsonVariant;
			}
			try {				
				// For a variant we have refAllele, _minBP, _maxBP, and altAlleles[]
				
				String refAllele = mCatalogUtil.validateGoldenJsonRefAllele(catalogRowJson);
				// The strand is read only when a non-empty ref allele is present.
				if (refAllele != null && !mCatalogUtil.isEmptyJsonValue(refAllele)) {
					variant.setRefAllele(refAllele);
					String strand = mCatalogUtil.validateGoldenJsonStrand(catalogRowJson);
					variant.setStrand(strand);
				} else {
					mCatalogUtil.logMessage("ERROR: RefAllele not set for variant: chr: " + variant.getChr() + " position: " + variant.getMinBP());
				}
				// The alt alleles are checked even when no ref allele was found, and the ref value
				// is passed through as is.
				variant.setAltAlleles(mCatalogUtil.validateGoldenJsonAltAllele(catalogRowJson, refAllele));
								
				// The golden positions are read again here and overwrite the values from the
				// position step. If either is missing or not numeric, the exception skips the
				// length check below and is logged in the catch.
				JsonPrimitive minBPPrim = mCatalogUtil.getJsonPrimitive(catalogRowJson, "_minBP");
				variant.setMinBP(minBPPrim.getAsInt());

				JsonPrimitive maxBPPrim = mCatalogUtil.getJsonPrimitive(catalogRowJson, "_maxBP");
				variant.setMaxBP(maxBPPrim.getAsInt());
				
				// Compare the reference allele length to the inclusive length of the golden calendar positions
				int jsonGoldenVariantLength = variant.getMaxBP() - variant.getMinBP() + 1;
				if (refAllele != null && refAllele.length() != jsonGoldenVariantLength) {
					mCatalogUtil.logMessage("ERROR: _refAllele length [" + refAllele.length() + "] is not equal Json position length [" + jsonGoldenVariantLength + "]. row id: " + catalogRowJson.get("_id").getAsString() + NL);
				} else if (refAllele == null) {
					mCatalogUtil.logMessage("ERROR: _refAllele null. not checking json golden position length [" + jsonGoldenVariantLength + "]. row id: " + catalogRowJson.get("_id").getAsString() + NL);
				}			
			} catch (Exception e) {
				mCatalogUtil.logMessage("Unable to create variant object from golden attributes. row id: " + catalogRowJson.get("_id").getAsString() + NL);
			}
			
			return variant;
		}
		
		/**
		 * This is for future use when catalogs that have no reference to human
		 * coordinates are created.
		 * 
		 * @param catalogRowJson
		 */
		private void validateNonVariantGoldenAttributes(JsonObject catalogRowJson) {	
			
		}
		
		/**
		 * Validates the tabix start and stop against the human chromosome size.
		 * 
		 * 
		 * @param tabixEntry
		 * @throws Exception
		 */
		private void validateTabixHumanPositionsInChrRange(CatalogTabixEntry tabixEntry) throws Exception {
			// Need to check that start and stop are within the chromosome size
			if (tabixEntry.getChromosome() != null && !tabixEntry.getChromosome().equals(".")) {
				// "." marks a missing chromosome. For such entries the range checks are skipped.
				if (!inChromosomeRange(tabixEntry.getChromosome(), tabixEntry.getMinPosition())) {
					mCatalogUtil.logMessage("ERROR: Tabix start position not in valid chromosome size range.  Chr: " + tabixEntry.getChromosome() + " Chr Max Position: " + mChrSizeMap.get(tabixEntry.getChromosome()) + " Tabix entry start position: " + tabixEntry.getMinPosition() + NL);
				}
				if (!inChromosomeRange(tabixEntry.getChromosome(), tabixEntry.getMaxPosition())) {
					mCatalogUtil.logMessage("ERROR: Tabix stop position not in valid chromosome size range.  Chr: " + tabixEntry.getChromosome() + " Chr Max Position: " + mChrSizeMap.get(tabixEntry.getChromosome()) + " Tabix entry stop position: " + tabixEntry.getMaxPosition() + NL);
				}
			}
		}
		
		/**
		 * Currently, we don't have any non-variant positional, non-human coordinates catalogs.
		 * So we only need to check for the chromosome slot to be empty or populated.
		 * 
		 * @param tabixEntry
		 */
		private void validateTabixNonPositional(CatalogTabixEntry tabixEntry) throws Exception {
			String tabixChr = tabixEntry.getChromosome();
			// "." is the missing-value marker. Any other non-null value here produces a warning,
			// not an error.
			if (tabixChr != null && !tabixChr.equals(".")) { // chromosome element populated, write warning message
				mCatalogUtil.logMessage("WARNING: Non positional non-variant catalog has unexpected non-empty tabix chromosome value of: " + tabixChr);
			}
		}
		
		/**
		 * Make sure the Chomosome and positions found in the tabix elements of a catalog entry are
		 * equivalent to values found in the json blob for the golden attributes.
		 * 
		 * 
		 * @param tabixRowEntry
		 * @param goldenVariant
		 * @param catalogIsPositional
		 * @return
		 * @throws Exception
		 */
		protected boolean compareTabixToGoldenElements(CatalogTabixEntry tabixRowEntry, 
													   GoldenJsonVariant goldenVariant,
													   boolean catalogIsPositional) throws Exception {

			// The method returns on the first mismatch, so at most one comparison error is logged
			// per row.
			String jsonLandmarkChr = goldenVariant.getChr();

			if (catalogIsPositional) {
				if (!tabixRowEntry.getChromosome().equals(jsonLandmarkChr)) {
					mCatalogUtil.logMessage("ERROR: Tabix chr [" + tabixRowEntry.getChromosome() + "] not string-equal to _landmark golden value [" + jsonLandmarkChr + "], but is positional catalog entry and should be equal, and present." + NL);
					return false;
				}
			} else  { // ensure is either a missing value, or if not missing value ensure the missing value indicator is present
				// For a non-positional entry the golden landmark value is not compared. If either
				// side has a value, the tabix chromosome must be the "." missing-value marker.
				if (jsonLandmarkChr != null || tabixRowEntry.getChromosome() != null) {
					if (!tabixRowEntry.getChromosome().equals(".")) {
						mCatalogUtil.logMessage("ERROR: Tabix chr [" + tabixRowEntry.getChromosome() + "] not equivalent to _landmark golden value [" + jsonLandmarkChr + "], for non-positional catalog entry and should be." + NL);
						return false;
					}
				} 
			}
			
			Integer jsonGoldenInt_minBP = goldenVariant.getMinBP();
			// Positions are compared only when the golden value exists. A non-positional row with
			// no golden positions passes these checks.
			if (jsonGoldenInt_minBP != null) {
				if (tabixRowEntry.getMinPosition().intValue() != jsonGoldenInt_minBP.intValue()) {
					mCatalogUtil.logMessage("ERROR: Tabix start position [" + tabixRowEntry.getMinPosition() + "] not equal to golden _minBP value [" + jsonGoldenInt_minBP + "]." + NL);
					return false;
				}
			} else {
				if (catalogIsPositional) {
					mCatalogUtil.logMessage("ERROR: compareTabixToGoldenElements(): Json Golden _minBP is null but catalog is positional." + NL);
					return false;
				}
			}
			
			Integer jsonGoldenInt_maxBP = goldenVariant.getMaxBP();
			if (jsonGoldenInt_maxBP != null) {
				if (tabixRowEntry.getMaxPosition().intValue() != jsonGoldenInt_maxBP.intValue()) {
					mCatalogUtil.logMessage("ERROR: Tabix start position [" + tabixRowEntry.getMaxPosition() + "] not equal to golden _maxBP value [" + jsonGoldenInt_maxBP + "]." + NL);
					return false;
				}
			} else {
				if (catalogIsPositional) {
					mCatalogUtil.logMessage("ERROR: compareTabixToGoldenElements(): Json Golden _maxBP is null but catalog is positional." + NL);
					return false;
				}
			}
			
			// Make sure if this catalog entry is positional that start position is not greater than stop position
			if (catalogIsPositional) {
				// The start and stop order is checked only after both tabix positions have matched
				// the golden values.
				if (tabixRowEntry.getMaxPosition() < tabixRowEntry.getMinPosition()) {
					mCatalogUtil.logMessage("ERROR: Tabix stop position [" + tabixRowEntry.getMaxPosition() + "] less than tabix start position [" + tabixRowEntry.getMinPosition() + "]. Invalid catalog format." + NL);
					return false;
				}
				if (jsonGoldenInt_minBP != null && jsonGoldenInt_maxBP != null) {
					if (jsonGoldenInt_maxBP < jsonGoldenInt_minBP) {
						mCatalogUtil.logMessage("ERROR: Golden _maxBP stop position [" + jsonGoldenInt_maxBP + "] less than golden _minBP start value [" + jsonGoldenInt_minBP + "]. Invalid catalog format." + NL);
						return false;
					}
				}
			}
			
			return true;
		}
		
		/**
		 * Checks that the position lies between 1 and the size of the given
		 * chromosome, inclusive.
		 * 
		 * @param chr
		 * @param pos
		 * @return
		 */
		private boolean inChromosomeRange(String chr, int pos) {
			// The bounds are 1-based and inclusive. With a size of 1000, positions 1 and 1000
			// pass, while 0 and 1001 fail. A chr that is not a key in mChrSizeMap has no range.
			Integer chrSize = mChrSizeMap.get(chr);
			if (pos >= 1 && chrSize != null && pos <= chrSize) {
				return true;
			}

			return false;
		}
		
		protected void setCatalogFileName(String catalogFileName) { 
			mCatFileNm = catalogFileName;
		}
		
		protected void setCatalogColumnInfo(CatalogColumnsMap catalogColumnInfo) {
			mCatalogColumnInfo = catalogColumnInfo;
		}
		
		protected void setChromosome(String chr) {
			mChr = chr;
		}
		
		protected void setChromosomeSize(int chrSize) {
			mChrSize = chrSize;
		}
		
		protected void setChromosomeSizeMap(TreeMap<String, Integer> chrSizeMap) {
			mChrSizeMap = chrSizeMap;
		}
		
		protected void setValidationType(CatalogValidator.CAT_ATTR_VAL_TYPE valType) {
			mValidationType = valType;
		}
		
		protected boolean isPositionalCatalog() {
			return mIsPositionalCatalog;
		}
		
		protected void setPositionalCatalogIndicator(boolean isPositionalCatalog) {
			mIsPositionalCatalog = isPositionalCatalog;
		}
		
		protected CatalogValidatorUtils getCatalogUtil() {
			return mCatalogUtil;
		}
		
		protected void setCatalogUtil(CatalogValidatorUtils ourCatalogUtil) {
			mCatalogUtil = ourCatalogUtil;
		}

		protected void setRunMode(RUN_MODE runMode) {
			mRunMode = runMode;
		}
		
		// Member variables of this class
		private String mCatFileNm = null;
		private CatalogColumnsMap mCatalogColumnInfo = null;
		private String mChr = null;
		private int mChrSize = -1;
		private TreeMap<String, Integer> mChrSizeMap = null;
		private CatalogValidator.CAT_ATTR_VAL_TYPE mValidationType = null;
		boolean mIsPositionalCatalog = false;
		private CatalogValidatorUtils mCatalogUtil = null;
		private List<String> mCatalogColsNotFoundInSomeJsonRows = new ArrayList<String>();
		private List<String> mJsonKeysNotFoundInColumnsTsv = new ArrayList<String>();
		
		public static enum RUN_MODE {PARALLEL, SERIAL};
		private RUN_MODE mRunMode = null;
		
		// Global class members
		public static String NL = "\n";
}
