package edu.fenmeno.bior.catalogvalidator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

/**
 * This validates one catalog file and its supporting files, counting findings in maps and writing
 * them to files under LOG_DIR. It keeps state for the catalog being checked, so an instance checks
 * one catalog at a time.
 */
public class CatalogValidator {
	public static final String BASEDIR_TEST = "/data5/";
	public static final String LOG_DIR = BASEDIR_TEST + "/bsi/BORA/Testing/tstuser/bior/";
	
	
	// REUSABLE CATALOG INFO
	public static final String kCatFileSuffix = ".tsv.bgz";
	/**
	 * Each supporting file name is the catalog name prefix plus one of these suffixes, e.g. prefix
	 * "genes" gives "genes.columns.tsv".
	 */
	public static final String kCatColsSuffix = ".columns.tsv";
	public static final String kCatTabixIndexSuffix = ".tsv.bgz.tbi";
	public static final String kCatDataSrcPropsSuffix = ".datasource.properties";
	public static final String kCatBlacklistSuffix = ".columns.tsv.blacklist";
	public static final String kCatBlacklistBiorwebSuffix = ".columns.tsv.blacklist.biorweb";
	public static final String kCatIndexDir = "index";
	public static final String kCatIndexSuffix = ".idx.h2.db";  // immediately preceded by the column name array index is on.
	
	private static String NL = "\n";
	private static String TAB = "\t";

	// HOLDS WARNING/ERROR FINDINGS FROM THE COMMON AND WHOLE-CATALOG CHECKS
	private TreeMap<String, Integer> mMessageTrackingMap = null;

	// LOGS FINDINGS INTO mMessageTrackingMap
	private CatalogValidatorUtils mCatalogUtil = null;

	// THE FOLLOWING VALUES ARE CAPTURED FOR THE CURRENT CATALOG BEING CHECKED SO BACKGROUND THREADS CAN GET THEM
	private String mCatalogDir = null;
	private String mCatalogName = null;
	private File mColumnsTsvFile = null;
	private CatalogColumnsMap mCatalogColumns = null;
	private TreeMap<String, Integer> mChrSizeMap = null;		// only for positional catalogs
	private TreeMap<String, String> mBIORIndexMap_colNameToFilePath = null;
	
	// THESE ARE POSSIBLE OPTIONS TO SPECIFY WHEN CALLING THE DB VALIDATION METHOD
	enum CAT_ATTR_VAL_TYPE {  // DECLARES THE TYPE OF VALIDATION TO PERFORM ON THE DATA. A VALIDATION TYPE MAY CREATE FURTHER CONSTRAINTS ON A PREVIOUS TYPE, BUT NOT RELAX THEM.
		COMMON_ATTRIBUTES, // ONLY THE ATTRIBUTES COMMON TO ALL CATALOGS ARE VALIDATED
		HUMAN_VARIANT_ATTRIBUTES,
		NONHUMAN_VARIANT_ATTRIBUTES,
		NONVARIANT_ATTRIBUTES
	};
	
	// THIS CONTROLS WHAT TYPE OF VALIDATION CHECKING TO PERFORM
	enum VAL_TYPE {  // DECLARES THE TYPE OF VALIDATION TO PERFORM ON THE DATA. A VALIDATION TYPE MAY CREATE FURTHER CONSTRAINTS ON A PREVIOUS TYPE, BUT NOT RELAX THEM.
		LENIENT, STRICT
	};

	public CatalogValidator(){
		// This map is shared with mCatalogUtil, so every message logged through it is counted here
		// and ends up in the whole-catalog log.
		mMessageTrackingMap = new TreeMap<String, Integer>();
		mCatalogUtil = new CatalogValidatorUtils(mMessageTrackingMap);
	}
	/**
	 * This checks a tab-separated file in the working directory whose fifth column is
	 * "chr:min-max". The chromosome must match column 1, and min must equal the start in column 2.
	 * Mismatches go to stderr. A header line not starting with "#" makes parseInt throw.
	 */
	private void verifyCosmicLines() throws NumberFormatException, IOException{
		/*********************************************
Chromosome	Start (minbp)	End (maxbp)	Mutation Count	Genomic chromosome:Position Range
3	178865902	178952497	802	3:178865902-178952497
19	39249700	58617527	82	19:39249700-58617527
5	112070444	112181936	80	5:112070444-112181936
10	87863225	89715820	68	10:87863225-89715820
5	54280296	54326120	68	5:54280296-54326120
11	108093228	118266685	60	11:108093228-118266685
8	29416521	29446270	59	8:29416521-29446270
14	104772666	108318450	57	14:104772666-108318450
7	140419127	140624555	56	7:140419127-140624555
17	7564847	7591886	47	17:7564847-7591886
5	1282345	1318891	46	5:1282345-1318891
17	229598	4290444	43	17:229598-4290444
15	66697876	84597267	42	15:66697876-84597267
22	20299034	26083146	42	22:20299034-26083146
9	134215923	138338971	35	9:134215923-138338971
11	44834072	59780639	35	11:44834072-59780639
17	2531306	2533223	35	17:2531306-2533223
9	94116179	110605034	34	9:94116179-110605034
5	124271216	125000000	33	5:124271216-125000000
2	221021921	233419358	32	2:221021921-233419358
10	98890818	102746871	32	10:98890818-102746871
16	281082	294926	32	16:281082-294926
11	5537275	5742268	30	11:5537275-5742268
5	126707861	131540022	30	5:126707861-131540022
7	128705013	129678368	29	7:128705013-129678368
*********************************************/
		BufferedReader instr = new BufferedReader(new FileReader("cosmic_catalog_positionsCheck.tsv"));
		// CHECK EACH LINE FOR POSITION FAILURES
		String line = null;
		
		while ((line = instr.readLine()) != null) {
			if (line.startsWith("#")) {
				continue;
			}
			String[] cols = line.split(this.TAB);
			String chr = cols[0];
			int start = Integer.parseInt(cols[1]);
			int end = Integer.parseInt(cols[2]);
			String sampleId = cols[3];
			String genomePos = cols[4];
			// Example: "3:178865902-178952497" gives chr2 "3", minbp 178865902 and maxbp
			// 178952497.
			String[] genPosParts = genomePos.split(":");
			String chr2 = genPosParts[0];
			String minAndMax = genPosParts[1];
			String[] posParts = minAndMax.split("-");
			int minbp = Integer.parseInt(posParts[0]);
			int maxbp = Integer.parseInt(posParts[1]);
			if (!chr.equalsIgnoreCase(chr2)) {
				System.err.println("Chromosome is not equal!  Line: " + line);
			}
			if (start != minbp) {
				System.err.println("MinBP not equal!          Line: " + line);
			}
		}
	}
	
	public static void main(String[] args) {		
		// THESE CATALOGS WILL GET USED VERY LITTLE BY CODE: TESTING, SO INTENTIONALLY HARDCODED BELOW
		String variant_nodups_catalog = BASEDIR_TEST + "/bsi/catalogs/bior/v1/dbSNP/142_GRCh37.p13/variants_nodups.v2/00-All.vcf.tsv.bgz";
		String grChrOrder = BASEDIR_TEST + "/bsi/bioinf_int/s110048.catalog_building/validation_home/GRCh37/ordered_chroms";
		String grChrSizes = BASEDIR_TEST + "/bsi/bioinf_int/s110048.catalog_building/validation_home/GRCh37/grch37.chrom.sizes";
		String catalogList = BASEDIR_TEST + "/bsi/catalogs/bior/v1/CATALOG_LIST.txt";
		String nonvariant_catalog = BASEDIR_TEST + "/bsi/catalogs/bior/v1/NCBIGene/GRCh37_p13/genes.tsv.bgz";
		CatalogValidator val = new CatalogValidator();
		try {
			val.validateCatalog(nonvariant_catalog, grChrOrder, grChrSizes, catalogList, CAT_ATTR_VAL_TYPE.NONVARIANT_ATTRIBUTES);
		} catch (Exception e) {
			System.err.println("CatalogValidator: main(): failure in validateCatalog(dbSNP_test,CAT_VAL_TYPE.HUMAN_VARIANT_ATTRIBUTES)");
			e.printStackTrace();
		}
	}

	/***
	 * Validates a catalog and its supporting files, writing the whole-catalog findings and the row-level findings to separate log files.
	 * @param strCatalogFile	The catalog to validate
	 * @param chromosomeOrderFileFileName	A file containing the chromosome order in which catalog rows are given. Required if catalog is positional.
	 * @param chromosomeSizesFileName	A file containing the max base positions for all chromosomes. Required if catalog is positional.
	 * @param catalogListFileName	Catalog list used to check the short unique name against other catalogs
	 * @param valType	Which catalog attributes to validate
	 * @throws Exception
	 */
	public void validateCatalog(String strCatalogFile,
			String chromosomeOrderFileFileName,
			String chromosomeSizesFileName,
			String catalogListFileName,
			CAT_ATTR_VAL_TYPE valType) throws Exception {
		// These are declared outside the try so the finally block can close whichever writers were
		// opened.
		BufferedWriter wholeFileCheckLogWtr = null;
		File catLogger_WholeFileCheckLogFile = null;
		BufferedWriter rowLevelCheckLogWtr = null;
		File catLogger_RowLevelCheckLogFile = null;
		try {
			// Anything thrown inside this try, including this check, is caught below and only
			// printed. The caller never receives an exception from this method.
			if (strCatalogFile == null || strCatalogFile.length() <= 0) {
				throw new Exception("Catalog specified is null. Cannot validate catalog.");
			}
	
			// GET CATALOG AS A FILE
			File catalogFile = new File(strCatalogFile);
			
			// THIS TRACKS DETAIL ABOUT ROW LEVEL VALIDATION. SEPARATED FROM NON-ROW LEVEL DETAIL TO AVOID WRITING MILLIONS OF ERROR DETAILS TO A SINGLE RESULTS AND KEEPS PROGRAM FLOWS SEPARATED.
			TreeMap<String, Integer> rowLevelCheckMessageMap = new TreeMap<String,Integer>();
			// The row-level findings get their own map and util, so the possibly huge per-row
			// counts stay out of the whole-catalog log.
			CatalogValidatorUtils rowCatlogUtilsInstance = new CatalogValidatorUtils(rowLevelCheckMessageMap);
	
			// INIT COMMON ELEMENTS SHARED FOR ALL TYPES OF ANALYSIS
			validateCommonAttributes(catalogFile, catalogListFileName);

			// SOME USERS MAY WANT TO JUST VALIDATE THE COMMON ATTRIBUTES AND SKIP THIS BIGGER STEP
			if (valType == null || valType.equals(CAT_ATTR_VAL_TYPE.COMMON_ATTRIBUTES)) {
				System.err.println("WARNING: Only catalog common attributes will be validated. CAT_VAL_TYPE parameter passed: " + (valType != null ? valType.name() : "null"));
				// WRITE THIS CATALOGS COMMON ATTRIBUTE FINDINGS TO FILE
				catLogger_WholeFileCheckLogFile = new File(LOG_DIR + "/wholeCatalogVal_" + catalogFile.getName() + ".txt");
				wholeFileCheckLogWtr = new BufferedWriter(new FileWriter(catLogger_WholeFileCheckLogFile));
				wholeFileCheckLogWtr.write("NumberOccurrences" + TAB + "Error" + NL);
				for (Map.Entry<String, Integer> next : mMessageTrackingMap.entrySet()) {
					wholeFileCheckLogWtr.write(next.getValue() + TAB + next.getKey() + NL);
				}
			}
			else { // BIGGER VALIDATION STEPS, COST MORE TIME AND POTENTIALLY MAJOR MEMORY, SO DEPENDING ON WHAT TYPE OF CATALOG BEING VALIDATED, ENABLE/DISABLE THESE CHECKS.
	
				// POSITIONAL CATALOGS ALSO GET A WHOLE-FILE VALIDATION THREAD
				boolean isPositionalCatalog =   mCatalogUtil.isPositionalCatalog(catalogFile);
				
				// MUST WAIT FOR THIS THREAD TO FINISH IN JOIN()
				// IF POSITIONAL CATALOG, INITS POSITION DEPENDENT VALUES USED FOR VALIDATION ACROSS ROWS LIKE CHR ORDER MUST BE SAME AS PHYSICAL CHR ORDER IN CATALOG ROWS
				WholeCatalogValidationThread wholeFileValThread = null; // NEED REFERENCE TO THIS AT END FOR JOIN() WHICH COLLECTS MESSAGES WRITTEN
										  
				if (isPositionalCatalog) {
									  
					// This runs before the row-level threads are created because it fills
					// mChrSizeMap, which they receive. For a non-positional catalog mChrSizeMap is
					// never set, and the threads get null.
					wholeFileValThread = initPositionalElements(catalogFile, chromosomeSizesFileName, chromosomeOrderFileFileName, valType, mCatalogUtil);

					// SINCE IS POSITIONAL CATALOG, RELIES ON WHOLE FILE VALIDATION KICKED OFF ABOVE WHICH VALIDATES DATA ACROSS ALL ROWS FOR POSITIONALITY
				}
				
				// INIT MORE GENERAL PER-ROW/LINE ANALYSIS
				List<RowLevelValidationThread> rowLevelThreadList = validateRowLevelAttributes(catalogFile, isPositionalCatalog, valType, rowCatlogUtilsInstance);
								
				// WAIT FOR ALL VALIDATION THREADS TO COMPLETE
				if (wholeFileValThread != null) {wholeFileValThread.join(0);}
				for (RowLevelValidationThread t : rowLevelThreadList) {
					t.join(0); }
	
				// WRITE THIS CATALOGS WHOLE FILE FINDINGS TO FILE
				catLogger_WholeFileCheckLogFile = new File(LOG_DIR + "/wholeCatalogVal_" + catalogFile.getName() + ".txt");
				wholeFileCheckLogWtr = new BufferedWriter(new FileWriter(catLogger_WholeFileCheckLogFile));
				wholeFileCheckLogWtr.write("NumberOccurrences" + TAB + "Error" + NL);
				// TreeMap iteration writes messages sorted by text, one per line as
				// "count<TAB>message".
				Iterator<Entry<String, Integer>> iterate = mMessageTrackingMap.entrySet().iterator();
				while (iterate.hasNext()) {
					Map.Entry<String, Integer> next = (Map.Entry<String, Integer>) iterate.next();
					wholeFileCheckLogWtr.write(next.getValue() + TAB + next.getKey() + NL);
				}
	
				// WRITE THIS CATALOGS PER-LINE/ROW FINDINGS TO SEPARATE FILE
				catLogger_RowLevelCheckLogFile = new File(LOG_DIR + "/rowCatalogVal_" + catalogFile.getName() + ".txt");
				rowLevelCheckLogWtr = new BufferedWriter(new FileWriter(catLogger_RowLevelCheckLogFile));
				rowLevelCheckLogWtr.write("NumberOccurrences" + TAB + "Error" + NL);
				iterate = rowLevelCheckMessageMap.entrySet().iterator();
				while (iterate.hasNext()) {
					Map.Entry<String, Integer> next = (Map.Entry<String, Integer>) iterate.next();
					rowLevelCheckLogWtr.write(next.getValue() + TAB + next.getKey() + NL);
				}
				
				// NOW REPORT ALL FINDINGS ACCUMULATED DURING ALL THREADS PROCESSING AND WRITE TO MAIN LOG
				String endtimeStamp = new SimpleDateFormat("yyyy.MM.dd 'at' HH:mm:ss z").format(Calendar.getInstance().getTime());
				wholeFileCheckLogWtr.write("Exiting validateVariantCharacteristics(). Date/Time: " + endtimeStamp);
				wholeFileCheckLogWtr.write("Catalog Columns.tsv File Information:" + NL);
				for (String eachCatCol : mCatalogColumns.getOrderedColumnNames()) {
					CatalogColumn catCol = mCatalogColumns.getColumn(eachCatCol);
					StringBuffer msgBuf = new StringBuffer();
					msgBuf.append("Catalog Column: " + eachCatCol + NL);
					int numTimesInCatalog = catCol.getNumberObservedInCatalog();
					// Zero means a column listed in columns.tsv was never seen in the catalog.
					if (numTimesInCatalog == 0) {
						msgBuf.append(TAB + "WARNING: This column was not found in the catalog. Consider removing it from the columns.tsv file." + NL);
					}
					else {
						msgBuf.append(TAB + "Number of occurrences in catalog: " + catCol.getNumberObservedInCatalog() + NL);
					}
					// FOR ARRAY DATA TYPES
					CatalogColumn colDefn = mCatalogColumns.getColumn(eachCatCol);
					// A "string" column whose count is "." is treated as an array column, so its
					// largest element count is also reported.
					if (colDefn.getDataType().equalsIgnoreCase("string") && colDefn.getCount().equals(".")) {
						msgBuf.append(TAB + "Largest number of elements found for array column: " + catCol.getMaximumNumElementsInColumn() + NL);
					}
					wholeFileCheckLogWtr.write(msgBuf.toString());
				}
			} // DONE PERFORMING ADVANCED VALIDATION 
		}
		catch (Exception e) {
			System.err.println("CatalogValidator.validateCatalog(): failure in validateCatalog(). Exception: " + e.getMessage());
			e.printStackTrace();
		}
		finally {
			// Writers are closed whether or not validation threw. One that was never opened is
			// still null and is skipped.
			try {
				if (wholeFileCheckLogWtr != null) {
					wholeFileCheckLogWtr.flush();
					wholeFileCheckLogWtr.close();
				}
				if (rowLevelCheckLogWtr != null) {
					rowLevelCheckLogWtr.flush();
					rowLevelCheckLogWtr.close();
				}
			}
			catch (Exception e) {
				System.err.println("WARNING: Exception closing logging buffers: " + catLogger_WholeFileCheckLogFile.getAbsolutePath() + " " + catLogger_RowLevelCheckLogFile.getAbsolutePath() + NL);
			}
		}
	}

	/***
	 * Does validation on catalog attributes
	 * @param catalogFile
	 * @param catalogListFileName
	 * @throws Exception
	 */
	private void validateCommonAttributes(File catalogFile, String catalogListFileName) throws Exception {

			// ADD COMMON VALIDATION TO ALL CATALOGS HERE
			// SETS STANDARD FILE LOCATIONS AND NAMES
			checkCatalogFile(catalogFile);
	
			// ENSURE ALL SUPPORTING FILES WE NEED EXIST AND GET THEM
			checkSupportingFilesExist(catalogFile);
	
			// GET CATALOG COLUMNS TO TEST AGAINST
			if (mColumnsTsvFile != null) {
				// Built only when the columns file path was set; later checks of indexes,
				// blacklist and column counts read this map.
				mCatalogColumns = new CatalogColumnsMap(mColumnsTsvFile);
				if (mCatalogColumns.getOrderedColumnNames().size() < 1) {
					mCatalogUtil.logMessage("ERROR: number of columns read from columns.tsv less than one for catalog: " + catalogFile.getAbsolutePath() + NL);
				}
			}
	
			// DO VALIDATION OF DATASOURCE FILE 
			File datasourcePropFile = new File(getCatalogDir() + File.separator + getCatalogNamePrefix() + CatalogValidator.kCatDataSrcPropsSuffix);
			// This receives the field mvalType (STRICT unless changed), not the CAT_ATTR_VAL_TYPE
			// given to validateCatalog.
			validateDatasourceProps(catalogFile, datasourcePropFile, catalogListFileName, mvalType);  // CATALOG FILE AND LIST ARE NEEDED TO CHECK SHORT UNIQUE NAME AGAINST ALL OTHER CATALOGS
	
			// DO VALIDATION OF COLUMN INDEXES NAMES
			mBIORIndexMap_colNameToFilePath = validateBIORIndexFilenames(catalogFile);
	
			// DO VALIDATION OF BLACKLIST FILE
			File blacklistFile = new File(getCatalogDir() + File.separator + getCatalogNamePrefix() + CatalogValidator.kCatBlacklistSuffix);
			validateBlackList(blacklistFile);
	}

	/***
	 * Positional catalogs need more setup than other catalogs. Starts the whole-file validation thread.
	 * @param catalogFile
	 * @param chromosomeSizesFileName
	 * @param chromosomeOrderFileFileName
	 * @param validationType
	 * @param wholeFileValUtilAndLog
	 * @return the started whole-file validation thread
	 * @throws Exception
	 */
	private WholeCatalogValidationThread initPositionalElements(File catalogFile, String chromosomeSizesFileName, String chromosomeOrderFileFileName, CAT_ATTR_VAL_TYPE validationType, CatalogValidatorUtils wholeFileValUtilAndLog) throws Exception {

		// Throwing here happens before any thread starts. validateCatalog catches it, and no log
		// files are written.
		if (chromosomeSizesFileName == null || chromosomeSizesFileName.length() <= 0) {
			throw new Exception("Chromosome-size file specified is not valid. Cannot validate catalog positional elements without this file.");
		}
		if (chromosomeOrderFileFileName == null || chromosomeOrderFileFileName.length() <= 0) {
			throw new Exception("Chromosome-order file specified is not valid. Cannot validate catalog positional elements without this file.");
		}
		
		// MUST ADDITIONALLY HAVE A TABIX INDEX THAT IS NOT OLDER THAN THE CATALOG
		File tabixIndexFile = new File(getCatalogDir() + File.separator + getCatalogNamePrefix() + CatalogValidator.kCatTabixIndexSuffix);
		// A missing or stale tabix index is only logged, and validation continues.
		if (!FileUtils.fileExists(tabixIndexFile)) {
			wholeFileValUtilAndLog.logMessage("ERROR: File not exist: " + tabixIndexFile.getAbsolutePath());
		}
		else if (catalogFile.lastModified() > tabixIndexFile.lastModified()) {
			wholeFileValUtilAndLog.logMessage("ERROR: Tabix index file timestamp is older than the catalog file itself: " + tabixIndexFile.getAbsolutePath());
		}

		// SETUP CHROM SIZES
		mChrSizeMap = initChrSizes(chromosomeSizesFileName);
		// initChrSizes strips "chr" and keys the map by chromosome name. So "chr1" and "1" fold
		// into one key, and the map can hold fewer than 25 entries even when the file has 25
		// lines. Exactly 25 distinct names are required.
		if (mChrSizeMap == null || mChrSizeMap.size() != 25) {
			throw new Exception("Chromosome-size map is null or not expected size of 25 elements. Cannot validate catalog positional elements without this info.");
		}

		// SETUP CHROM ORDER
		List<String> expectedChrOrderList = initChrOrder(chromosomeOrderFileFileName);
		// Unlike the size map, duplicates are kept here, so this counts non-blank lines. The order
		// and size files are checked separately and need not name the same chromosomes.
		if (expectedChrOrderList == null || expectedChrOrderList.size() != 25) {
			throw new Exception("Chromosome-order list is not valid; expected 25 elements. Cannot validate catalog positional elements without this info. expectedChrOrderList=" + String.valueOf(expectedChrOrderList));
		}

		// SETUP AND KICKOFF MAIN THREADS CHECKING FOR WHOLE CATALOG FINDINGS
		String timeStamp = new SimpleDateFormat("MM.dd.yyyy 'at' HH:mm:ss z").format(Calendar.getInstance().getTime());
		System.out.println("Starting Variant Catalog Validation. Date/Time: " + timeStamp);
		// NOTE:  THE THREAD RUNS IN THE BACKGROUND; THE CALLER JOIN()S ON IT LATER
		WholeCatalogValidationThread catalogWholeFileCheckThread = new WholeCatalogValidationThread();
		catalogWholeFileCheckThread.setCatalogFileName(catalogFile.getAbsolutePath());
		catalogWholeFileCheckThread.setExpectedChrOrderList(expectedChrOrderList);
		catalogWholeFileCheckThread.setBiorIndexMap(mBIORIndexMap_colNameToFilePath);
		catalogWholeFileCheckThread.setValidationType(validationType);
		// This is always true here, since the method is only called for positional catalogs.
		catalogWholeFileCheckThread.setPositionalCatalogIndicator(true);
		catalogWholeFileCheckThread.setCatalogUtil(wholeFileValUtilAndLog);
		System.out.println("Starting whole-file, order-checking catalog validation in thread named [" + catalogWholeFileCheckThread.getName()+"].");
		// The thread is not joined here. validateCatalog joins it after starting the row-level
		// threads, so whole-file and row-level checks run at the same time.
		catalogWholeFileCheckThread.start();
		return catalogWholeFileCheckThread;
	}

	/**
	 * The default SERIAL starts one thread over the whole file. The per-chromosome branch is used
	 * only when this field holds another mode.
	 */
	RowLevelValidationThread.RUN_MODE mRowLevelCheck_runMode = RowLevelValidationThread.RUN_MODE.SERIAL;
	VAL_TYPE mvalType = VAL_TYPE.STRICT;
	/**
	 * Starts the row-level validation threads: one thread for the whole catalog in serial mode, otherwise one thread per chromosome.
	 * @param catalogFile - the catalog to check
	 * @param isPositionalCatalog - determines whether or not to do more checks
	 * @param validationType - which catalog attributes to validate
	 * @param rowLevelCatUtils - collects the row-level findings
	 * @return the started threads
	 */
	private List<RowLevelValidationThread> validateRowLevelAttributes(File catalogFile, boolean isPositionalCatalog, CAT_ATTR_VAL_TYPE validationType, CatalogValidatorUtils rowLevelCatUtils) {
		List<RowLevelValidationThread> allRowValThreads = new ArrayList<RowLevelValidationThread> ();
		if(mRowLevelCheck_runMode.name().equals(RowLevelValidationThread.RUN_MODE.SERIAL.name())) {

				// ADD SERIAL ONE THREAD DOES WHOLE FILE AT ONCE LEVEL
				RowLevelValidationThread chrRowCheckThread = new RowLevelValidationThread();
				chrRowCheckThread.setCatalogFileName(catalogFile.getAbsolutePath());
				chrRowCheckThread.setCatalogColumnInfo(mCatalogColumns);
				// This is null for a non-positional catalog, since only initPositionalElements
				// sets it.
				chrRowCheckThread.setChromosomeSizeMap(mChrSizeMap);
				chrRowCheckThread.setValidationType(validationType);
				chrRowCheckThread.setPositionalCatalogIndicator(isPositionalCatalog);
				chrRowCheckThread.setRunMode(RowLevelValidationThread.RUN_MODE.SERIAL);
				chrRowCheckThread.setCatalogUtil(rowLevelCatUtils);
				System.out.println("Starting row-level catalog validation in thread named [" + chrRowCheckThread.getName()	+ "].");
				chrRowCheckThread.start();
				allRowValThreads.add(chrRowCheckThread);
		}
		else {
			// ONE THREAD PER CHROM
			for (Entry<String, Integer> entry : mChrSizeMap.entrySet()) {
				RowLevelValidationThread chrRowCheckThread = new RowLevelValidationThread();
				chrRowCheckThread.setCatalogFileName(catalogFile.getAbsolutePath());
				chrRowCheckThread.setCatalogColumnInfo(mCatalogColumns);
				chrRowCheckThread.setChromosome(entry.getKey());
				chrRowCheckThread.setChromosomeSize(entry.getValue());
				chrRowCheckThread.setChromosomeSizeMap(mChrSizeMap);
				chrRowCheckThread.setValidationType(validationType);
				chrRowCheckThread.setPositionalCatalogIndicator(isPositionalCatalog);
				chrRowCheckThread.setRunMode(RowLevelValidationThread.RUN_MODE.PARALLEL);
				chrRowCheckThread.setCatalogUtil(rowLevelCatUtils);
				System.out.println("Starting row-level catalog validation of chromosome [" + entry.getKey()	+ "] in thread named [" + chrRowCheckThread.getName() + "].");
				chrRowCheckThread.start();
				allRowValThreads.add(chrRowCheckThread);
			}
		}
		return allRowValThreads;
	}	
	
	private void checkCatalogFile(File catalogFile) throws Exception {
		if (! FileUtils.fileExists(catalogFile)) {
			throw new Exception("Catalog specified does not exist or is not readable: " + catalogFile.getCanonicalPath());
		}
		// The name is cut at the first ".tsv.bgz", e.g. "00-All.vcf.tsv.bgz" gives "00-All.vcf".
		setCatalogNamePrefix(catalogFile);  // FROM FILENAME GET CATALOG SHORT NAME
		if (getCatalogNamePrefix() == null || getCatalogNamePrefix().length() <= 0) {
			throw new Exception("Couldn't get a valid catalog name based on the expected suffix name for catalog: " + catalogFile.getCanonicalPath());
		}
		else if (! catalogFile.getName().endsWith(".tsv.bgz")) {
			throw new Exception("Expected suffix name [" + CatalogValidator.kCatFileSuffix + "] not found for catalog: " + catalogFile.getCanonicalPath());
		}
		setCatalogDir(catalogFile);
		if (getCatalogDir() == null || getCatalogDir().length() == 0) {
			throw new Exception("Catalog directory not acquired successfully: " + getCatalogDir());
		}
	}	
	/**
	 * Missing supporting files are only logged, never thrown. mColumnsTsvFile is set even when
	 * that file is absent.
	 */
	private void checkSupportingFilesExist(File catalogFile) throws Exception {
		File catDir = catalogFile.getParentFile();
		String catalogNamePrefix = getCatalogNamePrefix();
		
		// ENSURE SUPPORTING FILES EXIST. EACH CATALOG IS BUILT TO CONTAIN SOME BASIC FILES
		mColumnsTsvFile = new File(catDir + File.separator + catalogNamePrefix + CatalogValidator.kCatColsSuffix);
		if(! FileUtils.fileExists(mColumnsTsvFile)) {
			mCatalogUtil.logMessage("File not exist: " + mColumnsTsvFile.getAbsolutePath()); // NOTE: ONLY ISSUE WARNING ALL THESE BELOW BECAUSE NOT REQUIRED. CAN THROW EXCEPTIONS TOO IF THINK SHOULD.
		}
		if(! FileUtils.fileExists(new File(catDir + File.separator + catalogNamePrefix + CatalogValidator.kCatDataSrcPropsSuffix))) {
			mCatalogUtil.logMessage("File not exist: " + catDir + File.separator + catalogNamePrefix + CatalogValidator.kCatDataSrcPropsSuffix); 
		}
		if(! FileUtils.fileExists(new File(catDir + File.separator + catalogNamePrefix + CatalogValidator.kCatBlacklistSuffix))) {
			mCatalogUtil.logMessage("File not exist: " + catDir + File.separator + catalogNamePrefix + CatalogValidator.kCatBlacklistSuffix);
		}
		File blackList_biorWebSymLink = new File(catDir + File.separator + catalogNamePrefix + CatalogValidator.kCatBlacklistBiorwebSuffix);
		if(! FileUtils.fileExists(blackList_biorWebSymLink)) {
			mCatalogUtil.logMessage("File not exist: " + catDir + File.separator + catalogNamePrefix + CatalogValidator.kCatBlacklistBiorwebSuffix);
		}
		else if (! FileUtils.validSymLink(blackList_biorWebSymLink)) {
			mCatalogUtil.logMessage("Unable to follow/resolve symlink for biorweb blacklist sym link file: " + blackList_biorWebSymLink.getAbsolutePath());  // if invalid sym link for validation
		}
	}
	
	/***
	 * Checks that the column named in each BIOR index file name exists in columns.tsv and that the index is not older than the catalog.
	 * @param catalogFile
	 * @return map of indexed column name to index file path; null if there is no index directory
	 * @throws Exception
	 */
	private TreeMap<String, String> validateBIORIndexFilenames(File catalogFile) throws Exception {
		TreeMap<String, String> biorIndexMap = new TreeMap<String, String>(); // MAY RETURN EMPTY, IF NO VALID INDEXES PRESENT.
		File indexDir = new File(getCatalogDir() + File.separator + CatalogValidator.kCatIndexDir);
		// Returning null here also skips the "no valid index" warning below. An index directory
		// with no matching files instead returns an empty map and does log that warning.
		if (! indexDir.isDirectory()) {
			// NO INDEXES, SO NOTHING TO CHECK
			return null; 
		}
		
		// NOW LOOP THROUGH DIRECTORY CHECKING FILES FOUND HERE
		File[] fList = indexDir.listFiles();
		for (File f : fList) {
			String fBaseNm = f.getName();
			String tmpHack_indexname = getCatalogNamePrefix().replace(".vcf", "");  // index file names are matched without ".vcf" in the catalog name
			if (fBaseNm.startsWith(tmpHack_indexname) && fBaseNm.endsWith(CatalogValidator.kCatIndexSuffix)) {
				// Example: prefix "00-All.vcf" becomes "00-All", so index file
				// "00-All.RSID.idx.h2.db" yields column "RSID". The substring starts after
				// "00-All." (7 characters) and ends before ".idx.h2.db".
				String colNameIndexed = fBaseNm.substring((tmpHack_indexname + '.').length(), fBaseNm.indexOf(CatalogValidator.kCatIndexSuffix));
				// This relies on mCatalogColumns, which validateCommonAttributes builds before
				// this method is called.
				if (mCatalogColumns.getColumn(colNameIndexed) == null) {
					mCatalogUtil.logMessage("WARNING: BIOR Index checking: Column name in BIOR index [" + colNameIndexed + "] not found in Columns.tsv list. Unusable Index: " + f.getAbsolutePath() + NL);
				}
				else {
					// An index older than the catalog is only warned about and left out of the
					// map. The returned map therefore holds only indexes at least as new as the
					// catalog.
					if (catalogFile.lastModified() > f.lastModified()) { 
						mCatalogUtil.logMessage("WARNING: BIOR Index checking: Catalog file [" + catalogFile.getCanonicalPath() + "] is newer than the BIOR index found. Must regenerate BIOR Index: " + f.getCanonicalPath());
					}
					else {
						biorIndexMap.put(colNameIndexed, f.getCanonicalPath());
					}
				}
			}
		}
		if (biorIndexMap.size() == 0) {
			mCatalogUtil.logMessage("WARNING: BIOR Index checking: No valid H2 database file names found in index subdirectory for catalog name: " + getCatalogNamePrefix() + NL);
		}
		return biorIndexMap;
	}

	private void validateBlackList(File blacklistFile) throws Exception {
		// EVERY NON-COMMENT LINE MUST BE A COLUMN NAME IN COLUMNS.TSV
		BufferedReader rdr = FileUtils.getBufferedReader(blacklistFile.getAbsolutePath());
		if (rdr == null) {
			return;	// an absent blacklist file is optional, and was logged as missing
		}
		String line = null;
		while ((line = rdr.readLine()) != null) {
			// Comment lines may be indented, because the line is trimmed before the "#" test.
			if (line.trim().startsWith("#")) {
				continue;
			}
			// Names are matched after trimming, so whitespace around a blacklist entry does not
			// matter.
			CatalogColumn c = mCatalogColumns.getColumn(line.trim());
			if (c != null) {
				// good
			}
			else {
				// this is currently only logged, but could throw exception if want.
				mCatalogUtil.logMessage("ERROR: The blacklist file contains a column name not found in the columns.tsv file: " + line.trim());
			}
		}
		rdr.close();
	}
	/***
	 *  Checks that all required data source properties are present and valid, and that the short unique name is not used by another catalog.
	 */
	private void validateDatasourceProps(File ourCatalogFile, File datasourcePropFile, String catalogListFileName, VAL_TYPE valType) throws Exception {
		DataSourceProperties dataSrcProps = new DataSourceProperties(datasourcePropFile);

		// THIS CHECK NEEDS TO BE MODIFIED IF NEW REQUIRED PROPERTIES INTRODUCED 
		List<String> reqPropNames = dataSrcProps.getRequiredPropertyNames();
		TreeMap<String, String> trackRequiredProps = new TreeMap<String, String>();
		String key = null;
		String val = null;
		// This collects every required property present, plus the format property even when the
		// format property is not in the required list.
		for (@SuppressWarnings("unchecked")
			Enumeration<String> e = (Enumeration<String>) dataSrcProps.propertyNames(); e.hasMoreElements();) {

			key = e.nextElement();
			val = dataSrcProps.getProperty(key);
			if (reqPropNames.contains(key)) {
				trackRequiredProps.put(key,val);
			}
			else if (key.equalsIgnoreCase(DataSourceProperties.FORMAT_PROP_NM)) {
				trackRequiredProps.put(key,val);
			}
		}
		// Seven is the expected number of collected entries. When fewer are found, the missing
		// names are reported by removing the found ones from reqPropNames.
		if (trackRequiredProps.size() != 7) { // WAS DISSIMILAR SIZE:THERE IS SOME REQUIRED PROPERTY MISSING
			reqPropNames.removeAll(trackRequiredProps.keySet());
			mCatalogUtil.logMessage("ERROR: all required datasource properties not found. Required properties not found: " + reqPropNames.toString());
		}
		String catalogVersion = null;
		String buildNum = null;
		// The TreeMap means properties are checked sorted by name. A "continue" skips the
		// remaining checks for that one property only.
		for (Entry<String, String> eachEntry : trackRequiredProps.entrySet()) {
			key = mCatalogUtil.trim(eachEntry.getKey());
			val = mCatalogUtil.trim(eachEntry.getValue());
			if (key == null) {
				mCatalogUtil.logMessage("ERROR: Data source property has empty/invalid property name for value [" + val + "]");
				continue;
			}
			// A null trimmed value counts as missing. The build and description checks below apply
			// only under STRICT.
			if (key.equals(DataSourceProperties.VERSION_NM_PROP_NM) && val == null) {
				mCatalogUtil.logMessage("ERROR: Data source property [" + key + "] must have a value always.");
				continue;
			}
			catalogVersion = val;
			if (key.equals(DataSourceProperties.BUILD_PROP_NM) && valType.equals(VAL_TYPE.STRICT) && val == null) {
				mCatalogUtil.logMessage("WARNING: Data source property [" + key + "] must have a value when strict checking enabled.");
				continue;
			}
			buildNum = val;
			if (key.equals(DataSourceProperties.DESC_PROP_NM) && valType.equals(VAL_TYPE.STRICT) && val == null) {
				mCatalogUtil.logMessage("WARNING: Data source property [" + key + "] must have a value when strict checking enabled.");
				continue;
			}
			if (key.equalsIgnoreCase(DataSourceProperties.FORMAT_PROP_NM) && !(eachEntry.getValue().equals("1.1.0"))) {
				mCatalogUtil.logMessage("ERROR: field value for datasource property " + DataSourceProperties.FORMAT_PROP_NM + " is not supported currently: " + val);  // only 1.1.0 format catalogs are supported
			}
			if (key.equals(DataSourceProperties.SHORT_NM_PROP_NM)) {
				// JUST ENSURE THIS SHORT NAME ISNT ALREADY USED IN ANOTHER CATALOG IN CATALOG_LIST
				checkShortUniqueName(ourCatalogFile, val, catalogListFileName);
			}
		}
	}
	
	/***
	 * Verifies that the data source properties short unique name is not already taken by a different catalog in the catalog list. If it is, logs warnings.
	 * @param ourCatalogFile
	 * @param ourShortUniqueNm
	 * @param catalogListFileName
	 * @throws Exception
	 */
	private void checkShortUniqueName(File ourCatalogFile, String ourShortUniqueNm, String catalogListFileName) throws Exception {
		// Catalog list lines need exactly 5 tab-separated fields: index 1 is the catalog path and
		// index 3 its short unique name. Lines starting with "#" are skipped.
		try {
			BufferedReader catListRdr = FileUtils.getBufferedReader(catalogListFileName);
	
			File currentCatListFile = null;
			String ln = null;
			while ((ln = catListRdr.readLine()) != null) {
				if (ln.startsWith("#")) {
					continue;
				}
				String[] elems = ln.split(TAB);
				if (elems.length != 5) {
					mCatalogUtil.logMessage("ERROR: Unexpected file format for catalog list file. Please verify correct file passed: " + catalogListFileName);
					continue;
				}
				currentCatListFile = new File(elems[1]);
				if (currentCatListFile == null || ! currentCatListFile.exists()) { // THE BELOW CAN THROW EXCEPTION WHICH IS POOR ERROR HANDLING, SO ISSUE WARNING
					mCatalogUtil.logMessage("WARNING: Catalog file specified  [" + elems[1] + "] in catalog list doesn't exist. Catalog list file: " + catalogListFileName); 
				}
				else {
					// Canonical paths are compared so that our own catalog, listed under a
					// relative or linked path, is not reported as clashing with itself.
					if (! ourCatalogFile.getCanonicalPath().equals(currentCatListFile.getCanonicalPath())) {
						if (ourShortUniqueNm.equals(elems[3])) {
							mCatalogUtil.logMessage("WARNING: Catalog files have same short unique names. " + NL 
										+" Our catalog file: " + ourCatalogFile.getCanonicalPath() + NL  
										+" Catalog List entry with same short unique name value: " + currentCatListFile.getCanonicalPath() + NL  
										+" Short Unique Name value: " + elems[3] + NL 
										+" Catalog List file: " + catalogListFileName + NL); 
						}
					}
				}
			}
		}
		catch (Exception exc) {
			// Any failure while reading the list becomes a warning, and validation goes on.
			mCatalogUtil.logMessage("WARNING: Got exception checking data source property short unique name. exc: " + exc.getMessage());
			exc.printStackTrace();
		}
	}
	
	/**
	 * Reads the maximum position of each chromosome.
	 * @param genomeRefChrSizeFileNm Must be in format of two columns "chromosomeNumber\tmaxPosition".
	 * @return map of chromosome (without "chr") to size; null if the file is not given or cannot be read
	 */
	private TreeMap<String, Integer> initChrSizes(String genomeRefChrSizeFileNm) {
		if (genomeRefChrSizeFileNm == null || genomeRefChrSizeFileNm.length() <= 0) {
			return null;
		}
		// A TreeMap orders keys as strings, e.g. "1", "10", "11", ..., "2", "X". Anything
		// iterating this map, such as the per-chromosome row threads, sees that order rather than
		// numeric order.
		TreeMap<String, Integer> map = new TreeMap<String, Integer>();
		BufferedReader r = null;
		try {
			r = new BufferedReader(new FileReader(genomeRefChrSizeFileNm));
			String n = null;
			while((n = r.readLine()) != null) {
				// each line should have two columns "Chr\tSize"
				String[] elems = n.trim().split(CatalogValidator.TAB);
				if (elems.length != 2) {
					// This is caught by the Throwable handler below, which returns null.
					// initPositionalElements treats a null map as fatal.
					throw new Exception("genome chromosome size file not in format execpted. Not two columns in file: " + genomeRefChrSizeFileNm);
				}
				// LINES WITH AN UNPARSABLE CHROMOSOME OR SIZE ARE SKIPPED
				String chr = null;
				Integer iPos = null;
				try {
					// replace() removes every "chr" in the name, not only a leading one. For
					// example, "chrX" becomes "X" and "chr1" becomes "1".
					chr = elems[0].trim().replace("chr", "");
				}
				catch (Exception e) {
					chr = null;
				}
				try {
					// A size that is not an integer, or is larger than Integer.MAX_VALUE, throws
					// here. That line is then dropped without any message.
					iPos = new Integer(elems[1].trim());
				}
				catch (Exception e) {
					iPos = null;
				}
				if (chr != null && iPos != null) {
					map.put(chr, iPos);
				}
			}
		}
		catch (Throwable t) {
			// IN EVENT OF PROBLEM RETURN NULL
			map = null;
			// fall through to close reader
		}
		finally {
			try {
				r.close();
			}
			catch (Exception e) { }
		}
		return map;
	}

	/**
	 * Reads the expected chromosome order, one chromosome per non-blank line.
	 * @param orderedChrFileName
	 * @return the chromosomes in order; null if the file cannot be read
	 * @throws Exception
	 */
	private List<String> initChrOrder(String orderedChrFileName) throws Exception {
		// Lines are trimmed and blank ones dropped; order and duplicates are kept.
		List<String> orderedChrExpecting = new ArrayList<String>();
		BufferedReader r = null;
		try {
			r = FileUtils.getBufferedReader(orderedChrFileName);
			String l = null;
			while ((l = r.readLine()) != null) {
				String ln = l.trim();
				if (ln.length() > 0) {
					orderedChrExpecting.add(ln);
				}
			}
		}
		catch (Exception e) {
			// IN EVENT OF PROBLEM RETURN NULL
			orderedChrExpecting = null;
			// fall through to close reader
		}
		finally {
			try {
				if (r != null) r.close();
			}
			catch (Exception e) { }
		}
		// This is null when the file cannot be read, which initPositionalElements treats as fatal.
		return orderedChrExpecting;
	}
	// SETS LOCAL PRIVATE VARIABLE CATALOG NAME. THIS ISNT A STATIC CLASS, SO THESE ARE FINE.
	private void setCatalogNamePrefix(File catalogFile) {
		if (catalogFile == null) {
			return;
		}
		String basename = catalogFile.getName();
		// If the file name starts with the suffix, the prefix is empty and mCatalogName is left as
		// it was.
		String catalogNamePrefix = basename.substring(0, ( basename.indexOf(CatalogValidator.kCatFileSuffix) ));
		if (catalogNamePrefix == null || catalogNamePrefix.length() <= 0) {
			return;
		}
		mCatalogName = catalogNamePrefix;
	}
	private String getCatalogNamePrefix() {
		return mCatalogName;
	}
	
	// SETS LOCAL PRIVATE VARIABLE CATALOG DIR
	private void setCatalogDir(File catalogFile) {
		File catDir = catalogFile.getParentFile();
		// If the parent is not a directory, mCatalogDir is left unchanged.
		if (! (catDir.isDirectory())) {
			return;
		}
		mCatalogDir = catDir.getAbsolutePath();
	}
	private String getCatalogDir() {
		return mCatalogDir;
	}
}
