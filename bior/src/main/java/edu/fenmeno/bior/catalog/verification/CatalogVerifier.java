package edu.fenmeno.bior.catalog.verification;

import edu.fenmeno.bior.catalog.CatalogDataSource;
import edu.fenmeno.bior.catalog.CatalogFileUtils;
import edu.fenmeno.bior.catalog.CatalogFiles;
import edu.fenmeno.bior.catalog.CatalogFormatException;
import edu.fenmeno.bior.catalog.DataSourceKey;
import edu.fenmeno.bior.catalog.HumanBuildAssembly;
import edu.fenmeno.pipes.history.ColumnMetaData;
import edu.fenmeno.pipes.history.ColumnMetaDataOperations;
import edu.fenmeno.pipes.history.ColumnMetaDataVerificationMessages;
import edu.fenmeno.pipes.util.PropertiesFileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class CatalogVerifier {

	//Controls order of phases of verification and if we run all or implied subset of phases
	public enum Phase {
		METADATA,  //Ex: supporting files, columns.tsv, datasource values
		ORDER,     //Ex: chrom or position out of order, tabix problem, h2 index problem
		JSON;      //Ex. Problem with actual json or allele string
	};
	   
	public enum VAL_TYPE {
		LENIENT,   //Ok to have minor validation failures as warnings
		STRICT;    //No validation failure is acceptable
	};
	
	private CatalogFiles mCatalogFiles     = null;
	ColumnMetaDataOperations mColumnMetaOps = null;
	private CatalogDataSource mCatalogDataSource = null;
	
	private HashMap<String,ColumnMetaData> mCatalogColumnsMap = null; //Column info is in this format/object
	private TreeMap<String,String> mBIORIndexMapColNameToFilePathMap = null;
	private HumanReferenceInfo mReferenceInfo= null;
	
	private VAL_TYPE mValType = VAL_TYPE.STRICT;
	private MessageLogger mLogger = null;   //Collects info, warning and error messages

	//=========================
	//Public methods
	//=========================
	
	public CatalogVerifier() throws VerifierExecutionException {}
	
	//Verifies every line of the catalog
	public int verify (String catalogFilePath, VAL_TYPE valLevel, MessageLogger logger) throws VerifierInputException, VerifierExecutionException {
		// A value of 1 checks every line.
		return verify( catalogFilePath, valLevel, logger, 1L);
	}

	/**
	 * Runs all verification phases over the whole catalog, checking one in every oneInXLinesToVerify lines
	 * @return 0 if no errors, 1 otherwise
	 * @throws VerifierExecutionException 
	 */
	public int verify (String catalogFilePath, VAL_TYPE valLevel, MessageLogger logger, long oneInXLinesToVerify) throws VerifierInputException, VerifierExecutionException {
		// Starting at line 1 with Long.MAX_VALUE lines means the JSON phase covers the catalog to
		// its end.
		return verify(catalogFilePath, valLevel, logger, oneInXLinesToVerify, getAllPhases(), 1, Long.MAX_VALUE) ;
	}
	
	//Get all phases as list
	public static List<Phase> getAllPhases() {
		 // Declaration order of the enum. Arrays.asList returns a fixed-size list, so adding or
		 // removing items throws UnsupportedOperationException.
		 return Arrays.asList(Phase.values());
	}
	
	/**
	 * Setup always runs first, and the phases run in the fixed order METADATA, ORDER, JSON
	 * whatever the order of phasesToExecute. A phase missing from the list is skipped, but the
	 * summary and the return code are still produced.
	 */
	public int verify (String catalogFilePath, VAL_TYPE valLevel, MessageLogger logger, long oneInXLinesToVerify, 
			List<Phase> phasesToExecute, long startVerificationAtLine, long linesToVerify) throws VerifierInputException, VerifierExecutionException  {
		
		configureFiles(catalogFilePath, valLevel, logger);
		
		if (phasesToExecute.contains(Phase.METADATA)) {
			verifyMetadataFiles();
		}
		
		CatalogOrderVerifier chromOrderVerifier= null;
		if (phasesToExecute.contains(Phase.ORDER)) {
			chromOrderVerifier = verifyChromAndPosOrderAndTabixAndH2Indexes(oneInXLinesToVerify);
		}
		
		if (phasesToExecute.contains(Phase.JSON)) {
			verifyJsonFieldsAndRefAlleles(oneInXLinesToVerify, startVerificationAtLine, linesToVerify);
		}

		logAndOutputMessages();
		
		return areAnyErrors(chromOrderVerifier,  getLogger());   
	}


	/**
	 * Configures log file and catalog files object
	 * @param logger : optional, a default log file is used when null
	 */
	private void configureFiles(String catalogFilePath,
			VAL_TYPE valLevel, MessageLogger logger) throws VerifierInputException, VerifierExecutionException {
		
		//logger is collection of messages
		mValType       = valLevel;
		mCatalogFiles  = getCatalogFiles(new File(catalogFilePath));
		// The default log file name is built from mCatalogFiles.getPrefix(), so this must follow
		// getCatalogFiles. logInfo and logError below need mLogger, so it must be set before
		// anything is logged.
		mLogger        = getMessageLogger(logger);
		
		String statusMsg = String.format("Verifying catalog '%s' starting at %s", catalogFilePath,  VerifyUtils.composeDateTime());
		// The start message goes to standard out as well as to the log.
		System.out.println(statusMsg);
		logInfo(statusMsg);
		
		//Read columns.tsv file (if present) into the mCatalogColumns structure
		if (mCatalogFiles.getColumnsFile() != null) {
			try {
				mColumnMetaOps = new ColumnMetaDataOperations(mCatalogFiles.getColumnsFile());
				mCatalogColumnsMap = mColumnMetaOps.load();
				
			} catch (IOException e) {
				logError("Problem reading columns.tsv. Details: " + e.getMessage(), 100);
			}
		}
		
		HumanBuildAssembly humanRefAssembly=null;
		
		//Read datasource.properties file (if present) into the mCatalogDataSource object
		if (mCatalogFiles.getDataSourceFile() != null) {
			try {
				mCatalogDataSource = new CatalogDataSource(mCatalogFiles.getDataSourceFile());
				
				humanRefAssembly = mCatalogDataSource.getHumanBuildAssembly();
				
			} catch (CatalogFormatException e) {
				logError("datasource.properties has issue: " + e.getMessage(), 112);
			}
		}
		
		
		// humanRefAssembly is still null when datasource.properties is absent or failed to parse.
		mReferenceInfo = new HumanReferenceInfo(humanRefAssembly, getLogger());
		
		//Verify that H2 index filenames exist
		mBIORIndexMapColNameToFilePathMap = verifyBIORIndexFilenames(mCatalogFiles.getCatalogFile());
		
	}

	/**
	 * Get the HumanBuildAssembly from datasource.properties with fallback to null 
	 * @param dataSourceFile
	 * @return
	 * @throws IOException
	 */
	private HumanBuildAssembly getHumanBuildAssemblyFromDatasourceProperties(File dataSourceFile) throws IOException {
		
		HumanBuildAssembly assembly=null;
		try {
			
			if (dataSourceFile != null) {
			
				String assemblyStr = new PropertiesFileUtil(dataSourceFile.getAbsolutePath()).get(DataSourceKey.Build.name());
				assembly = HumanBuildAssembly.assemblyFromString(assemblyStr);
			}
		}
		catch (Exception e) {
			// Any exception, including an unrecognised Build value, gives null instead of
			// propagating.
			assembly=null;  //any failure yields a null assembly
		}
		
		return assembly;
	}

	protected void verifyMetadataFiles() throws VerifierInputException {
		
		verifyCatalogCommonCharacteristics();
	}
	
	protected CatalogOrderVerifier verifyChromAndPosOrderAndTabixAndH2Indexes(long oneInXLinesToVerify) throws VerifierInputException {
		return verifyChromosomeOrder(oneInXLinesToVerify);
	}

	protected void verifyJsonFieldsAndRefAlleles(long oneInXLinesToVerify, long startAtLine, long linesToVerify) throws VerifierInputException {

		// The data source and column map may be null here if their files were missing or
		// unreadable.
		CatalogRowVerifier rowVerifier = new CatalogRowVerifier(mCatalogFiles.getCatalogFile(),mCatalogDataSource, mCatalogColumnsMap,  getLogger(), oneInXLinesToVerify, startAtLine, linesToVerify);
		rowVerifier.verify();
		rowVerifier.reportColumnUsage();
	}

	//Determine return code from the chrom order checking and all other logged errors
	private int areAnyErrors(CatalogOrderVerifier chromOrderVerifier,
			MessageLogger messageLogger) {

		// A null verifier means the ORDER phase was skipped, and that counts as no order errors.
		boolean areOrderCheckingErrors = (chromOrderVerifier == null) ? false : chromOrderVerifier.areErrorsLogged();
		boolean areOtherErrors  = messageLogger.hasErrors();
		
		// Errors from either source make the result 1. Warnings alone never do.
		return ( areOrderCheckingErrors || areOtherErrors) ? 1 : 0;
	}

	private void logAndOutputMessages() {
		
		//Final summary of all errors & warnings
		String msg=String.format("Verify #ERROR: %d, #WARNING: %d.", mLogger.numErrors(), mLogger.numWarnings());
		mLogger.logInfo(msg);
		
		// A caller-supplied logger may have no log file.
		if (mLogger.getLogFile() != null) {
			msg += String.format(" See details in '%s'", mLogger.getLogFile().getPath());
		}
		
		//Also print the summary to standard out
		System.out.println(msg);
	}

	/**
	 * Return assigned value if not null, otherwise the default
	 * @throws VerifierExecutionException 
	 */
	private MessageLogger getMessageLogger(MessageLogger logger) throws VerifierExecutionException  {
		
		if (logger == null) {
			
			// The default log goes to the working directory as "<prefix>_verify.txt". Failure to
			// open it is fatal, not logged, because there is no logger yet.
			String logfilePath= System.getProperty("user.dir") + "/" + mCatalogFiles.getPrefix() + "_verify.txt";
			
			try {
				logger = new MessageLogger(logfilePath);
			}
			catch (IOException io) {
				String msg=String.format("Problem creating writer for log file '%s'. Msg: %s", logfilePath, io.getMessage());
				throw new VerifierExecutionException(msg);
			}
		}
		
		return logger;
	}
	
	private CatalogFiles getCatalogFiles(File mCatalogFile) throws VerifierInputException {
		
		try {
			// This also assigns the field as a side effect, besides returning it.
			mCatalogFiles = new CatalogFiles(mCatalogFile);
		}
		catch (CatalogFormatException e) {
			// Only the message is carried over; the original exception is not attached.
			throw new VerifierInputException(e.getMessage());
		}
		
		return mCatalogFiles;
	}

	private void verifyCatalogCommonCharacteristics() throws VerifierInputException {
		
		verifySupportingCatalogFilesExist(mCatalogFiles);   //Does it exist and is it newer?

		//columns.tsv exists?
		File columnsFile = mCatalogFiles.getColumnsFile();
		
		if (columnsFile != null) {
			try {
				//Ensure the columns file is parseable to column metadata info
			   ColumnMetaDataVerificationMessages msgs = mColumnMetaOps.verifyContents();
			   
			   logAnyWarnings(msgs, columnsFile);
				
			   logAnyErrors(msgs, columnsFile);
				
				logNoColumnsIfNecessary(mCatalogColumnsMap, columnsFile);
			 
			} catch (IOException e) {
				logError("Exception raised reading in columns.tsv file name: " + columnsFile.getAbsolutePath(), 100);
			}
		}

		//datasource.properties verification
		if (mCatalogDataSource == null) {
			// This also triggers when datasource.properties existed but failed to parse, so that
			// case logs both 112 and 101.
			logError("Failed to instantiate and verify data source properties. Unable to set some catalog characteristics.", 101);
		}
		else {
			mCatalogDataSource.verify(mValType, mLogger);
		}

		// Only the no-index-directory case (null) is reported here. An empty map was already
		// warned about when it was built.
		if (mBIORIndexMapColNameToFilePathMap==null) {
			 logInfo(String.format("No H2 indexes configured for '%s'", mCatalogFiles.getCatalogFile()));
		}
		
		//Black list files content may be warnings
		verifyBlackList(mCatalogFiles.getBlacklistFile(),   mCatalogColumnsMap);
		// Both blacklist files are checked against the same columns.tsv data. A missing file is
		// skipped here because it was already warned about in the existence checks.
		verifyBlackList(mCatalogFiles.getBlacklistBiorwebFile(),   mCatalogColumnsMap);
	}

	private void logNoColumnsIfNecessary(
			HashMap<String, ColumnMetaData> mCatalogColumns,
			File columnsFile) {
		// Logs error 102 when columns.tsv yielded no column entries, or failed to load.
		if (mCatalogColumnsMap == null || mCatalogColumnsMap.keySet().size() == 0) {
			 String msg= String.format("No columns were read from '%s'", columnsFile.getPath());
			 logError(msg, 102);
		}
		
	}

	private void logAnyErrors(ColumnMetaDataVerificationMessages msgs,
			File columnsFile) {
		List<String> errors = msgs.getErrors();
		if (!errors.isEmpty()) {
			// The header line is logged as info so it is not counted as an error itself. Each
			// message below is logged as error 103.
			String msg= String.format("Columns.tsv file '%s' has the following ERROR messages which could affect verification:", columnsFile.getPath());
		   logInfo(msg);
		}
		
		for (String error : errors) {
		  logError(error, 103);
		}
		
	}

	private void logAnyWarnings(ColumnMetaDataVerificationMessages msgs,
			File columnsFile) {
		List<String> warnings = msgs.getWarnings();
		if (!warnings.isEmpty()) {
			// The header is info; each message below becomes a warning.
			String msg= String.format("Columns.tsv file '%s' has the following WARNING messages:", columnsFile.getPath());
		   logInfo(msg);
		}
		
		for (String warning : warnings) {
		  logWarning(warning);
		}
		
	}

	/**
	 * Verifies that tabix, columns.tsv, datasource.properties and blacklist files exist and logs discrepancies
	 * @param catalog 
	 */
	private void verifySupportingCatalogFilesExist(CatalogFiles catalog) {
		
      File tabixIndexFile = catalog.getTabixIndexFile();
	   verifySupportingFileAsError(tabixIndexFile, ".tsv.bgz.tbi",  104);
	   
	   // A missing tabix index produces two errors: 104 from the existence check and 105 here.
	   if (tabixIndexFile != null && tabixIndexFile.exists()) {
	        //Ensure tabix file is newer than the catalog file
	        if (mCatalogFiles.getCatalogFile().lastModified() > tabixIndexFile.lastModified()) {
	           logError("Tabix index file timestamp is older than the catalog file.", 106);
	        }
	   }
	   else {
          logError("Cannot check to ensure tabix file is newer than catalog file since tabix file does not exist.", 105);
	   }
	   
	   verifySupportingFileAsError(catalog.getColumnsFile(), catalog.getPrefix() + ".columns.tsv", 107);
	   verifySupportingFileAsError(catalog.getDataSourceFile(), catalog.getPrefix() + ".datasource.properties", 108);

	   //Blacklist files (warnings if not exists)
	   verifySupportingFileAsWarning(catalog.getBlacklistFile(),        catalog.getPrefix() + ".columns.tsv.blacklist");
	   verifySupportingFileAsWarning(catalog.getBlacklistBiorwebFile(), catalog.getPrefix() + ".columns.tsv.blacklist.biorweb");
	}

	private void verifySupportingFileAsWarning(File file,  String fileDescription) {
		// A null file and a file that does not exist are treated the same.
		if (file == null || !file.exists()) {
			logWarning(fileDescription +  " file does not exist");
		}
	}

	private void verifySupportingFileAsError(File file,  String fileDescription, int code) {
		if (file == null || !file.exists()) {
			logError(fileDescription +  " file does not exist", code);
		}
	}

	/**
	 * Validates each biorIndex file is depicted in the columns.tsv file.
	 * Also ensures index is newer than catalog file or is not validated
	 * @param catalogFile 
	 * @return map of indexed column name to index file path, or null if there is no index directory
	 */
	private TreeMap<String,String> verifyBIORIndexFilenames(File catalogFile) {
		
		TreeMap<String,String> biorIndexMap = new TreeMap<String,String>();

		//If no idx dir, return null
		File indexDir = new File(mCatalogFiles.getDir() + File.separator + "index");
		// Null means there is no index directory, which is logged as info later. An empty map
		// means the directory exists but holds no usable H2 files, which is warned about below.
		if (! indexDir.isDirectory()) return null;
		
		File[] fList = indexDir.listFiles();
		
		if (fList != null) {
			for (File indexFile : fList) {

				// The name is derived for every file, but it is only used for .idx.h2.db files.
				String colNameIndexed = getColNameFromIndex(indexFile, mCatalogFiles.getPrefix());
				
				//Only this catalog's H2 index database files are considered
				if (indexFile.getName().endsWith(".idx.h2.db") && !colNameIndexed.equals(indexFile.getName().replace(".idx.h2.db", ""))) {
						
					if (mCatalogColumnsMap == null) {
						logWarning("Don't have columns.tsv to check index key '" + colNameIndexed +"'");
					}
					else if (mCatalogColumnsMap.get(colNameIndexed) == null) {
						logWarning("Index key '" + colNameIndexed + "' not found in columns.tsv.");
					}
					
					// A stale index is logged as error 109 and left out of the map, so order
					// checking never receives it. Equal timestamps pass because the test is
					// strictly greater.
					if (catalogFile.lastModified() > indexFile.lastModified()) {
                       String msg= String.format("Regenerate index for key '%s'. Catalog '%s' is newer than the index file '%s'", 
                    		   colNameIndexed, catalogFile.getPath() , indexFile.getPath());
                       logError(msg,  109);
                       
                    }
					else {
					   biorIndexMap.put(colNameIndexed, indexFile.getAbsolutePath());
					}
				}
				
			}
		}
		
		if (biorIndexMap.size() == 0) {
			logWarning("BIOR Index checking: No valid H2 database file names found in index subdirectory for catalog name: " + mCatalogFiles.getPrefix());
		}
		
		return biorIndexMap;
	}

	/**
	 * Extract the columm name from the index file name
	 * @param indexFile
	 * @param catalogPrefix
	 * @return
	 */
	private String getColNameFromIndex(File indexFile, String catalogPrefix) {
		
		String indexName = indexFile.getName();
		String suffix=".idx.h2.db";
		
		//If catalog prefix is MYCAT.vcf and index is MYCAT.MAF.idx.h2.db,
		//*and* we want column name to be MAF, also strip the prefix without its .vcf ending
		String catalogPrefixWithoutVcf = catalogPrefix.endsWith(".vcf") ? catalogPrefix.substring(0, catalogPrefix.length()- 4): catalogPrefix;
		
		String colName = indexName;
		
		if (colName.endsWith(suffix)) {
			colName = colName.substring(0,  colName.length() - suffix.length());   //remove h2.db suffix
		}
		
		// The full prefix is tried first. With prefix "MYCAT.vcf", "MYCAT.vcf.MAF.idx.h2.db" gives
		// "MAF" here, and "MYCAT.MAF.idx.h2.db" gives "MAF" through the branch below. A name
		// matching neither prefix is returned with only the suffix removed.
		if (colName.startsWith(catalogPrefix + ".")) {
			colName = colName.substring(catalogPrefix.length() + 1); //+1 for period. 
		}
		else if (colName.startsWith(catalogPrefixWithoutVcf + ".")) {
			colName = colName.substring(catalogPrefixWithoutVcf.length() + 1); //+1 for period. 
		}

		return colName;
	}

	/**
	 * Read in black list file if it exists and warn about any column names therein that are not in columns.tsv
	 */
	private void verifyBlackList(File blacklistFile, HashMap<String,ColumnMetaData> catalogColumnInfo) {
		
		//Missing file warning is raised elsewhere
		if (blacklistFile == null) return;
		
		// Without any column names no key can be checked, so the whole file is skipped with one
		// warning.
		if (catalogColumnInfo == null || catalogColumnInfo.keySet().size() == 0) {
		   String msg= String.format("Cannot verify content of '%s' as we have no columns.tsv info", blacklistFile.getPath());
		   logWarning(msg);
		   return;
		}
		
		BufferedReader rdr =  CatalogFileUtils.getBufferedReader(blacklistFile.getAbsolutePath());
		if (rdr == null) {
			String msg= String.format("Problem getting object to read blacklist file '%s'", blacklistFile.getPath());
			logError(msg,  110);
			return;
		}
		
		try {
			
			// A set, so a key listed several times is reported once.
			Set<String> unknownBlacklistKeys = new HashSet<String>();
			
			String line;
			while ((line=rdr.readLine()) != null) {
				
				String key=line.trim();
				
				//some lines may be comments
				if (key.startsWith("#")) continue;
				
				if (catalogColumnInfo.get(key)==null) {
				   unknownBlacklistKeys.add(line.trim());
				}
			}
			
			if (!unknownBlacklistKeys.isEmpty()) {
				String description = "columns";
				// Chooses singular or plural wording for the message.
				if (unknownBlacklistKeys.size() == 1) {
					description = "a column";
				}
				
				// Sorting keeps the message identical between runs regardless of hash order.
				List<String> sortedBlacklistKeys = new ArrayList<String>(unknownBlacklistKeys);
				Collections.sort(sortedBlacklistKeys);
			    String msg= String.format("'%s' contains %s not found in the columns.tsv file: %s", 
			    		blacklistFile.getPath(),  description,  StringUtils.join(sortedBlacklistKeys,",")  );
			
				logWarning(msg);
			}
		
			
		}
		catch (IOException io) {
			String msg= String.format("Issue reading blacklist file '%s'. Msg: %s", blacklistFile.getPath(), io.getMessage());
			logError(msg,  111);
		}
		finally {
			IOUtils.closeQuietly(rdr);
		}
	}

 //=========================
 //Message logging
 //=========================
	
   protected MessageLogger getLogger() {
	   return mLogger;
   }
	
   protected void setLogger(MessageLogger l) {
	   mLogger=l;
   }
   
   protected void logInfo(String msg) {
	   mLogger.logInfo(msg);
   }
   
   protected void logWarning(String msg) {
	   mLogger.logWarning(msg);
   }

   protected void logError(String msg, int code) {
	   mLogger.logError(msg, code);
   }
   
   //=========================
   //Order checking threaded 
   //=========================
	
    private CatalogOrderVerifierThread startCatalogOrderCheckingThread() throws VerifierInputException {
  	   CatalogOrderVerifier validator = new CatalogOrderVerifier(mReferenceInfo.getExpectedChrOrderList(),
				mCatalogFiles.getCatalogFile().getAbsolutePath(), mBIORIndexMapColNameToFilePathMap, mLogger);
    	   
  	   CatalogOrderVerifierThread thread = new CatalogOrderVerifierThread(validator);
  	   thread.start();
  	   
  	   return thread;
     }
    
    /**
     * Serial version of starting the chrom/position ordering verification thread
     * @param oneInXLinesToVerify 
     * @throws VerifierInputException
     */
    private CatalogOrderVerifier verifyChromosomeOrder( long oneInXLinesToVerify) throws VerifierInputException {
    	
    	// This runs on the calling thread and returns only after the whole catalog has been read.
    	// The index map may be null when there is no index directory.
    	CatalogOrderVerifier orderVerifier = new CatalogOrderVerifier(mReferenceInfo.getExpectedChrOrderList(),
    			mCatalogFiles.getCatalogFile().getAbsolutePath(), 
    			mBIORIndexMapColNameToFilePathMap, 
    			mLogger,
    			oneInXLinesToVerify);
    	orderVerifier.verify();
    	return orderVerifier;
    }
	//=========================
 //Main for quick unit testing
 //=========================
	
    /**
     * For testing, verifies the catalog given as the first argument
     */
    public static void main(String[] args)  throws Exception
    {
		 //Catalog file path is the first argument
		 File file = new File(args[0]);
		 
		 String catalogFilePath = file.getPath();
		 CatalogVerifier catalogValidator = new CatalogVerifier();
		 try {
			 // A null logger selects the default log file. The 0/1 result is the exit status; an
			 // exception exits with status 1.
			 System.exit(catalogValidator.verify(catalogFilePath, VAL_TYPE.STRICT, null, 1));
		 }
		 catch (Exception e) {
			 System.err.println("Exception raised in bior_verify_catalog: " + e.getMessage());
			 e.printStackTrace();
			 System.exit(1);
		 }
		 
	}

}
