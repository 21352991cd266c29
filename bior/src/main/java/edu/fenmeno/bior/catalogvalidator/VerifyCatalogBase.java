package edu.fenmeno.bior.catalogvalidator;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.MalformedJsonException;

import edu.fenmeno.bior.catalog.HumanBuildAssembly;
import edu.fenmeno.bior.util.validation.CatalogFileValidator;
import edu.fenmeno.pipes.history.ColumnMetaData;
import edu.fenmeno.pipes.history.ColumnMetaDataOperations;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.log4j.lf5.LogLevel;

/**
 * Validates a catalog file named <prefix>.tsv.bgz and the supporting files beside it, collecting
 * messages in a UniqOrderedMessageLogger. verify writes them to <prefix>_verifyCatalogLog.txt in
 * the working directory and returns 0 when no error was logged, 1 otherwise.
 */
public class VerifyCatalogBase 
{
    public int verify(String catalogFilePath, VAL_TYPE valLevel, Logger logger) throws VerifierInputException, VerifierExecutionException
    {
        int returnStatus = -1; // 0 when no errors were logged, 1 otherwise
        mCatalogFile = new File(catalogFilePath);
        // The prefix is set here because the log file name is built from it before
        // verifyCatalogFile checks the catalog name.
        setCatalogNamePrefix( mCatalogFile );
        mValType = valLevel;
        
        // create  the log file
        File logfilePath = new File( new File(".").getAbsolutePath()
                                  + "/"
                                  + getCatalogNamePrefix() 
                                  + "_verifyCatalogLog.txt" );
        BufferedWriter logWtr = null;
        try {
            logWtr = new BufferedWriter(new FileWriter(logfilePath));
        } catch (IOException io) {
            throw new VerifierExecutionException("Exception raised creating writer for log file: " + logfilePath.getAbsolutePath());
        }
        
        // perform the top-level and common catalog checks
        System.out.println("Checking common catalog characteristics for: " + catalogFilePath);
        // This must run first. It loads columns.tsv, the data source, the chromosome sizes and the
        // expected chromosome order that all later steps read. Input errors here throw and end the
        // run before any row is read.
        verifyCatalogCommonCharacteristics();
        
        // determine whether this is a positional catalog
        System.out.println("Assessing whether catalog is positional: " + catalogFilePath);
        Boolean isPositionalCatalog = null;
        try {
            isPositionalCatalog = isPositionalCatalog( mCatalogFile, mExpectedChrOrderList );
        } catch (VerifierExecutionException exec) {
             // The writer is closed on this path because the exception leaves verify.
             try { logWtr.close(); }
             catch (Exception e) { /* intentionally blank */ }
            throw exec;
        }
       
        // kick off the thread that checks the whole catalog file for order and indexes
        WholeCatalogValidationThread orderCheckThread = null;
        if ( isPositionalCatalog )
        {
            System.out.println("Kicking off whole-file order & index verification for: " + catalogFilePath);
            // The thread shares logWtr. join(0) waits with no time limit, so the whole-file check
            // finishes before row checks start and before other messages are written to the same
            // writer.
            orderCheckThread = startCatalogOrderCheckingThread( isPositionalCatalog, logWtr );
            // join & block until completed
            try { orderCheckThread.join(0);  }
            catch (InterruptedException e) 
            { 
                throw new VerifierExecutionException("Exception raised while trying to join whole-file order checking thread to current thread. Exception: " + e.getMessage());
            }
        }

        // verify each row of catalog file
        System.out.println("Kicking off row-by-row verification for: " + catalogFilePath);
        verifyCatalogRows( isPositionalCatalog );
        
        // log number of times each column was seen
        reportColumnUsage();

        // write the logged message statements as they occurred to file
        System.out.println("Writing logged information for catalog: " + catalogFilePath);
        // Messages from the common and row checks are written only after the order-check thread is
        // done with the writer.
        try { getLogger().writeOrderedMessages( logWtr ); }
        catch (IOException io) { 
            throw new VerifierExecutionException("Exception writing log statements to file: " + logfilePath + " Exception: " + io.getMessage());
        }
        
        // determine return status
        if ( orderCheckThread != null )
        {
            // The thread exists only for positional catalogs. The status is 0 only when neither it
            // nor the logger recorded an error.
            boolean areOrderCheckingErrors = orderCheckThread.areErrorsLogged();    
            returnStatus = ((!areOrderCheckingErrors) && (!getLogger().areErrorsLogged()))
                         ? 0
                         : 1;
        }
        else 
        {
            returnStatus = getLogger().areErrorsLogged() ? 1 : 0;
        }
        return returnStatus;
    }
    
    
    protected void verifyCatalogCommonCharacteristics() throws VerifierInputException
    {
        // verify the catalog file
        try { verifyCatalogFile(mCatalogFile); }
        catch (VerifierInputException in) {
            // rethrow to stop the run
            throw in;
        }
        // verify locations for supporting files
        
        // log error or warning if not exist
        verifySupportingCatalogFilesExist( mCatalogFile );
        
        // load columns.tsv file into catalog map
        if (mColumnsTsvFile != null)
        {
            // Later steps need columns.tsv: JSON checks, the blacklist check and the usage report.
            // Each of them logs a warning and skips its work when the column map is unset or
            // empty.
            if ( mColumnsTsvFile.exists() )
            {
                try {
                    ColumnMetaDataOperations colMetaOps = new ColumnMetaDataOperations();
                    mCatalogColumns = colMetaOps.load( mColumnsTsvFile.getCanonicalPath() );
                    // log any warning messages for invalid characters
                    List<String> warningMsgs = colMetaOps.validateContents( mColumnsTsvFile);
                    if (warningMsgs.size() > 0) {
                        for (String warning : warningMsgs) {
                            logMessage(warning, LogLevel.WARNING);
                        }
                    }
                    // If only a single entry was loaded from the columns.tsv file, log an error
                    if ( mCatalogColumns.keySet().size() == 1 )
                    {
                        logMessage("No columns were read from the columns.tsv for catalog: " + mCatalogFile.getAbsolutePath() + "\n", LogLevel.ERROR);
                    }
                } catch (IOException e) {
                    logMessage("Exception raised reading in columns.tsv file name: " + mColumnsTsvFile + "\n", LogLevel.ERROR);
                }
                
            } else {
                logMessage("Specified columns.tsv file does not exist: " + mColumnsTsvFile.getAbsolutePath() + "\n", LogLevel.ERROR);
            }
        } else {
            logMessage("No columns.tsv file was specified; mColumnsTsvFile is null. Cannot create CatalogColumnsMap object.", LogLevel.ERROR);
        }
        
        // verify datasource relevant elements
        File dataSourcePropFile = new File( getCatalogDir() + File.separator + getCatalogNamePrefix() + ".datasource.properties");
        // This returns null on any failure, which is logged as an error below.
        mCatalogDataSource = verifyDataSource( mCatalogFile, dataSourcePropFile, mCatalogListFileName, mValType);

        // Set the Chromosome and Reference Sequence related information required for position and variant checking
        if ( mCatalogDataSource != null )
        {
            if ( mCatalogDataSource.getHumanBuildValue() != null )
            {            
                // The build is compared by enum name. Only GRCh37 and GRCh38 set the reference
                // sequence, chromosome sizes and chromosome order. Otherwise mChrSizeMap stays
                // unset and tabix range checks are skipped with a warning.
                if ( mCatalogDataSource.getHumanBuildValue().name().equals(  HumanBuildAssembly.GRCh37.name() ) )
                {
                    mRefseqFileNm = hg37_Refseq;
                    // This throws VerifierInputException when the size or order file cannot be
                    // loaded, which ends the run.
                    initHumanReferenceInfo( mCatalogFile, hg37_ChrSizes, hg37_ChrOrder, getLogger() );
                } 
                else if ( mCatalogDataSource.getHumanBuildValue().name().equals(  HumanBuildAssembly.GRCh38.name() ) )
                {
                    mRefseqFileNm = hg38_Refseq;
                    initHumanReferenceInfo( mCatalogFile, hg38_ChrSizes, hg38_ChrOrder, getLogger() );
                } else {
                    logMessage("Unsure of human genome build. Value found in data source properties file was: [" + mCatalogDataSource.getHumanBuildValue().name() 
                                    +". Not setting chromosome reference info, and will not be checking these chomosome, position, or reference allele values in catalog.", LogLevel.WARNING);                    
                }
            } else {
                logMessage("Unsure of human genome build value. Not setting chromosome reference info, and will not be checking these chomosome, position, or reference allele values in catalog.", LogLevel.WARNING);
            }
        } else {
            logMessage("Failed to instantiate and verify data source properties. Unable to set some catalog characteristics.", LogLevel.ERROR);
        }
        // verify the contents of the index directory via its filenames
        mBIORIndexMap_colNameToFilePath = verifyBIORIndexFilenames( mCatalogFile );
        // Null means there is no index directory at all. An existing directory without usable
        // indexes gives an empty map and a warning instead.
        if (mBIORIndexMap_colNameToFilePath == null) {
            logMessage("Catalog has no H2 indexes configured: " + mCatalogFile, LogLevel.INFO);
        }
        // verify the blacklist
        File blacklistFile = new File( getCatalogDir() + File.separator + getCatalogNamePrefix() + ".columns.tsv.blacklist");
        verifyBlackList( blacklistFile, mCatalogColumns );
    }
    
    
    // Reads each non-header catalog row, checks its tabix and json content,
    // and for variant catalogs reports per chromosome how many _refAllele values match the reference sequence
    private void verifyCatalogRows(  boolean isPositionalCatalog )
    {
        VerifyHumanVariantCatalog humanVariantHelper = null;
        
        logMessage( "Starting catalog row-by-row checks. Date: " +
        		new SimpleDateFormat("MM.dd.yyyy 'at' HH:mm:ss z").format(Calendar.getInstance().getTime()), LogLevel.INFO );
        String prevChrProcessing = null;
        String chrProcessing = null;
        BufferedReader catalogRdr = null;
        int rowsInCatalog = 0;
        try
        {
            catalogRdr = FileUtils.getBufferedReader( mCatalogFile.getAbsolutePath() );
            String curCatalogRow = null;
            while ( (curCatalogRow = catalogRdr.readLine()) != null )
            {
                // Lines starting with '#' are headers and are neither counted nor checked.
                if ( curCatalogRow.startsWith("#") ) {
                    continue;
                }
                ++rowsInCatalog;
                
                // Every 100,000 data rows, progress and heap use are printed. Heap use is (total -
                // free) in megabytes, each divided by 1024 twice.
                if ( (rowsInCatalog % 100000) == 0 )
                {
                    System.gc();
                    System.out.println("Completed row-by-row validation on [" + rowsInCatalog +"] rows of catalog.");
                    System.gc();
                    // debugging and monitoring memory
                    double currentMemory = Runtime.getRuntime().totalMemory() / 1024L / 1024.0
                            - Runtime.getRuntime().freeMemory() / 1024L / 1024.0;
                    System.out.println("Memory used currently [" + currentMemory + "] megabytes.");
                } // end debug code
                
                // Unreadable rows are logged and skipped, but they are already included in
                // rowsInCatalog.
                CatalogTabixEntry tabixRowEntry = VerifyCatalogUtils.readCatalogRow( curCatalogRow, mLogger );
                // log an error and continue on to next row, unable to read in row entry properly
                if ( tabixRowEntry == null )
                {
                    logMessage("Catalog ValidatorBase.validate(): Could not read in catalog row as valid Tabix Entry: line: " + curCatalogRow, LogLevel.ERROR );
                    continue;
                }

                // For variant catalogs, keep track of how many _refAllele values match against the reference sequence
                if ((chrProcessing == null) || (!tabixRowEntry.getChromosome().equals(chrProcessing)))
                {
                    if ((chrProcessing != null) && (humanVariantHelper != null))
                    {
                        logMessage("Chromosome " +  chrProcessing + ": _refAllele values that DO match the reference sequence is [" + humanVariantHelper.getNumberRefAllelesMatchReferenceSequence() + "].", LogLevel.INFO);
                        String noMatchMessage = "Chromosome " +  chrProcessing + ": _refAllele values that DO NOT match the reference sequence is [" + humanVariantHelper.getNumberRefAllelesNotMatchReferenceSequence() + "].";
                        // If there were allele mis-matches, log them as an error
                        if (humanVariantHelper.getNumberRefAllelesNotMatchReferenceSequence() <= 0)
                            logMessage(noMatchMessage, LogLevel.INFO);
                        else
                            logMessage(noMatchMessage, LogLevel.ERROR);
                    }
                    
                    chrProcessing = tabixRowEntry.getChromosome();
                    if ( mCatalogDataSource.isVariantCatalog() ) 
                        humanVariantHelper = new VerifyHumanVariantCatalog(mChrSizeMap, chrProcessing, mRefseqFileNm, mLogger );
                }
                verifyCatalogRow(tabixRowEntry, isPositionalCatalog, humanVariantHelper );
            } // end while row loop
            // The last chromosome has no change after it, so its counts are logged here
            if ((chrProcessing != null) && (humanVariantHelper != null))
            {
                logMessage("Chromosome " +  chrProcessing + ": _refAllele values that DO match the reference sequence is [" + humanVariantHelper.getNumberRefAllelesMatchReferenceSequence() + "].", LogLevel.INFO);
                String noMatchMessage = "Chromosome " +  chrProcessing + ": _refAllele values that DO NOT match the reference sequence is [" + humanVariantHelper.getNumberRefAllelesNotMatchReferenceSequence() + "].";
                logMessage(noMatchMessage, humanVariantHelper.getNumberRefAllelesNotMatchReferenceSequence() <= 0 ? LogLevel.INFO : LogLevel.ERROR);
            }
            logMessage("Completed row-by-row validation. Number of rows in catalog [" + rowsInCatalog + "].\n", LogLevel.INFO);
        }
        catch (Throwable t) {
            // Any failure, unchecked ones included, ends the row loop. It is logged rather than
            // thrown, so verify still writes the log and returns a status.
            try { logMessage("Catalog ValidatorBase.validate(): Exception occurred: " + t.getMessage(), LogLevel.ERROR); 
                t.printStackTrace();
            }
            catch ( Exception e) { /* intentionally blank */ }
            t.printStackTrace();
        }
    }
    
    // Controller method for verifying catalog row's detailed contents
    private void verifyCatalogRow( CatalogTabixEntry catalogRowEntry, boolean isPositionalCatalog, VerifyHumanVariantCatalog humanVariantVerifyHelper ) throws Exception
    {
        // read the row in as golden json
        JsonObject catalogRowJsonObj = null;
        try 
        {
            // If parsing fails the object stays null. The checks below then fail and are logged by
            // the handler at the end, so one bad row never stops the run.
            catalogRowJsonObj = VerifyCatalogUtils.getJsonObject( catalogRowEntry.getJsonString() );
        } catch (JsonSyntaxException jse ) {
            logMessage("Exception parsing json value for tabix row =" + catalogRowEntry.getJsonString(), LogLevel.ERROR);
        }
        
        try 
        {
            validateRowTabix( catalogRowEntry, isPositionalCatalog ); // NOTE: This method ONLY CHECKS TABIX
            CatalogEntryGoldenJson catalogRowGolden = validateRowGoldenJson( catalogRowJsonObj, isPositionalCatalog );  // NOTE: This method ONLY CHECKS GOLDEN JSON
            // The helper is created in verifyCatalogRows for every variant catalog, so it is
            // present whenever this condition holds.
            if ( mCatalogDataSource.isHumanCatalog() && mCatalogDataSource.isVariantCatalog() && (mCatalogDataSource.getHumanBuildValue() != null) )
                humanVariantVerifyHelper.validateGoldenJson_Variant( catalogRowJsonObj, catalogRowGolden );
            else
                logMessage("Not performing variant checking. ", LogLevel.WARNING);
            
            // TODO: handle the return value for compareTabixToGolden...
            compareTabixToGoldenElements(catalogRowEntry, catalogRowGolden, isPositionalCatalog );
            validateRowJson( catalogRowEntry.getJsonString(), catalogRowJsonObj );
        } catch (Exception e) {
            logMessage("Exception: Exception in detailed catalog row checking. json value for tabix row =" + catalogRowEntry.getJsonString(), LogLevel.ERROR);
            e.printStackTrace();
        }
    }
    
    
    private void verifyCatalogFile( File catalogFile ) throws VerifierInputException
    {
        // verify the catalog file exists
        if ( !(CatalogFileValidator.catalogExists(catalogFile.getAbsolutePath())) )
        {
            throw new VerifierInputException("Catalog specified does not exist or is not readable: " + catalogFile.getAbsolutePath());
        }
        // acquire base catalog name
        setCatalogNamePrefix( catalogFile );
        // The prefix is the file name before ".tsv.bgz". It is unset or empty when the name lacks
        // that suffix at its end.
        if ( 
           (getCatalogNamePrefix() == null) ||
           (getCatalogNamePrefix().length() <= 0)
           )
        {
            throw new VerifierInputException("Couldn't get a valid catalog name based on the expected suffix name for catalog: " + catalogFile.getAbsolutePath());
        }
        // verify the expected catalog suffix is on the file
        if (!(CatalogFileValidator.hasExpectedSuffix(catalogFile.getAbsolutePath())) )
        {
            throw new VerifierInputException("Expected suffix name [.tsv.bgz] not found for catalog: " + catalogFile.getAbsolutePath());
        }
        setCatalogDir( catalogFile );
        // ensure catalog directory name is set properly
        if ( 
           ( getCatalogDir() == null ) ||
           ( getCatalogDir().length() == 0 )
           )
        {
            throw new VerifierInputException("Catalog directory not acquired successfully: " + getCatalogDir());
        }
    }
    
    private void verifySupportingCatalogFilesExist( File catalogFile )
    {
        File  catDir = catalogFile.getParentFile();
        String catalogNamePrefix = getCatalogNamePrefix();
        // verify columns.tsv exists
        mColumnsTsvFile = new File(catDir + File.separator + catalogNamePrefix + ".columns.tsv");
        if ( !FileUtils.fileExists( mColumnsTsvFile ) )
        {
            logMessage("File not exist: " + mColumnsTsvFile.getAbsolutePath(), LogLevel.ERROR);
        }
        // verify datasource.properties exists
        if ( !FileUtils.fileExists( new File(catDir + File.separator + catalogNamePrefix + ".datasource.properties") ) )
        {
            logMessage("File not exist: " + catDir + File.separator + catalogNamePrefix + ".datasource.properties", LogLevel.ERROR);
        }
        // verify blacklist exists
        if ( !FileUtils.fileExists( new File(catDir + File.separator + catalogNamePrefix + ".columns.tsv.blacklist") ) )
        {
            logMessage("File not exist: " + catDir + File.separator + catalogNamePrefix + ".columns.tsv.blacklist", LogLevel.WARNING);
        }
        // verify biorweb blacklist symlink exists, and resolved symlink is good
        File blackList_biorWebSymLink = new File(catDir + File.separator + catalogNamePrefix + ".columns.tsv.blacklist.biorweb");
        if (!FileUtils.fileExists(  blackList_biorWebSymLink )) 
        {
            logMessage("File not exist: " + catDir + File.separator + catalogNamePrefix + ".columns.tsv.blacklist.biorweb", LogLevel.WARNING);
        } else {
            if (!FileUtils.validSymLink(blackList_biorWebSymLink)) {
                logMessage("Unable to follow/resolve symlink for biorweb blacklist sym link file: " + blackList_biorWebSymLink.getAbsolutePath(), LogLevel.WARNING);
            }
        }
    }
    
    private TreeMap<String, String> verifyBIORIndexFilenames( File catalogFile )
    {
        TreeMap<String, String> biorIndexMap = new TreeMap<String, String>();
        
        File indexDir = new File( getCatalogDir() + File.separator + "index");
        // This returns null rather than an empty map when there is no index directory, so the
        // caller can tell the two cases apart.
        if ( !indexDir.isDirectory() )
            return null;
        File[] fList = indexDir.listFiles();
        for (File f : fList ) 
        {
            String fBaseNm = f.getName();
            // Index files are named <prefix>.<column>.idx.h2.db, with any ".vcf" removed from the
            // prefix. Example: prefix "00-All.vcf" becomes "00-All", and
            // "00-All.INFO.RS.idx.h2.db" yields column "INFO.RS".
            String tmpHack_indexname = getCatalogNamePrefix().replace(".vcf", ""); // index names are matched without ".vcf" in the catalog prefix
            if ( (fBaseNm.startsWith(  tmpHack_indexname  ))
                 && 
                 (fBaseNm.endsWith(".idx.h2.db"))
               )
            {
               //get the column name from the index file name
               String colNameIndexed = fBaseNm.substring( 
                       (tmpHack_indexname + '.').length(), fBaseNm.indexOf(".idx.h2.db")
                 );
               // An index is kept only if its column is in columns.tsv and the file is at least as
               // new as the catalog. Others get a warning.
               if ( mCatalogColumns == null || mCatalogColumns.get( colNameIndexed ) == null )
               {
                   logMessage("BIOR Index checking: Column name in BIOR index [" + colNameIndexed +"] not found in Columns.tsv list. Unusable Index: " + f.getAbsolutePath(), LogLevel.WARNING);
               }
               else {
                   // Also ensure that the catalog file has not been modified more recently than the index creation
                   if ( catalogFile.lastModified() > f.lastModified() )
                   {
                       logMessage("BIOR Index checking: Catalog file [" + catalogFile.getAbsolutePath() + "] is newer than the "
                                + "BIOR index found. Must regenerate BIOR Index: " + f.getAbsolutePath(), LogLevel.WARNING);
                   }
                   else {
                       biorIndexMap.put( colNameIndexed, f.getAbsolutePath() );
                   }
               }
            }
        }
        if ( biorIndexMap.size() == 0 )
        {
            // no valid index names were found for catalog
            logMessage("BIOR Index checking: No valid H2 database file names found in index subdirectory for catalog name: " + getCatalogNamePrefix(), LogLevel.WARNING);
        }
        return biorIndexMap;
    }
    
    
    private void verifyBlackList( File blacklistFile, HashMap<String, ColumnMetaData> catalogColumnInfo ) throws VerifierInputException
    {
        if ((catalogColumnInfo == null) || (catalogColumnInfo.keySet().size() == 0))
        {
            logMessage("Cannot verify the blacklist file content: CatalogColumnsMap is empty.", LogLevel.WARNING);
            return;
        }
        
        if ( (blacklistFile == null) || (!blacklistFile.exists()) )
        {
            logMessage("Cannot verify the blacklist file content. Expected blacklist file does not exist.", LogLevel.WARNING);
            return;
        }
        
        BufferedReader rdr = null;
        try {
            rdr = FileUtils.getBufferedReader( blacklistFile.getAbsolutePath() );
            String line = null;
            while ( (line = rdr.readLine()) != null ) {
                // Each line is trimmed and must equal a columns.tsv column name exactly. Lines
                // starting with '#' are comments.
                if (    
                        ( (line.trim().startsWith("#")) ) ||
                        ( (catalogColumnInfo.get( line.trim() ) != null) ) 
                   )
                {   continue; }
                
                logMessage("The blacklist file contains a column name not found in the columns.tsv file: " + line.trim(), LogLevel.WARNING);
            }
        } catch (IOException io) {
            // A read error on the blacklist ends the run.
            throw new VerifierInputException("Exception reading blacklist file: " + blacklistFile.getAbsolutePath());
        }
    }
    
    private CatalogDataSource verifyDataSource( File ourCatalogFile, File dataSourceFile, String catalogListPathNm, VAL_TYPE valType )
    {
        CatalogDataSource catalogDataSrc = null;
        try {
            catalogDataSrc = new CatalogDataSource( dataSourceFile, mLogger );
            if ( catalogDataSrc != null )
            {
                catalogDataSrc.verify( mCatalogFile, catalogListPathNm, mValType );
            }
            return catalogDataSrc;
        } catch (Exception e) {
            String msg = "Exception raised while verifying data source properties: " + e.getMessage();
            logMessage(msg, LogLevel.ERROR);
        }
        return  null;
    }
    
    // Checks the tabix elements of a row: for positional catalogs the positions must be within
    // the chromosome size range; for non-positional catalogs the chromosome value should be empty
    protected void validateRowTabix( CatalogTabixEntry catalogRowEntry, boolean isPositionalCatalog ) throws Exception
    {

        if ( isPositionalCatalog )
        {
            if ( mChrSizeMap != null )
            {
                // A null result means the row's chromosome is not positional.
                Boolean inRange = validateTabixPositionsInChrRange( catalogRowEntry, isPositionalCatalog);
                // Tabix checks
                if ( inRange == null )
                {
                    logMessage("Non-positional catalog entry found within positional catalog. chromosome value: " + 
                                catalogRowEntry.getChromosome(), LogLevel.WARNING );
                }
                else if ( !inRange )
                {
                    logMessage("Tabix values found to not be in correct chromsomal size range: " + catalogRowEntry.getCatalogTabixLine(), LogLevel.WARNING);
                }
            }
            else
            {
                logMessage("The catalog was found to be positional, but the chromosome size map is not set. Cannot validate tabix positions for catalog.", LogLevel.WARNING);
            }
        }
        else  // !isPositionalCatalog
        {
            validateTabixNonPositional( catalogRowEntry );
        }
    }
    
    // Check the coordinates in the tabix values for correct range
    // null return if the row's tabix chromosome is not positional.
    private Boolean validateTabixPositionsInChrRange( CatalogTabixEntry tabixEntry, boolean catalogIsPositional) throws Exception
    {
        Boolean result = null;

        // This will only be the case if the parsed catalog was determined to be positional, but 
        // an empty tabix entry was or unrecognizable chromosome value was found
        if ( 
                ( catalogIsPositional ) &&
                ( !VerifyCatalogUtils.isChromosomePositional( tabixEntry ))
           )
        {
            // A row whose chromosome is not positional is never range-checked. Both branches
            // return null, and validateRowTabix logs null as a non-positional entry.
            if ( 
                 VerifyCatalogUtils.isMinBPPositional(tabixEntry) &&
                 VerifyCatalogUtils.isMaxBPPositional(tabixEntry)
               )
            {
                return null;
            } 
            else 
            {
                logMessage("Tabix chromosome is not positional but the _minBP or _maxBP appears to be positional. " + 
                        "Please verify content for catalog row containing: " + 
                        " _landmark: " + tabixEntry.getChromosome() + " _minBP: " + tabixEntry.getMinPosition() + " _maxBP: " + 
                        tabixEntry.getMaxPosition(), LogLevel.WARNING );
                return null;
            }
        }

        // Both ends are checked independently, so each out-of-range end gets its own error.
        boolean minInRange = inChromosomeRange( tabixEntry.getChromosome(), tabixEntry.getMinPosition() );
        boolean maxInRange = inChromosomeRange( tabixEntry.getChromosome(), tabixEntry.getMaxPosition() );
        
        if ( !minInRange )
            logMessage("Tabix start position not in valid chromosome size range.  Chr: " + tabixEntry.getChromosome() + " Chr Max Position: " + mChrSizeMap.get( tabixEntry.getChromosome()) + 
                    " Tabix entry start position: " + tabixEntry.getMinPosition(), LogLevel.ERROR );
        if ( !maxInRange )
            logMessage("Tabix stop position not in valid chromosome size range.  Chr: " + tabixEntry.getChromosome() + " Chr Max Position: " + mChrSizeMap.get( tabixEntry.getChromosome()) +
                    " Tabix entry stop position: " + tabixEntry.getMaxPosition(), LogLevel.ERROR );
        
        result = minInRange && maxInRange;
        
        return result;
    }
    
    
    private void validateTabixNonPositional( CatalogTabixEntry tabixEntry) throws Exception
    {
        // check to make sure the chromosome value is blank
        if (VerifyCatalogUtils.isChromosomePositional(tabixEntry)) {
            logMessage("Non-positional, non-variant catalog has unexpected non-empty tabix chromosome value of: " + tabixEntry.getChromosome(), LogLevel.WARNING);
        }
    }
    
   
    // Reads the golden json values _landmark, _minBP and _maxBP of a row into a CatalogEntryGoldenJson object,
    // logging warnings for missing or non-numeric positions
    protected CatalogEntryGoldenJson validateRowGoldenJson( JsonObject catalogRowJson, boolean catalogIsPositional )
    {
        CatalogEntryGoldenJson catalogRowGolden = new CatalogEntryGoldenJson();
        
        // json goldens -- catalog elements
        try {
            Set<String> validChrs = null;
            // An unset or empty size map passes null, meaning there is no chromosome list to check
            // _landmark against.
            if ((mChrSizeMap != null) && (mChrSizeMap.size() > 0))
                validChrs = mChrSizeMap.keySet();
            String chr = VerifyCatalogUtils.validateGoldenJsonLandmark( catalogRowJson, catalogIsPositional, validChrs, mLogger );
            if ( chr != null ) 
                catalogRowGolden.setChr(chr);
        
            // Check _minBP, _maxBP are an actual primitive number
            int jsonGolden_Minbp = -1;
            // Positions are stored only when the value is a JSON number. A missing value is a
            // warning only for positional catalogs; a non-number is always a warning. getAsInt
            // truncates fractions, e.g. 10.7 is stored as 10.
            JsonPrimitive minBPPrim =  VerifyCatalogUtils.getJsonPrimitive(catalogRowJson, "_minBP" );
            if ( minBPPrim == null ) 
            {
                if (catalogIsPositional) 
                    logMessage("_minBP golden value is not in JSON String or is not a JsonPrimitive type, but is expected in positional catalog entry. row id: " 
                                + catalogRowJson.get("_id").getAsString(), LogLevel.WARNING);
            } else if ( ! minBPPrim.isNumber() ) 
            {
                logMessage("_minBP golden value is not in JSON Number. row id: " + catalogRowJson.get("_id").getAsString(), LogLevel.WARNING);
            } else
            {
                jsonGolden_Minbp = minBPPrim.getAsInt();
                catalogRowGolden.setMinBP(jsonGolden_Minbp);
            }
            
            int jsonGolden_Maxbp = -1;
            JsonPrimitive maxBPPrim =  VerifyCatalogUtils.getJsonPrimitive(catalogRowJson, "_maxBP" );
            if ( maxBPPrim == null ) {
                if (catalogIsPositional) 
                    logMessage("_maxBP golden value is not in JSON String or is not a JsonPrimitive type. row id: " + catalogRowJson.get("_id").getAsString(), LogLevel.WARNING);
            } else if ( ! maxBPPrim.isNumber() ) {
                logMessage("_maxBP golden value is not in JSON Number. row id: " + catalogRowJson.get("_id").getAsString(), LogLevel.WARNING);
            } else {
                jsonGolden_Maxbp = maxBPPrim.getAsInt();
                catalogRowGolden.setMaxBP(jsonGolden_Maxbp);
            }
        } catch (Exception e ) {
            logMessage("Exception creating object from golden attributes. row id: " + catalogRowJson.get("_id").getAsString(), LogLevel.WARNING);
        }
        
        return catalogRowGolden;
    }
    
    
    protected boolean compareTabixToGoldenElements( CatalogTabixEntry tabixRowEntry, CatalogEntryGoldenJson goldenVariant, boolean catalogIsPositional ) throws Exception
    {
        // json goldens -- catalog elements
        String jsonLandmarkChr = goldenVariant.getChr();
        
        // Checks stop at the first failure, so a row reports at most one mismatch from this
        // method.
        boolean rowChrIsPositional = VerifyCatalogUtils.isChromosomePositional( tabixRowEntry );
        // In a positional catalog only rows with a positional chromosome are compared to
        // _landmark. Non-positional rows skip that comparison but still need golden _minBP and
        // _maxBP below. In a non-positional catalog the chromosome is compared only when it is not
        // positional and _landmark is present.
        if ( catalogIsPositional )
        {
            // Rows without a positional chromosome are allowed within a positional catalog
            if ( rowChrIsPositional )
            {
                if (!tabixRowEntry.getChromosome().equals(jsonLandmarkChr)) 
                {
                    logMessage( "Tabix chr [" + tabixRowEntry.getChromosome() + 
                            "] not string-equal to _landmark golden value [" + jsonLandmarkChr + "], but is positional catalog entry and should be equal, and present.", LogLevel.ERROR );
                    return false;
                }
            }
        }
        else  // !catalogIsPositional
        {
            // if string equal, then good regardless; if not equal, then bad
            if ( !rowChrIsPositional &&
                 (jsonLandmarkChr != null) &&
                 (!tabixRowEntry.getChromosome().equals(jsonLandmarkChr)) )
            {
                logMessage( "Tabix chr [" + tabixRowEntry.getChromosome() + 
                                "] not equivalent to _landmark golden value [" + jsonLandmarkChr + "], for non-positional catalog entry and should be.", LogLevel.ERROR);
                    return false;
            }
        }
        
        // json goldens -- positional 
        Integer jsonGoldenInt_minBP = goldenVariant.getMinBP();
        // Positions are compared whenever the golden value exists, in both kinds of catalog. A
        // missing value is an error only in a positional catalog.
        if (jsonGoldenInt_minBP != null) {
            if (tabixRowEntry.getMinPosition().intValue() != jsonGoldenInt_minBP.intValue()) {
                logMessage( "Tabix start position [" + tabixRowEntry.getMinPosition() + "] not equal to golden _minBP value ["
                                    + jsonGoldenInt_minBP + "].", LogLevel.ERROR);
                return false;
            }
        }
        else if (catalogIsPositional)
        {
            logMessage("Json Golden _minBP is null but catalog is positional.", LogLevel.ERROR);
            return false;
        } 
        
        Integer jsonGoldenInt_maxBP = goldenVariant.getMaxBP();
        if (jsonGoldenInt_maxBP != null) {
            if (tabixRowEntry.getMaxPosition().intValue() != jsonGoldenInt_maxBP.intValue())
            {
                logMessage( "Tabix start position [" + tabixRowEntry.getMaxPosition() + "] not equal to golden _maxBP value ["
                        + jsonGoldenInt_maxBP + "].", LogLevel.ERROR);
                return false;
            }
        }
        else if (catalogIsPositional)
        {
            logMessage("Json Golden _maxBP is null but catalog is positional.", LogLevel.ERROR);
            return false;
        }
        
        // positional elements are expected, so perform these checks -- i.e., that tabix start is <= tabix stop
        if (catalogIsPositional)
        {
            // Example: a tabix start of 100 with a stop of 99 fails, while equal start and stop (a
            // one-base feature) passes.
            if (  tabixRowEntry.getMaxPosition().intValue() < tabixRowEntry.getMinPosition().intValue() ) 
            {
                logMessage("Tabix stop position [" + tabixRowEntry.getMaxPosition() + "] less than tabix start position ["
                        + tabixRowEntry.getMinPosition() + "]. Invalid catalog format.", LogLevel.ERROR);
                return false;
            }
            
            // golden _minBP must not be greater than golden _maxBP
            if (
                    ( jsonGoldenInt_minBP != null ) &&
                    ( jsonGoldenInt_maxBP != null ) &&
                    ( jsonGoldenInt_maxBP.intValue() < jsonGoldenInt_minBP.intValue() )    
               )
            {
                logMessage("Golden _maxBP stop position [" + jsonGoldenInt_maxBP+ "] less than golden _minBP start value ["
                        + jsonGoldenInt_minBP + "]. Invalid catalog format.", LogLevel.ERROR);
                return false;
            }
        }
        
        return true;
    }
    
    
    private boolean inChromosomeRange( String chr, int pos)
    {
        // Size-map keys have "chr" removed, so the chromosome must be in that form to be found,
        // e.g. "1" rather than "chr1".
        Integer chrSize = mChrSizeMap.get(chr);
        
        if ( VerifyCatalogUtils.isEmpty(chr) )
        {
            logMessage("Chromosome value is empty. Cannot check position [" + pos + "] for chromosome value.", LogLevel.ERROR);
            return false;
        }
        
        if ( chrSize == null ) 
        {
            logMessage("Chromosome value not found in chromosome size map: " + chr + " Cannot check position [" + pos + "] for chromosome value.", LogLevel.ERROR);
            return false;
        }
        // Positions are 1-based and inclusive. For a size of 1000, positions 1 and 1000 pass while
        // 0 and 1001 fail. Callers log the failure.
        if ( (pos < 1) || (pos > chrSize) ) 
        {
            return false;
        } else {
            return true;
        }
    }
    
    
    // make sure json has no "." in property name
    // make sure the JSON matches column info
    // verify data types for values
    protected void validateRowJson( String catalogRowJsonStr, JsonObject catalogRowJsonObj ) throws Exception
    {
        // check Json for invalid elements, period in key
        JsonReader jsonRdrFromTabix = new JsonReader( new InputStreamReader(new ByteArrayInputStream( catalogRowJsonStr.getBytes("UTF-8") )) );
        // The raw row text is re-read with a new strict reader, separately from the parsed
        // JsonObject. The reader is closed right after, whatever the result.
        boolean keysAndQuotingValid = traverseJsonForInvalidJson( jsonRdrFromTabix);
        jsonRdrFromTabix.close();
        if ( !keysAndQuotingValid )
            logMessage("ERROR: Catalog row json has invalid elements: " + catalogRowJsonStr, LogLevel.ERROR);
        
        if ( ( mCatalogColumns != null ) &&
               ( mCatalogColumns.keySet().size() > 0 )
           )
        {
            List<String> columnsNotFoundInJson = traverseJsonByColumn(catalogRowJsonObj, mCatalogColumns);
            // These lists gather distinct names across all rows; the indexOf test keeps each name
            // once.
            if ( columnsNotFoundInJson.size() > 0 )
            {
                // Add these to the global list that logs columns not found in some json rows
                for (String jsonKey : columnsNotFoundInJson)
                    if ( mCatalogColsNotFoundInSomeJsonRows.indexOf(jsonKey) < 0 )
                        mCatalogColsNotFoundInSomeJsonRows.add(jsonKey);
            }
            
            List<String> jsonKeysNotFoundInColInfo = traverseJsonByJsonKey( catalogRowJsonObj, mCatalogColumns );
            if ( jsonKeysNotFoundInColInfo.size() > 0 )
            {
                // Add these to the global list that logs json keys not found in columns.tsv
                for (String jsonKey : jsonKeysNotFoundInColInfo)
                    if ( mJsonKeysNotFoundInColumnsTsv.indexOf(jsonKey) < 0 )
                        mJsonKeysNotFoundInColumnsTsv.add(jsonKey);
            }
        } else {
        // log warning that no column or row json parsing was performed; not optimum, but not killer either
        logMessage( "Unable to check Row's JSON by Catalog columns.tsv info, or by Json key. No columns.tsv info was found for catalog.",
                    LogLevel.WARNING );
        }
    }
    
    
    // Called per row, for each column in columns.tsv: retrieve the json value from the catalog row for the column name.
    // Returns the column names that were not found in the row's json, or null on exception.
    protected List<String> traverseJsonByColumn( JsonObject catalogRowJsonObj, HashMap<String, ColumnMetaData> columnInfo) throws Exception
    {
        List<String> columnsNotFoundInJson = new ArrayList<String>();
        
        // Loop through each property/column definition found in the columns.tsv file
        String curColNameChecking = null;  // kept for logging which column we were checking when an exception occurs
        
        try
        {
            // Every columns.tsv column is looked up in every row. The returned list holds the
            // columns absent from this row only.
            for (String colName : columnInfo.keySet() )
            {
                curColNameChecking = colName;
                // get json value from catalog to compare data type in other routine
                Object jsonObjFound = getJsonValueForCatalogColumn( colName, catalogRowJsonObj, columnInfo.get( colName ) );
                if ( jsonObjFound == null ) 
                {
                    columnsNotFoundInJson.add( colName );
                } else {
                    // we found a match, keep track of the occurrence
                    incrementNumberOfTimesKeySeenInCatalog( columnInfo.get( colName ).getColumnName() );
                }
            } // end column loop
            return columnsNotFoundInJson;
        } catch ( MalformedJsonException jsonExc ) {
            String msg = "Exception parsing thru Json for Catalog Column ["+ curColNameChecking + "] & Row: Exception: " + jsonExc.getMessage();
            System.err.println( msg );
            logMessage( msg, LogLevel.ERROR);
            return null;
        } catch (Exception e) {
            String msg = "Exception parsing thru Json for Catalog Column ["+ curColNameChecking + "] & Row: Exception: " + e.getMessage();
            System.err.println( msg ); 
            logMessage( msg, LogLevel.ERROR);
            return null;
        }
    }
    
    
    // For each json key in the json catalog row, get the json value == java data type
    // Check that the json key is also a column in the columns.tsv for the catalog file
    protected List<String> traverseJsonByJsonKey( JsonObject catalogRowJsonObj, HashMap<String, ColumnMetaData> columnKeyToMetaMap ) throws Exception
    {
        // This is the top-level call, so keys are compared to column names as they are, with no
        // parent prefix.
        return traverseJsonByJsonKey( catalogRowJsonObj, columnKeyToMetaMap, null );
    }
    
    
    // For each json key in the json catalog row, get the json value == java data type
    // Check that the json key is also a column in the columns.tsv for the catalog file, and that the data types match
    // parentJsonKeyName -- json key name of the JsonObject that we are parsing through
    protected List<String> traverseJsonByJsonKey( JsonObject catalogRowJsonObj, HashMap<String, ColumnMetaData> columnKeyToMetaMap, String parentJsonKeyName ) throws Exception
    {
        List<String> jsonObjsNotInColumnInfo = new ArrayList<String>();
        
        Object currentJsonObj = null;
        for ( Map.Entry<String, JsonElement> thisEntry : catalogRowJsonObj.entrySet() )
        {
            String nextJsonKey = thisEntry.getKey();
            JsonElement nextJsonElement = thisEntry.getValue();
            currentJsonObj = getJavaObjForJSON( nextJsonKey, nextJsonElement, columnKeyToMetaMap, jsonObjsNotInColumnInfo );
            // A nested object gets null back from getJavaObjForJSON after its own recursive check,
            // so it is neither warned about nor matched against columns here.
            if ( (currentJsonObj == null)  && (!nextJsonElement.isJsonObject()) )
            {
                logMessage( "No Java Object could be created for Json Object: JSON Key [" + nextJsonKey + "] JSON Element [" + nextJsonElement.toString() + "] .",
                        LogLevel.WARNING );
            } 
            else if (currentJsonObj != null)
            {
                // find the columns.tsv column name matching this json key
                boolean foundCatColNameForJson = false;
                String curKey = null;
                String matchedCatalogColNm = null;
                for (String definedColName : columnKeyToMetaMap.keySet() )
                {
                    
                    // A nested key is matched as "<parent>.<key>" followed by '.' or the end of
                    // the column name. Example: parent "INFO" and key "RS" match column "INFO.RS"
                    // or "INFO.RS.x" but not "INFO.RSX". Only the immediate parent name is used,
                    // because the recursive call passes the nested key alone.
                    if ( parentJsonKeyName != null )
                    {
                        curKey = parentJsonKeyName + '.' + nextJsonKey;
                        // for performance, maybe use compiled regexs rather than recreating upon each usage
                        Pattern keyCombo = Pattern.compile(Pattern.quote(parentJsonKeyName) + "\\." + Pattern.quote(nextJsonKey) + "(\\.|$)");
                        Matcher keyComMatcher = keyCombo.matcher(definedColName);
                        if ( keyComMatcher.matches() ) {
                            foundCatColNameForJson = true;
                            matchedCatalogColNm = definedColName;
                            break;
                        }
                    } else {
                        curKey = nextJsonKey;
                        if  ( definedColName.equals(curKey) ) {
                            foundCatColNameForJson = true;
                            matchedCatalogColNm = definedColName;
                            break;
                        }
                    }
                } // end column list found loop
                if ( foundCatColNameForJson && (matchedCatalogColNm != null) )
                {
                    ColumnMetaData catColumnDefinition = columnKeyToMetaMap.get( matchedCatalogColNm );
                    if (catColumnDefinition == null) {
                        logMessage("Catalog column name [" + matchedCatalogColNm + "] not found in catalog column map. Cannot check data type.", LogLevel.WARNING);
                        continue;
                    }
                    if (!(dataTypesMatch( currentJsonObj, catColumnDefinition )))
                    {
                        String msg = "Data type does not match between json [" + currentJsonObj.getClass().getName() + "] and columns.tsv ["
                                      + catColumnDefinition.getType() + "] for matched catalog column key: " + matchedCatalogColNm + "\n";
                        logMessage( msg, LogLevel.ERROR);
                    }
                } else {
                    // curKey holds the key composed on the last loop pass. With an empty column
                    // map it stays null.
                    jsonObjsNotInColumnInfo.add( curKey );
                    logMessage("No Catalog Column Name found for Json Object Found: JSON [" + nextJsonElement.toString() + "] JSON Key [" + curKey + "].", 
                                LogLevel.ERROR );
                }
            } // end currentJsonObj is null
        } // end each json key loop
        return jsonObjsNotInColumnInfo;
    }
    
    
    // Depending upon the json object presented for the key, 
    // determine whether we need to traverse thru the object
    // and retrieve the java value for the object.
    // Return the java value, or null if no value was acquired (always null for nested json objects)
    protected Object getJavaObjForJSON( final String jsonKey, final JsonElement jsonElement,  
            final HashMap<String, ColumnMetaData> columnKeyToMetaMap, List<String> jsonObjectsNotInColumnInfoMap ) throws Exception
    {
        Object currentJsonObj = null;
        // The period warning is logged for every key at every nesting level.
        if ( jsonKey.contains(".") ) 
            logMessage("JSON key has a period within it; This is not recommended. Key: " + jsonKey, LogLevel.WARNING );
        if ( jsonElement.isJsonNull() )
        {
            logMessage("traverseJsonByJsonKeyset(): json value is a JSON-null for key: " + jsonKey, LogLevel.WARNING);
        }
        else if ( jsonElement.isJsonObject() ) 
        {
            currentJsonObj = jsonElement.getAsJsonObject();
            // Keys not found in the nested object are appended to the caller's list, so the list
            // returned at the top covers all nesting levels.
            List<String> jsonKeysNotFoundInCols = traverseJsonByJsonKey(jsonElement.getAsJsonObject(), 
                                            columnKeyToMetaMap, jsonKey);
            // accumulate the keys not found from the nested object
            if ( (jsonKeysNotFoundInCols != null) && (jsonKeysNotFoundInCols.size() > 0) )
                jsonObjectsNotInColumnInfoMap.addAll( jsonKeysNotFoundInCols );
            currentJsonObj = null; // nested values were already checked by the recursive traversal
        }
        else if ( jsonElement.isJsonArray() ) 
        {
            JsonArray jsonArrVal = jsonElement.getAsJsonArray();
            // Arrays are returned as the JsonArray itself; dataTypesMatch then checks only the
            // declared count.
            currentJsonObj = jsonArrVal;
        }
        else if ( jsonElement.isJsonPrimitive() )
        {
            JsonPrimitive jsonPrimVal = jsonElement.getAsJsonPrimitive();
            if ( jsonPrimVal.isBoolean() )
            {
                Boolean boolVal = jsonPrimVal.getAsBoolean();
                currentJsonObj = boolVal;
            } 
            else if ( jsonPrimVal.isNumber() )
            {
                currentJsonObj =   jsonNumberToJavaNumber( jsonPrimVal );
            }
            else if ( jsonPrimVal.isString() )
            {
                String strVal = jsonPrimVal.getAsString();
                if ( strVal != null )
                {
                    currentJsonObj = strVal;
                }
            }
        } else {
            logMessage("traverseJsonByJsonKeyset(): haven't found a json datatype for json key: " + jsonKey, LogLevel.ERROR);
            currentJsonObj = null;
        }
        return currentJsonObj;
    }
    
    
    // Get the column definition, and check what the data is against columns.tsv info
    // Return true or false whether the correct type was identified
    protected boolean dataTypesMatch( Object jsonObj, ColumnMetaData columnDefinition )
    {
        // check data type
        ColumnMetaData.Type definedDataType = columnDefinition.getType();
        // Count "." means a list and "1" a single value. A string or array matches only with one
        // of these counts.
        String definedCount = columnDefinition.getCount();  // either '.' or '1' are expected
        
        // see whether we have a boolean value
        if ( ( jsonObj instanceof Boolean ) &&
             ( definedDataType.equals(  ColumnMetaData.Type.Boolean ) ) 
           )
        {
            return true;
        }
        
        // see whether we have an integer or long value
        if ( 
             ( ( jsonObj instanceof Integer ) || (jsonObj instanceof Long) )&&
             ( definedDataType.equals(  ColumnMetaData.Type.Integer ) ) 
           )
        { return true; }

        // see whether we have a decimal value
        if ( 
             ( ( jsonObj instanceof Float ) || ( jsonObj instanceof Double ) || ( jsonObj instanceof BigDecimal ) ) &&
             ( definedDataType.equals(  ColumnMetaData.Type.Float ) ) 
           )
        { return true; }
        
        // see whether we have a string or list of strings
        if ( 
                 (jsonObj instanceof String) && 
                     (  
                        ( definedDataType.equals(  ColumnMetaData.Type.String ) ) 
                        && ( definedCount.equals(  "1" ) ) 
                     ) 
           )
        {
            return true;
        }
        else if ( 
                  ( jsonObj instanceof JsonArray ) &&
                  ( definedCount.equals(  "." ) ) 
            )
        { 
            return true; 
        }
        return false;
    }
    
    
    // Retrieve the json value for a columns.tsv column name, which may be key.key(.key...) for nested json objects.
    // Returns null if no value is found for the column name.
    private Object getJsonValueForCatalogColumn( String columnName, JsonObject jsonObj, ColumnMetaData catalogCol ) throws Exception
    {
        String[] columnNameElems = null;
        
        // get the sub-elements for parent/child elements
        if ( !(columnName.contains(".")) )
        {
            columnNameElems = new String[1];
            columnNameElems[0] = columnName;
        } else {
            columnNameElems = columnName.split("\\.");
            if (columnNameElems.length < 1)
            {
                String msg = "Bad column name format. Less than one element: " + columnName;
                throw new Exception( msg );
            }
        }
        
        try 
        {
            // Iterate thru nested json entries to get to child-most json element
            Object currentJsonObj = jsonObj;
            Iterator<String> columnNameElemItr = Arrays.asList(columnNameElems).iterator();
            while ( columnNameElemItr.hasNext() )
            {
                String colElem = columnNameElemItr.next();
                JsonElement jsonElem = null;
                // If a non-object (array or primitive) is reached while keys remain, jsonElem
                // stays null and the method returns null. So "a.b" finds nothing when "a" is an
                // array.
                if (currentJsonObj instanceof JsonObject ) 
                {
                    JsonObject currentJson = (JsonObject) currentJsonObj;
                    jsonElem = currentJson.get( colElem );
                }
                if ( jsonElem == null) 
                {
                    // no json value exists for this column in this row
                    return null;
                }
                // attempt to get the json element back from json object for each of the column names
                else if ( jsonElem.isJsonObject() )
                {
                    JsonObject embeddedJsonObj = jsonElem.getAsJsonObject();
                    if (embeddedJsonObj == null)
                    {
                        logMessage("Embedded json object retrieval was null for column name [" + columnName + "] and column name element["
                                   + colElem + "].", LogLevel.WARNING);
                        return null;
                    } else {
                        // check if this element was the last element of the column name array list
                        if (!(columnNameElemItr.hasNext()))
                        {
                            return embeddedJsonObj;
                        }
                        // The next key is consumed here and resolved against the embedded object
                        // by a single-key recursive call. Keys after it are handled by the next
                        // loop pass on the returned value. Example: for "INFO.DB.x", "INFO" is
                        // found here, "DB" by the recursion, and "x" in the following iteration.
                        String nextColNameElement = columnNameElemItr.next();
                        
                        // It will be null if a match was not found further down the line
                        Object foundObj = getJsonValueForCatalogColumn( nextColNameElement, embeddedJsonObj, catalogCol );
                        currentJsonObj = foundObj;  // Recursive
                    }
                } // end jsonElem object check
                else if ( jsonElem.isJsonArray() )
                {
                    JsonArray jsonArr = jsonElem.getAsJsonArray();
                    currentJsonObj = jsonArr;
                    // This keeps the largest array length seen for the column. reportColumnUsage
                    // reports it for String columns with count ".".
                    setMaxValuesForKeyIfGreater( catalogCol.getColumnName(), jsonArr.size() );  // keep track of the number of elements in the array
                }
                else if ( jsonElem.isJsonPrimitive() )
                {
                    JsonPrimitive jsonPrim = jsonElem.getAsJsonPrimitive();
                    if (jsonPrim.isJsonNull())
                    {
                        currentJsonObj = jsonPrim;
                    } 
                    else if ( jsonPrim.isBoolean() )
                    {
                        currentJsonObj = jsonPrim.getAsBoolean();
                    } 
                    else if ( jsonPrim.isNumber() )
                    {
                        String numStr = jsonPrim.getAsString();
                        
                        // Only a column typed Integer whose text parses as an int yields an
                        // Integer. Every other number is returned as a Double, including
                        // "3000000000" in an Integer column.
                        if (!(isValidInteger(numStr, catalogCol.getType())))
                        {
                            currentJsonObj = jsonPrim.getAsDouble();
                        } else {
                            currentJsonObj = jsonPrim.getAsInt();
                        }
                    } 
                    else if ( jsonPrim.isString() )
                    {
                        currentJsonObj = jsonPrim.getAsString();
                        String strVal = (String) currentJsonObj;
                        // isQuotedString returns false when the value itself starts and ends with
                        // a double quote. So this branch logs values whose content carries literal
                        // surrounding quotes.
                        if ( !isQuotedString(strVal) ) // warn that data was quoted
                        {
                            logMessage("getJsonForCatalogColumn(): Invalid JSON formatting: json string value [" + strVal + "] is not quoted.", LogLevel.ERROR);
                        }
                    }
                    
                    // Handle for any unexpected ending JsonType
                    else if ( jsonPrim.isJsonObject() ) {
                        // These throws land in the generic handler below, which logs the column
                        // and returns null.
                        throw new RuntimeException("ERROR: getJsonForCatalogColumn(): column element name: " + colElem + " WARNING: Embedded JsonObject is Json primitive but says it is a json object too. Not expecting this.");
                    }
                    else if ( jsonPrim.isJsonArray() ) {
                        throw new RuntimeException("ERROR: getJsonForCatalogColumn(): column element name: " + colElem + " WARNING: Embedded JsonObject is Json primitive but says it is a json array too. Not expecting this.");
                    }
                }
                
                // If there are no more column name elements, or no value was found, return the value
                if ( ( currentJsonObj == null ) || ( !(columnNameElemItr.hasNext()) ) ) 
                {
                    // count an occurrence of this column, keyed by the column name
                    incrementNumberOfTimesKeySeenInCatalog( catalogCol.getColumnName() );
                    return currentJsonObj;
                }
                // Otherwise, loop thru again for the rest of the column name elements
            } // end while loop
            
            return null; // we didn't match up the json element for the column name
            
        } catch ( MalformedJsonException jsonExc ) {
            jsonExc.printStackTrace();
            logMessage("Exception parsing thru Json for row: Exception: " + jsonExc.getMessage() + " Column Name: " + columnName + " Json row value: " + jsonObj.toString(), LogLevel.ERROR);
        } catch (Exception e) {
            e.printStackTrace();
            logMessage("Exception parsing thru Json for row: Exception: " + e.getMessage() + " Column Name: " + columnName + " Json row value: " + jsonObj.toString(), LogLevel.ERROR);
        }
        
        return null;
    }
    
    
    /***
     *  Traverse the whole json object with a strict reader, examining the JSON structure.
     *      - Logs a warning for periods in property names.
     *      - Logs a warning for malformed json or values that could not be read.
     * @return false if any invalid json was found
     * @throws Exception 
    **/
    protected boolean traverseJsonForInvalidJson( JsonReader rdr) throws Exception
    {
        boolean foundAllValidJson = true;
        String currentPropName = null;
        try {
            // The reader must be strict to ensure quotes are unambiguous
            if (rdr.isLenient())
            {
                String msg = "Raising Exception in traverseJsonToCheckForInvalidJson(): Json Reader is set to lenient. Validation needs the reader set to strict checking for this method to perform checks adequately.";
                System.err.println(msg);
                rdr.close();
                throw new Exception( msg );
            }

            rdr.beginObject();
            // we're now in the json object!
            while ( rdr.hasNext() )
            {
                // A period in any key, at any nesting level reached through
                // readNextJsonTokenValue, marks the row invalid but does not stop the traversal.
                currentPropName = rdr.nextName();
                if ( currentPropName.contains(".") ) {
                    logMessage("traverseJsonForInvalidJson(): Period in json property name: " + currentPropName, LogLevel.WARNING);
                    foundAllValidJson = false;
                }
                
                // for each property->json value pair, get the json tree value
                if (rdr.peek() != JsonToken.NAME)
                {
                    Object valueFromJson = readNextJsonTokenValue( rdr, currentPropName );
                    if ( valueFromJson == null ) {
                        logMessage("traverseJsonForInvalidJson()/readNextJsonTokenValue(): Did not return a json value for json property name: " + currentPropName, LogLevel.WARNING);
                        foundAllValidJson = false;
                    }
                }
            } // end iterating thru the root-level object
            rdr.endObject(); // leave the root-level object
        }  catch ( MalformedJsonException mal ) {
            String msg = "MalformedJsonException parsing JSON property name [" + currentPropName + "].";
            logMessage(msg, LogLevel.WARNING);
            foundAllValidJson = false;
        } catch ( Exception e ) {
            String msg = "Exception parsing JSON property name [" + currentPropName + "].";
            logMessage(msg, LogLevel.WARNING);
            foundAllValidJson = false;
        }
        
        return foundAllValidJson;
    }
    
    
    private void reportColumnUsage()
    {
        if ((mCatalogColumns == null) || (mCatalogColumns.keySet().size() == 0))
        {
            logMessage("Catalog columns.tsv information is not set. Cannot report usage stats.", LogLevel.WARNING);
            return;
        }
        
        LogLevel entryLogLvl = null;
        for ( String colName : mCatalogColumns.keySet() )
        {
            ColumnMetaData catCol = mCatalogColumns.get( colName );
            StringBuffer msgBuf = new StringBuffer();
            msgBuf.append( "Catalog Column: " + colName );
            
            int numTimesInCatalog = getNumberOfTimesKeySeenInCatalog( colName );
            // A column never seen in any row is logged as a warning, suggesting removal from
            // columns.tsv.
            if ( numTimesInCatalog == 0 )
            {
                entryLogLvl = LogLevel.WARNING;
                msgBuf.append( "\tThis column was not found in the catalog. Consider removing it from the columns.tsv file.");
            } else {
                entryLogLvl = LogLevel.INFO;
                msgBuf.append( "\tNumber of occurrences in catalog: " + numTimesInCatalog );
            }
            
            // display the maximum number of values found for an array data type element for this column name
            ColumnMetaData colDefn = mCatalogColumns.get( colName );
            // Array sizes are reported only for String columns with count ".", the ones stored as
            // lists.
            if ( 
                colDefn.getType().equals( ColumnMetaData.Type.String ) && 
                colDefn.getCount().equals(".") 
                ) 
            {
                msgBuf.append( "\tLargest number of elements found for array column: " + getMaxValuesForKey( catCol.getColumnName() ) );
            }
            
            logMessage( msgBuf.toString(), entryLogLvl);
        }
    }
    
    
    private Object readNextJsonTokenValue( JsonReader rdr, String currentPropName ) throws Exception
    {
        Object jsonValue = null;
        
        try {
            JsonToken jsonToken = rdr.peek();
            
            // Special cases
            if ( currentPropName.equals("_altAlleles") && (!jsonToken.equals(JsonToken.BEGIN_ARRAY)) )
            {
                logMessage("data type of _altAlleles is not an array.", LogLevel.WARNING);
            }
            
            // A JSON null is skipped but leaves jsonValue null, so traverseJsonForInvalidJson
            // treats it as a value it could not read.
            if ( jsonToken == JsonToken.NULL )
            {
                logMessage("Value null or empty for property name: " + currentPropName + " skipping it...", LogLevel.WARNING);
                rdr.skipValue();
            }
            else if ( jsonToken == JsonToken.BEGIN_ARRAY )
            {
                List<Object> arrayElements = new ArrayList<Object>();
                int idx = 0;
                // an empty array returns null
                rdr.beginArray();
                while ( rdr.hasNext() ) {
                    // Array elements are named "<property>_<index>" only for messages, e.g.
                    // "_altAlleles_0". Because of this suffix the _altAlleles check above applies
                    // only to the top-level property.
                    arrayElements.add(  readNextJsonTokenValue( rdr, (currentPropName + "_" + idx ) ) );
                    idx++;
                }
                rdr.endArray(); // advances the json token to leaving the array
                // An empty array also yields null, so "[]" marks the row invalid just like an
                // unreadable value.
                if ( arrayElements.size() > 0 )
                {
                    jsonValue = arrayElements;
                } else {
                    jsonValue = null;
                }
            }
            else if ( jsonToken == JsonToken.BEGIN_OBJECT ) 
            {
                // This recurses with the reader positioned at BEGIN_OBJECT. The nested object
                // yields Boolean true when all of it is valid and null otherwise.
                boolean successfullyParsedEmbeddedObj = traverseJsonForInvalidJson(rdr);
                if (!successfullyParsedEmbeddedObj) {
                    jsonValue = null;
                } else {
                    jsonValue = new Boolean(successfullyParsedEmbeddedObj);
                }
            }
            else if ( jsonToken == JsonToken.NUMBER )
            {
                // Number text containing '.' becomes a Double. Otherwise it must parse as an
                // Integer. "3000000000" or "1e5" throw, the handler below logs the property name,
                // and null is returned. The caller then counts the row as invalid.
                String numStr = rdr.nextString();
                if ( numStr.contains(".") ) 
                {
                    jsonValue =  new Double( numStr );
                } else {
                    jsonValue =  new Integer( numStr );
                }
                
            }
            else if ( jsonToken == JsonToken.STRING ) 
            {
                String s = rdr.nextString();
                jsonValue = s;
            }
            else if ( jsonToken == JsonToken.BOOLEAN ) 
            {
                jsonValue = rdr.nextBoolean();
            }
        } catch ( MalformedJsonException mal ) {
            logMessage("MalformedJsonException parsing JSON property name [" + currentPropName + "].", LogLevel.ERROR);
        } catch ( Exception e ) {
            logMessage("Exception parsing JSON property name [" + currentPropName + "].", LogLevel.ERROR);
        }
        
        return jsonValue;
    }
    
    
    private String getCatalogNamePrefix() { return mCatalogPrefix; }
    
    private void setCatalogNamePrefix( File catalogFile )
    {
        if ( catalogFile == null )
            return;

        // Example: "00-All.vcf.tsv.bgz" gives the prefix "00-All.vcf". On any failure an error is
        // logged and the existing prefix is left as it is.
        String basename = catalogFile.getName();
        String catalogNamePrefix = null;
        if ( 
              (VerifyCatalogUtils.isEmpty( basename )) || 
              (!basename.endsWith(".tsv.bgz"))
          )
        {
            logMessage("Catalog file ["+ basename +"] does not have expected file extension of: " + ".tsv.bgz", LogLevel.ERROR);
        } else {
            
            int indexOfCatalogSuffix = basename.indexOf(".tsv.bgz");
            // indexOf finds the first occurrence, so "a.tsv.bgz.tsv.bgz" fails this length test
            // even though it ends with the suffix.
            if ( (indexOfCatalogSuffix == -1) ||
                 ( (indexOfCatalogSuffix + ".tsv.bgz".length()) != basename.length() ) 
                )
            {
                logMessage( "Catalog file ["+ basename + 
                        "] may not have expected file extension. Unable to parse catalog name prefix from suffix expected [" + 
                        ".tsv.bgz" + "].", LogLevel.ERROR);
            } else {
                
                catalogNamePrefix = basename.substring( 0, basename.indexOf(".tsv.bgz"));
                
                // A file named just ".tsv.bgz" gives an empty prefix, which is not stored.
                if ( ( catalogNamePrefix != null ) && ( catalogNamePrefix.length() > 0 ) )
                {
                    mCatalogPrefix = catalogNamePrefix;
                }
            }
        }
    }
    
    private String getCatalogDir() { return mCatalogDir; }
    
    private void setCatalogDir( File catalogFile)
    {
        // getAbsoluteFile is applied first so that a bare file name still has a parent directory.
        // If that parent is not a directory, mCatalogDir keeps its value.
        File catDir =  catalogFile.getAbsoluteFile().getParentFile();
        

        if (!catDir.isDirectory()) return;
        
        mCatalogDir = catDir.getAbsolutePath();
    }
    
    protected UniqOrderedMessageLogger getLogger() { return mLogger; }
    
    protected void setLogger( UniqOrderedMessageLogger l ) { mLogger = l; }
    
    protected void logMessage( String msg, LogLevel logLevel ) {
        // Messages go to stderr when no logger is set.
        if (mLogger != null) {
            mLogger.logMessage( msg, logLevel );
        } else {
            System.err.println( msg );
        }
    }
    
    /**
     * Checks whether the given string is a valid Integer value for a column of Integer type.
     * 
     * @param intStrValue numeric value as string
     * @param type column data type from columns.tsv
     * @return true if the type is Integer and the value parses as an Integer
     */
    private boolean isValidInteger( String intStrValue, ColumnMetaData.Type type )
    {
        // if it is not an integer, we return false anyway
        if (type.equals( ColumnMetaData.Type.Integer ))
        {
            try { 
                // Any text that new Integer rejects, such as "1.0" or "3000000000", makes this
                // return false.
                Integer intVal =  new Integer( intStrValue );
                if (intVal % 1 != 0) {
                    return false;
                }
                if (( intVal < Integer.MIN_VALUE ) || ( intVal > Integer.MAX_VALUE))
                    return false;
                // we are OK
                return true;
            } catch (Exception e) {
                return false;
            }
        } 
        return false;
    }
    
    
    private boolean isValidLong( String longStrValue, String catalogDataType )
    {
        // if it is not a long, we return false anyway
        if (catalogDataType.equalsIgnoreCase(  "Long" ))
        {
            try {
                Long longVal =  new Long( longStrValue );
                if (longVal % 1 != 0) {
                    return false;
                }
                if (( longVal < Long.MIN_VALUE ) || ( longVal > Long.MAX_VALUE))
                    return false;
                // we are OK
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }
    
    
    /**
     * Takes the JSON numeric primitive and returns the Java number
     * (Long, Integer, BigDecimal or Double; null otherwise).
     * @param jsonNumber
     * @return
     */
    protected Object jsonNumberToJavaNumber(JsonPrimitive jsonNumber) 
    {
        Object correctInstanceOfJavaNumber = null;
        
        // convert the JSON String to a Java numeric object
        Number num = stringToJavaNumber(jsonNumber.getAsString());

        if (num instanceof Long) {
            correctInstanceOfJavaNumber = (Long) num;
        } else if (num instanceof Integer) {
            correctInstanceOfJavaNumber = (Integer) num;
        } else if (num instanceof BigDecimal) {
            correctInstanceOfJavaNumber = (BigDecimal) num;
        } else if (num instanceof Double) {
            correctInstanceOfJavaNumber = (Double)num;
        } else if (num instanceof Float) {
            correctInstanceOfJavaNumber = (Float)num;
        }
        return correctInstanceOfJavaNumber;
    }

    /**
     * Returns Number that is the correct instance of Number
     * with regard to the size of its numeric value. 
     * 
     * @param value
     * @return
     */
    protected Number stringToJavaNumber(String value)
    {
        // Catch numbers w/o decimal place seperation
        if (!(value.contains("."))) {
            // Text without '.' that fits an int comes back as Integer; larger values come back as
            // Long. Example: "12" gives Integer 12 and "3000000000" gives Long. Text such as "1e5"
            // fails Long.parseLong and falls through to the floating-point parse below.
            try {
              long longValue = Long.parseLong(value); // will throw exc for NFE
              if (longValue >= Integer.MIN_VALUE && longValue <= Integer.MAX_VALUE) {
                  return (int) longValue;
              }
              return longValue;
            } catch (NumberFormatException e) {
                // intentionally left blank
            }
        }
        
        try {
            Double valueAsADouble = Double.parseDouble(value); // NFE validates this is a valid format
            Float valueAsFloat = Float.parseFloat(value);
            // positive values within the float range are returned as Float
            if ((valueAsADouble >= Float.MIN_VALUE) && (valueAsADouble <= Float.MAX_VALUE)) {
                return valueAsFloat;
            } else {
                return valueAsADouble;
            }
        } catch (NumberFormatException nf) {
            // This is reached only when Double.parseDouble rejects the text.
            return new BigDecimal(value);
        }
    }

       
    /**
     * Returns false if the string is null or both starts and ends with a double quote, true otherwise.
     * @param str string value to check
     * @return boolean giving result
     */
    private boolean isQuotedString(String str)
    {
        if ( str == null) return false;
        
        // string wrapped in double quotes
        if (( str.startsWith("\"") && str.endsWith("\"") ) ) return false;
        
        return true;
    }
    

    /**
     * Initialize state for data items needed related to the given reference genome.
     * 
     * @param catalogFile
     * @param chromosomeSizesFileName  file containing chromosome sizes
     * @param chromosomeOrderFileFileName  file containing chromosome order that is list line-by-line
     * @param logger
     * @throws VerifierInputException 
     */
    private void initHumanReferenceInfo( File catalogFile, String chromosomeSizesFileName, String chromosomeOrderFileFileName, UniqOrderedMessageLogger logger ) throws VerifierInputException
    {
        if ( 
            (chromosomeSizesFileName == null) || 
            (chromosomeSizesFileName.length() <= 0)
           )
        {
            throw new VerifierInputException("Chromosome-size file specified is not valid. Cannot validate catalog positional elements without this file.");
        }
        else if (
                (chromosomeOrderFileFileName == null) || 
                (chromosomeOrderFileFileName.length() <= 0 )
                )
        {
            throw new VerifierInputException("Chromosome-order file specified is not valid. Cannot validate catalog positional elements without this file.");
        }
        
        // check tabix index file exists and was created after catalog file
        File tabixIndexFile = new File( getCatalogDir() + File.separator + getCatalogNamePrefix() + ".tsv.bgz.tbi");
        // The tabix index <prefix>.tsv.bgz.tbi must be at least as new as the catalog. A missing
        // or older index is logged as an error but does not stop the run.
        if (!( FileUtils.fileExists( tabixIndexFile )))
        {
            logger.logMessage("Cannot check to ensure tabix file is newer than catalog file. The tabix file not exist: " + 
                    tabixIndexFile.getAbsolutePath(), LogLevel.ERROR);
        } else {
            if ( catalogFile.lastModified() > tabixIndexFile.lastModified() ) {
                logger.logMessage("Tabix index file timestamp is older than the catalog file itself: " + 
                        tabixIndexFile.getAbsolutePath(), LogLevel.ERROR );
            }
        }
        
        // set human reference info -- chromosome sizes and expected chromosome order
        mChrSizeMap = initChrSizes( chromosomeSizesFileName);
        // Both sizes and order are required; an unreadable or empty file throws here.
        if ((mChrSizeMap == null) || (mChrSizeMap.size() == 0))
            throw new VerifierInputException("Chromosome-size map is empty. Cannot validate catalog positional elements without this info. File specified: " + chromosomeSizesFileName );
        
        mExpectedChrOrderList = initChrOrder( chromosomeOrderFileFileName );
        if ((mExpectedChrOrderList == null) || (mExpectedChrOrderList.size() == 0))
            throw new VerifierInputException("Chromosome-order list is null or empty. Cannot validate catalog positional elements without this info. mExpectedChrOrderList=" + mExpectedChrOrderList.toString());
        
        String timeStamp = new SimpleDateFormat("MM.dd.yyyy 'at' HH:mm:ss z").format(Calendar.getInstance().getTime());
        System.out.println("Starting Variant Catalog Validation. Date/Time: " + timeStamp);
    }

    
    /**
     * Reads a two-column file of chromosome and size into a map keyed by chromosome
     * (with "chr" removed). Returns null if the file cannot be read or is not in the expected format.
     */
    private TreeMap<String, Integer> initChrSizes( String genomeRefChrSizeFileNm )
    {
        if (
                ( genomeRefChrSizeFileNm == null ) ||
                ( genomeRefChrSizeFileNm.length() <= 0 )
           ) 
            return null;
        
        // NOTE: exceptions are not re-thrown; a null map is returned instead
        TreeMap<String, Integer> map = new TreeMap<String, Integer>();
        BufferedReader r = null;
        try {
            r = new BufferedReader(new FileReader(genomeRefChrSizeFileNm));
            String n = null;
            while ((n = r.readLine()) != null) 
            {
                // Every line must have exactly two tab-separated fields after trimming. Any other
                // line, a blank one included, aborts the read and the method returns null. Lines
                // whose size is not an integer are skipped.
                String[] elems = n.trim().split("\t");
                if (elems.length != 2) { 
                    r.close(); 
                    throw new Exception("genome chromosome size file not in format execpted. Not two columns in file: " + genomeRefChrSizeFileNm); 
                }
                String chr = null;
                Integer iPos = null;
                try {
                    // replace removes every "chr" in the name, e.g. "chr1" becomes "1" and "chrX"
                    // becomes "X". The TreeMap orders keys as strings.
                    chr = elems[0].trim().replace("chr", "");
                } catch (Exception e) { chr = null; }
                try {
                    iPos = new Integer( elems[1].trim() );
                } catch (Exception e) { iPos = null; }
                if ((chr != null)  && (iPos != null)) 
                     map.put( chr, iPos ); 
            }

        } catch (Throwable t) {
             // Any failure, including the format exception above, returns null;
             // initHumanReferenceInfo turns that into an input exception.
             return null;
        } finally {
            try { if (r != null) r.close(); } 
            catch (Exception e) { /* intentionally blank */ }
        } 
        return  map;
    }

    
    /**
     * Reads the expected chromosome order, one chromosome per line, with "chr" removed.
     * 
     * @throws VerifierInputException 
     */
    private List<String> initChrOrder( String orderedChrFileName ) throws VerifierInputException
    {
        List<String> orderedChrExpecting = new ArrayList<String>();
        BufferedReader r = null;
        try
        {
            r = FileUtils.getBufferedReader( orderedChrFileName );
            String l = null;
            while( (l = r.readLine()) != null )  // will throw exception for invalid file
            {
                String ln = l.trim();
                // Blank lines are skipped and file order is kept. Names are normalised like the
                // size-map keys, e.g. "chrX" becomes "X".
                if (ln.length() > 0) {
                    String chrVal = ln;
                    if (ln.startsWith("chr")) // ignore "chr" chars for normalized chromosome value
                         chrVal = ln.replace("chr", "");
                    orderedChrExpecting.add( chrVal );
                }
            }
        } catch ( IOException io ) {
            throw new VerifierInputException("Unable to read and initialize chromosome order file: " + orderedChrFileName);
        } finally {
            try { if ( r != null) r.close(); }
            catch (Exception e) { /*intentionally blank*/ }
        }
        return orderedChrExpecting;
    }
    
    
    /**
     * Checks up to 20000 data lines of a catalog to determine whether it is a positional catalog
     * (tabix entries have chromosome-bp values) or non-positional catalog (no tabix entries have
     * chromosome-bp values). Mixed or unexpected formats raise an exception.
     * 
     * @param catalogFile
     * @return boolean True if catalog was determined to be positional
     * @throws VerifierExecutionException 
     */
    private boolean isPositionalCatalog( File catalogFile, List<String> validChromosomes ) throws VerifierExecutionException
    {
        // Each data row is sorted by its three tabix values (chromosome, min and max position).
        // All three positional, none positional, or a mix counts as unexpected format.
        int linesChecked = 0;
        int linesRead = 0;
        int numNonPositonalTabixEntries = 0;
        int numPositionalTabixEntries = 0;
        int numUnexpectedFormat = 0;
        int numJSONOnly = 0;
        try {
            BufferedReader catalogRdr = FileUtils.getBufferedReader( catalogFile.getCanonicalPath() );
            String curCatalogRow = null;
            CatalogTabixEntry thisTabixEntry = null;
            while ( ( curCatalogRow = catalogRdr.readLine()) != null )
            {
                if ( curCatalogRow.startsWith("#") )
                    continue;
                
                // The counter is incremented before this test, so at most 19,999 data lines are
                // classified. The 20,000th data line breaks out of the loop before it is read.
                if (++linesRead >= 20000) 
                    break;
                
                linesChecked++;
                thisTabixEntry = VerifyCatalogUtils.readCatalogRow( curCatalogRow, getLogger()  );

                    if ( ( !VerifyCatalogUtils.isChromosomePositional( thisTabixEntry )) &&
                         ( !VerifyCatalogUtils.isMinBPPositional( thisTabixEntry ) ) &&
                         ( !VerifyCatalogUtils.isMaxBPPositional( thisTabixEntry ) )
                       ) 
                    {
                        // no positional tabix elements in this row
                        ++numNonPositonalTabixEntries;
                    }
                    else if ( ( VerifyCatalogUtils.isChromosomePositional( thisTabixEntry )) &&
                              ( VerifyCatalogUtils.isMinBPPositional( thisTabixEntry ) ) &&
                              ( VerifyCatalogUtils.isMaxBPPositional( thisTabixEntry ) )
                            ) 
                    {
                        // all tabix elements in this row are positional
                        ++numPositionalTabixEntries;
                    }
                    else {
                        // unexpected state -- some elements found to be positional and some found not to be positional
                        ++numUnexpectedFormat; 
                    }
            }
        }
        catch (Exception e)
        {
            throw new VerifierExecutionException("isPositionalCatalog(): Exception while determining whether catalog is positional: catalog: "
                    + catalogFile.getAbsolutePath() + " Exception: " + e.getMessage() );
        }
        
        // the determination whether the catalog is positional depends on the rows seen being all positional rows
        //         or not positional rows
        boolean looksPositional = true;
        // A catalog with no data lines has linesChecked and every counter at 0, so it takes this
        // branch and is treated as non-positional.
        if ( ( numUnexpectedFormat == 0 ) &&
             ( numNonPositonalTabixEntries == linesChecked ) 
           ) 
        {  
            looksPositional = false;
        } 
        else if (
                ( numUnexpectedFormat == 0 ) &&
                ( numPositionalTabixEntries == linesChecked )
                ) 
        {  
            String msg = "Catalog appears to be positionial. Number lines checked: " + linesChecked + " Number of those lines with positional tabix entries: " + numPositionalTabixEntries;
            getLogger().logMessage( msg, LogLevel.INFO);
            looksPositional = true;  
        } 
        else if (
                ( numUnexpectedFormat == 0 ) &&
                ( numPositionalTabixEntries > numNonPositonalTabixEntries )
                ) 
        {  
            String msg = "Catalog appears to be positionial. \n\t Number lines checked: " + linesChecked 
                                 + "\n\t Number of those lines with positional tabix entries: " + numPositionalTabixEntries 
                                 + "\n\t Number of those lines with non-positional tabix entries: " + numNonPositonalTabixEntries;
            getLogger().logMessage( msg, LogLevel.INFO);
            looksPositional = true;  
        } 
        else 
        {
            // any unexpected tabix chromosome-bp formats, or mostly non-positional rows mixed with positional ones
            looksPositional = false;
            throw new VerifierExecutionException("WARNING: isPositionalCatalog() failed to determine whether catalog is positional. "
                    + catalogFile.getAbsolutePath() + " linesChecked=" + linesChecked + " numUnexpectedFormat=" + numUnexpectedFormat );
        }
        
        return looksPositional;
    }

    
    private WholeCatalogValidationThread startCatalogOrderCheckingThread( boolean isPositionalCatalog, BufferedWriter logWtr )
    {
        // The thread gets the same log writer and the index map, which is null when the catalog
        // has no index directory.
        WholeCatalogValidationThread orderCheckThread = new WholeCatalogValidationThread();
        orderCheckThread.setExpectedChrOrderList( mExpectedChrOrderList );
        orderCheckThread.setCatalogFileName( mCatalogFile.getAbsolutePath() );
        orderCheckThread.setBiorIndexMap( mBIORIndexMap_colNameToFilePath );
        orderCheckThread.setPositionalCatalogIndicator( isPositionalCatalog );
        orderCheckThread.setLogWriter( logWtr );
        orderCheckThread.start();
        return orderCheckThread;
    }
    
    private void incrementNumberOfTimesKeySeenInCatalog( String key )
    {
        Integer numTimesSeen =  mNumberOfTimesKeySeenInCatalog.get( key );
        if ( numTimesSeen == null )
        {
            mNumberOfTimesKeySeenInCatalog.put( key, 1 );
        } 
        else
        {
            mNumberOfTimesKeySeenInCatalog.put( key, numTimesSeen + 1 );
        }
    }
    
    private int getNumberOfTimesKeySeenInCatalog( String key )
    {
        Integer numTimesSeen =  mNumberOfTimesKeySeenInCatalog.get( key );
        return  (numTimesSeen == null) ? 0 : numTimesSeen.intValue() ;
    }
    
    
    private void setMaxValuesForKeyIfGreater( String key, int numValues )
    {
        Integer maxValues =  mMaxValuesForKey.get( key );
        if ( maxValues == null ) {
            mMaxValuesForKey.put( key, numValues );
        } else if (  numValues > maxValues.intValue() ) {
            mMaxValuesForKey.put( key, numValues );
        }
    }
    
    
    private int getMaxValuesForKey( String key )
    {
        Integer maxValues =  mMaxValuesForKey.get( key );
        return  (maxValues == null) ? 0 : maxValues.intValue();
    }
    
    
    protected File mCatalogFile = null;
    protected String mCatalogDir = null;
    protected String mCatalogPrefix = null;
    /**
     * These paths are built from BASEDIR_TEST when an instance is created, so BASEDIR_TEST must be
     * set before construction to take effect.
     */
    protected final String mCatalogListFileName  = BASEDIR_TEST + "/bsi/catalogs/bior/v1/CATALOG_LIST.txt";
    private CatalogDataSource mCatalogDataSource = null;
    protected String hg37_ChrSizes = BASEDIR_TEST + "/bsi/refdata-new/ucsc_genome/human/hg19/downloaded/2015_07_07/hg19.chrom.sizes"; 
    protected String hg37_ChrOrder = BASEDIR_TEST + "/bsi/refdata-new/ucsc_genome/human/hg19/processed/2015_07_07/chroms/chrs_in_order";
    protected String hg37_Refseq = BASEDIR_TEST + "/bsi/refdata-new/ucsc_genome/human/hg19/processed/2015_07_07/chroms/ucsc_hg19.fa";
    protected String hg38_ChrSizes = BASEDIR_TEST + "/bsi/refdata-new/ucsc_genome/human/hg38/downloaded/2015_07_22/hg38.chrom.sizes"; 
    protected String hg38_ChrOrder = BASEDIR_TEST + "/bsi/refdata-new/ucsc_genome/human/hg38/processed/2015_07_22/chroms/chrs_in_order";
    protected String hg38_Refseq = BASEDIR_TEST + "/bsi/refdata-new/ucsc_genome/human/hg38/processed/2015_07_22/chroms/ucsc_hg38.fa";
    
    private File mColumnsTsvFile = null;
    private HashMap<String, ColumnMetaData> mCatalogColumns = null;
    private TreeMap<String, String> mBIORIndexMap_colNameToFilePath = null;  // indexed column name to index file path
    private TreeMap<String, Integer> mChrSizeMap = null;
    private String mRefseqFileNm = null;
    private List<String> mExpectedChrOrderList = null;
    private List<String>  mCatalogColsNotFoundInSomeJsonRows = new ArrayList<String>(); // columns.tsv column names that were not found in some json rows
    private List<String>  mJsonKeysNotFoundInColumnsTsv = new ArrayList<String>(); // json property names that were not in columns.tsv
    public enum VAL_TYPE { LENIENT, STRICT };
    /**
     * verify overwrites this with the level it is given.
     */
    private VAL_TYPE mValType = VAL_TYPE.STRICT;
    protected Logger apacheLogger = Logger.getLogger( VerifyCatalogBase.class );
    private UniqOrderedMessageLogger mLogger = new UniqOrderedMessageLogger();
    
    public static String BASEDIR_TEST = "/data5/";
   
    private HashMap<String, Integer> mNumberOfTimesKeySeenInCatalog = new HashMap<String, Integer>();
    private HashMap<String, Integer> mMaxValuesForKey = new HashMap<String, Integer>();
    
    
    /**
     * Only the last assignment to catalogFilePath is used. Any exception exits with status -1.
     */
    public static void main(String[] args)
    {
        // vcf
        String catalogFilePath =  VerifyCatalogBase.BASEDIR_TEST + "/bsi/catalogs/bior/v1/dbSNP/142_GRCh37.p13/variants_nodups.v2/00-All.vcf.tsv.bgz";
        catalogFilePath = BASEDIR_TEST + "/bsi/catalogs/bior/v1/omim/2014_01_13/genemap_GRCh37.tsv.bgz";
        catalogFilePath = BASEDIR_TEST + "/bsi/bioinf_int/s110048.catalog_building/omim/GRCh37/2016_04_27/ensembl_gtf/omim_genemap_ensembl_gtf.tsv.bgz";
        catalogFilePath = BASEDIR_TEST + "/bsi/BORA/Testing/user01/bior/omim/omim_genemap_ensembl_gtf.tsv.bgz";
        VerifyCatalogBase catalogValidator  = new VerifyCatalogBase();
        try {
            catalogValidator.verify(catalogFilePath, VAL_TYPE.STRICT, catalogValidator.apacheLogger );
        } catch (Exception e) {
            System.err.println("Exception raised in ValidateCatalogCommand: " + e.getMessage());
            e.printStackTrace();
            System.exit(-1);
        }
    }
    
}
