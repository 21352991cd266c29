/*
 * Annotates a table of variants, held column-major as data[col][row], with fields drilled from
 * JSON catalogs, and returns the result in the same layout. main loads an input table, a catalog
 * list and a fields file, calls annotate and prints the columns row by row, tab-separated.
 * annotate resets the static maps in init and matches the fields rows to catalogs in
 * getDrillAndHeaders. It then builds one pipeline: first-line header and History setup, a
 * Variant2JSONPipe, one find pipe per catalog, then drill pipes; dumpHistory passes each output
 * column through a FieldProcessor chosen by its header. The header-to-drill map, processor map,
 * overlap paths and reported errors are static and shared by every call, so catalog keywords must
 * be registered before the drill map is built, and annotate returns any failure as a short array
 * of strings instead of throwing.
 */
package edu.fenmeno.bior.util;

import com.tinkerpop.pipes.Pipe;
import com.tinkerpop.pipes.util.Pipeline;

import edu.fenmeno.bior.pipeline.SplitFile;
import edu.fenmeno.bior.pipeline.Variant2JSONPipe;
import edu.fenmeno.bior.pipes.history.MakeFirstLineHeaderPipe;
import edu.fenmeno.pipes.JSON.DrillPipe;
import edu.fenmeno.pipes.JSON.lookup.LookupPipe;
import edu.fenmeno.pipes.JSON.tabix.OverlapPipe;
import edu.fenmeno.pipes.JSON.tabix.SameVariantPipe;
import edu.fenmeno.pipes.history.History;
import edu.fenmeno.pipes.history.HistoryInPipe;
import edu.fenmeno.pipes.iterators.Compressor;
import edu.fenmeno.pipes.util.metadata.Metadata;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class BioR {

    /**
     * Messages collected through report; returnFailure appends them as a third column, and init
     * clears them at the start of each annotate.
     */
    private static List<String> errorStrings = new ArrayList<String>();
    /**
     * Output header name to JSON drill path. init fills it from the built-in pairs, then each used
     * catalog adds its "name.header" keywords without replacing existing entries; getDrillMap
     * resolves requested fields through it.
     */
    private static Map<String,String> gHeadersToDrills = new HashMap<String,String>();
    /**
     * Processor for every column that has no entry in gFieldProcessorMap, including all original
     * input columns; rebuilt by init.
     */
    private static DefaultProcessor gDefaultProcessor = null;
    /**
     * Catalog paths flagged as overlap in the catalog list; makeFindPipes gives these an
     * OverlapPipe and every other path a SameVariantPipe.
     */
    private static List<String> gOverlapPaths = new ArrayList<String>();
    private static Map<String,String[]> gLookupDrill = new HashMap<String,String[]>();
    private static Map<String,String> gLookupCatalogs = new HashMap<String,String>();
    private static Map<String,Map<String,String>> gLookupIndexes = new HashMap<String,Map<String,String>>();
    /**
     * Output header name to the FieldProcessor that formats that column; getProcessors falls back
     * to gDefaultProcessor for headers not present here.
     */
    private static Map<String,FieldProcessor> gFieldProcessorMap = new HashMap<String,FieldProcessor>();

    // Elements of kBaseDrill and kBaseHeader must be parallel
    private static final String[] kBaseDrill = new String[]{"_landmark", "_minBP", "_refAllele", "_altAlleles"};
    /**
     * The base columns: their drill set is the last one handed to makeDrillPipes, yet dumpHistory
     * shows them right after the input columns.
     */
    private static final String[] kBaseHeader = new String[]{"bior.chrom", "bior.startPos", "Ref", "Alt"};
    // Elements of Cosmic Drill and Header must be parallel
    private static final String[] kCosmicDrill = new String[]{"Mutation_ID", "Mutation_AA", "Mutation_CDS", "Mutation_GRCh37_strand"};
    private static final String[] kCosmicHeader = new String[]{"Cosmic.ID", "Cosmic.Amino.Acid.Change", "Cosmic.Change", "Cosmic.Strand"};
    // Elements of kNCBI drill and header must be parallel
    private static final String[] kNCBIDrill = new String[]{"INFO.RS", "INFO.dbSNPBuildID", "INFO.SAO", "INFO.SSR"};
    private static final String[] kNCBIHeader = new String[]{"dbSNP.rsID", "dbSNP.build", "dbSNP.SNP.Allele.Origin", "dbSNP.Suspect.Region"};
    // Elements of genome drill and header must be parallel
    private static final String[] kGenomeDrill = new String[]{"INFO.AFR_AF", "INFO.AMR_AF", "INFO.EAS_AF", "INFO.EUR_AF", "INFO.SAS_AF"};
    private static final String[] kGenomeHeader = new String[]{"kGenomes.AFR.MAF", "kGenomes.AMR.MAF", "kGenomes.EAS.MAF", "kGenomes.EUR.MAF", "kGenomes.SAS.MAF"};
    // Elements of HapMap drill and header must be parallel
    private static final String[] kHapMapDrill = new String[]{"ASW.otherallele_freq", "CEU.otherallele_freq", "CHB.otherallele_freq", "CHD.otherallele_freq", "GIH.otherallele_freq", "JPT.otherallele_freq", "LWK.otherallele_freq", "MEX.otherallele_freq", "MKK.otherallele_freq", "TSI.otherallele_freq", "YRI.otherallele_freq"};
    private static final String[] kHapMapHeader = new String[]{"HapMap.ASW.MAF", "HapMap.CEU.MAF", "HapMap.CHB.MAF", "HapMap.CHD.MAF", "HapMap.GIH.MAF", "HapMap.JPT.MAF", "HapMap.LWK.MAF", "HapMap.MEX.MAF", "HapMap.MKK.MAF", "HapMap.TSI.MAF", "HapMap.YRI.MAF"};
    // Elements of HGNC drill and header must be parallel
    private static final String[] kHGNCDrill = new String[]{"name", "symbol", "ensembl_gene_id", "entrez_id", "hgnc_id"};
    private static final String[] kHGNCHeader = new String[]{"HGNC.Approved.Gene.Name", "HGNC.Approved.Gene.Symbol", "HGNC.Ensembl.Gene.ID", "HGNC.Entrez.Gene.ID", "HGNC.ID"};
    // Elements of BGI drill and header must be parallel
    private static final String[] kBGIDrill = new String[]{"estimated_minor_allele_freq"};
    private static final String[] kBGIHeader = new String[]{"BGI200.Danish.MAF"};
    // Elements of ESP drill and header must be parallel
    private static final String[] kESPDrill = new String[]{"AA._maf", "EA._maf"};
    private static final String[] kESPHeader = new String[]{"ESP6500.AFR.MAF", "ESP6500.EUR.MAF"};
    // Elements of mirbase drill and header must be parallel
    private static final String[] kMirBaseDrill = new String[]{"ID"};
    private static final String[] kMirBaseHeader = new String[]{"mirBase.ID"};
    // Elements of kOMIM drill and header must be parallel
    private static final String[] kOMIMDrill = new String[]{"name"};
    private static final String[] kOMIMHeader = new String[]{"OMIM.Disease"};
    // Elements of kUCSCBR drill and header must be parallel
    private static final String[] kUCSCBRDrill = new String[]{"name", "score"};
    private static final String[] kUCSCBRHeader = new String[]{"UCSCBR.Name", "UCSCBR.Score"};

    private static final int kHeaders = 0;
    private static final int kDrills = 1;
    /**
     * Each entry pairs a header array (index kHeaders) with its parallel drill array (index
     * kDrills); init loads them in this order into gHeadersToDrills.
     */
    private static final String[][][] kHeaderDrillPairs = new String[][][]{
            {kBaseHeader, kBaseDrill},
            {kCosmicHeader, kCosmicDrill},
            {kNCBIHeader, kNCBIDrill},
            {kGenomeHeader, kGenomeDrill},
            {kHapMapHeader, kHapMapDrill},
            {kHGNCHeader, kHGNCDrill},
            {kBGIHeader, kBGIDrill},
            {kESPHeader, kESPDrill},
            {kMirBaseHeader, kMirBaseDrill},
            {kOMIMHeader, kOMIMDrill},
            {kUCSCBRHeader, kUCSCBRDrill}};

    // Lookup values for the coded dbSNP fields, indexed by code
    private static final String[] kDbSnpSuspectLookup = new String[]{"unspecified", "Paralog", "byEST", "Para_EST", "oldAlign", "other"};
    protected static final String[] kDbSnpClinicalLookup = new String[]{"unknown", "untested", "non-pathogenic", "probable-non-pathogenic",
            "probable-pathogenic", "pathogenic", "drug-response", "histocompatibility", "other"};
    private static final String[] kDbSnpAlleleLookup = new String[]{"unspecified", "Germline", "Somatic", "Both", "not-tested", "tested-inconclusive", "other"};

    // Indexes into kNCBIHeader
    private static final int kNCBIRsID = 0;
    private static final int kNCBIBuildID = 1;
    private static final int kNCBIAlleleOrigin = 2;
    private static final int kNCBISuspect = 3;


    /**
     * Positions within kBaseHeader and kBaseDrill; init uses kAlt to attach the processor for the
     * Alt column.
     */
    private static final int kChrom = 0;
    private static final int kStartPos = 1;
    private static final int kRef = 2;
    private static final int kAlt = 3;

    /**
     * A fields row needs the catalog name plus at least one field name to be used.
     */
    private static final int kMinFieldSize = 2;

    /**
     * Positions of main's command-line arguments; kNumParams is the count required.
     */
    private static final int kInFile = 0;
    private static final int kBuildID = 1;
    private static final int kCatalogFile = 2;
    private static final int kFieldsFile = 3;
    private static final int kNumParams = 4;

    /**
     * Tab-separated columns of each catalog-list line read by loadCatalogs: name, path and overlap
     * flag; lines with fewer columns are skipped.
     */
    private static final int kName = 0;
    private static final int kPath = 1;
    private static final int kIsOverlap = 2;
    private static final int kNumCatCols = 3;

    /**
     * Named values for the keepOld flag of addEntries.
     */
    private static final boolean kKeepOld = true;
    private static final boolean kUseNewest = false;

    /**
     * Parallel find and replace strings: a space or an underscore in a catalog header becomes a
     * dot.
     */
    private static final String[] kFindStrs = new String[]{" ", "_"};
    private static final String[] kReplaceStrs = new String[]{".", "."};
    private static final int kNoHeader = 0;

    private static final String kFileBase = "/data2/bsi/app_data/GAIA/";
    protected static final String kCategoryPathFile = kFileBase + "BioR/Categories.txt";
    /**
     * Optional machine-to-human name map; getCatalogInfo reads it only when the file exists.
     */
    private static final String kCategoryNameFile = kFileBase + "BioR/CategoryNames.txt";

    /**
     * Rebuilds the static maps before each annotate. Built-in header/drill pairs go in first, so
     * catalog keywords added later with keepOld can't replace them. Processors are keyed by output
     * header, so one applies only when a requested header matches exactly, as dbSNP.rsID does for
     * the TextWrapper.
     */
    private static void init() {
        gHeadersToDrills.clear();
        for (String[][] pairs : kHeaderDrillPairs) {
            addEntries(gHeadersToDrills, pairs[kHeaders], pairs[kDrills], false);
        }
        gFieldProcessorMap.clear();
        FieldProcessor genomesProcessor = new TextCleaner("[", "]");
        // All kGenomeHeader columns share one processor instance.
        for (String field : kGenomeHeader) {
            gFieldProcessorMap.put(field, genomesProcessor);
        }
        FieldProcessor altProcessor = new TextCleaner("[\"", "\",\"", ":", "\"]");
        gFieldProcessorMap.put(kBaseHeader[kAlt], altProcessor);
        gFieldProcessorMap.put(kNCBIHeader[kNCBIRsID], new TextWrapper("rs", null));
        gFieldProcessorMap.put(kNCBIHeader[kNCBIAlleleOrigin], new LookupProcessor(kDbSnpAlleleLookup));
        gFieldProcessorMap.put(kNCBIHeader[kNCBISuspect], new LookupProcessor(kDbSnpSuspectLookup));

        gDefaultProcessor = new DefaultProcessor();
        gDefaultProcessor.addLocalBlank("");

        // Clearing these drops the overlap paths and reported errors left by any earlier call.
        gLookupIndexes.clear();
        gLookupCatalogs.clear();
        gLookupDrill.clear();
        gOverlapPaths.clear();
        errorStrings.clear();
    }

    /**
     * Puts headers[i] -> drills[i] for each index both arrays have; entries beyond the shorter
     * array are ignored. On a duplicate header, keepOld restores the first value; otherwise the
     * new drill stays and a processor-map entry keyed by the replaced value is moved under the new
     * value.
     */
    private static void addEntries(Map<String, String> headerMap, String[] headers, String[] drills, boolean keepOld) {
        int len = Math.min(headers.length, drills.length);
        for (int i = 0; i < len; i++) {
            String header = headers[i];
            String newest = drills[i];
            String old = headerMap.put(header, newest);
            if (old != null) {
                if (keepOld) {
                    headerMap.put(header, old);
                } else {
                    FieldProcessor proc;
                    if ((proc = gFieldProcessorMap.remove(old)) != null) {
                        gFieldProcessorMap.put(newest, proc);
                    }
                }
            }
        }
    }

    /**
     * Needs inFile, build, catalogFile and fieldsFile in that order; extra arguments are ignored.
     * Any missing file ends the process with status 1 before anything is loaded. The whole input
     * file, first line included, is passed on, and annotate turns that first line into the header.
     */
    public static void main(String[] args) {
        if (args.length < kNumParams) {
            System.err.println("Must have inFile, build, catalogFile and fieldsFile");
            System.exit(1);
        }
        File inFile = new File(args[kInFile]);
        String build = args[kBuildID];
        File catFile = new File(args[kCatalogFile]);
        File fieldsFile = new File(args[kFieldsFile]);
        BioR.testFile(inFile, "inFile");
        BioR.testFile(catFile, "catalogFile");
        BioR.testFile(fieldsFile, "fieldsFile");
        String[][] data = loadFile(inFile);
        String[][] fields = BioR.loadLines(fieldsFile);
        Catalog[] catalogs = BioR.loadCatalogs(catFile);

        // Output is results[col][row]; a failure result has a one-entry first column, so only row
        // 0 of each column gets printed.
        String[][] results = BioR.annotate(data, build, catalogs, fields);
        int numCols = results.length;
        if (numCols == 0) {
            System.err.println("No annotation results");
            System.exit(1);
        }
        // The row count comes from the first column; on success row 0 is the header row built by
        // dumpHistory.
        int numLines = results[0].length;
        for (int i = 0; i < numLines; i++) {
            boolean first = true;
            for (int j = 0; j < numCols; j++) {
                if (first) {
                    first = false;
                } else {
                    System.out.print("\t");
                }
                System.out.print(results[j][i]);
            }
            System.out.println();
        }
    }

    /**
     * Annotate the passed in data with information from the passed in catalog list
     * @param data The data array to annotate. It's in the format: data[col][row]
     * @param build The build to use
     * @param catalogs Catalog descriptions for all catalogs to use
     * @param fields Fields to assign in output, one row per catalog: the catalog name followed by its field names
     * @return Results, in format results[col][row]
     */
    public static String[][] annotate(String[][] data, String build, Catalog[] catalogs, String[][] fields) {
        try {
            // init must run first: it clears the state of an earlier call and loads the built-in
            // header map that getDrillAndHeaders extends.
            init();
            // The caller's build goes through CatalogUtils.getBuild before it is compared with
            // each catalog's build.
            build = CatalogUtils.getBuild(build);
            List<String> paths = new ArrayList<String>();
            List<String[]> drillPaths = new ArrayList<String[]>();
            List<String[]> drillHeaders = new ArrayList<String[]>();
            // Fills paths (catalog files in catalog-list order), drillPaths and drillHeaders; a
            // non-null return is a build-mismatch failure and goes straight back.
            String[][] failure = getDrillAndHeaders(build, catalogs, fields, paths, drillPaths, drillHeaders);
            if (failure != null) {
                return failure;
            }
            Metadata metadata = new Metadata("bior.annotate");
            Pipe<String, String> addHeader = new MakeFirstLineHeaderPipe();
            Pipe<String, History> setup = new HistoryInPipe(metadata);
            // Setup LookupPipe
            String[] lookupFiles = Variant2JSONPipe.getLookupFiles(build);
            // The lookup files are chosen by build and feed the LookupPipe given to
            // Variant2JSONPipe.
            String lookupFile = lookupFiles[Variant2JSONPipe.kLookupFile];
            String lookupIndexFile = lookupFiles[Variant2JSONPipe.kLookupIndexFile];
            LookupPipe lookup = new LookupPipe(lookupFile, lookupIndexFile);
            Variant2JSONPipe logic = new Variant2JSONPipe(lookup, null, build);
            Pipeline<String, History> preLogic = new Pipeline(addHeader, setup);
            // true runs the find pipes last catalog first; makeDrillPipes then takes the drill
            // sets first catalog first, counting back from the end of each row.
            Pipeline<History, History> annotate = makeFindPipes(paths, logic, true);
            Pipeline<History, History> postLogic = makeDrillPipes(drillPaths);
            Pipeline<String, History> thePipe = new Pipeline<String, History>(preLogic, annotate, postLogic);
            // Input rows are rebuilt as tab-joined lines, the first of which
            // MakeFirstLineHeaderPipe makes the header.
            List<String> input = getAsList(data);
            thePipe.setStarts(input);
            List<History> actual = getResults(thePipe);
            // kBaseHeader is both the first added header set and the lastToFirst set, which
            // dumpHistory and getProcessors match by reference.
            return dumpHistory(actual, drillHeaders, kBaseHeader);
        } catch (Throwable oops) {
            // Every Throwable, including a missing catalog file, becomes an "Exception" failure
            // holding the exception text and its stack frames.
            return returnFailure("Exception", stackTraceToStrArray(oops));
        }
    }

    /**
     * Get the info for a catalog, including its human readable name
     * @param path The file path for the catalog
     * @return Info about the catalog, or null if it can't be read
     */
    public static CatalogInfo getCatalogInfo(String path) {
        // Returns null when the properties or keywords can't be read, or when an IOException is
        // thrown, which is also printed.
        Properties catProperties = CatalogUtils.getCatalogProperties(path);
        if (catProperties == null) {
            return null;
        }
        try {
            // The names file is only a fallback for human names: without it there are none
            Map<String, String> catNames = new File(kCategoryNameFile).exists() ? CatalogUtils.getStringToStringMap(kCategoryNameFile) : new HashMap<String, String>();
            String name = CatalogUtils.getUniqueName(catProperties);
            String humanName = CatalogUtils.getHumanName(catProperties, catNames, name);
            String build = CatalogUtils.getBuild(catProperties);
            String source = CatalogUtils.getSource(catProperties);
            String description = CatalogUtils.getDescription(catProperties);
            String version = CatalogUtils.getVersion(catProperties);
            String biorType = CatalogUtils.getBioRType(path);
            // mustOverlap is true only when the catalog's BioR type equals CatalogUtils.kOverlap.
            boolean mustOverlap = CatalogUtils.kOverlap.equals(biorType);
            String[][] keywords = CatalogUtils.getCatalogKeywords(path, false);
            if (keywords == null) { return null; }
            // Machine and human names come from the same keywords table as parallel arrays; this
            // call passes false as the keyword flag, while addCatalogEntries passes true.
            String[] machineNames = keywords[CatalogUtils.kMachineNameCol];
            String[] humanNames = keywords[CatalogUtils.kHumanNameCol];
            return new CatalogInfo(name, humanName, build, source, description, version, 
                    path, mustOverlap, machineNames, humanNames);
        } catch (IOException oops) {
            oops.printStackTrace();
            return null;
        }
    }

    // Returns null if successful, or the failure description if not
    private static String[][] getDrillAndHeaders(String build, Catalog[] catalogs, String[][] fields, List<String> paths, List<String[]> drillPaths, List<String[]> drillHeaders) throws IOException {
        // Keywords are registered here before the drill map is built, because getDrillMap resolves
        // "name.field" through gHeadersToDrills. needed holds the first cell of each fields row
        // with at least two cells; a needed name absent from the catalog list is skipped without
        // error. drillHeaders opens with kBaseHeader while drillPaths closes with kBaseDrill, and
        // dumpHistory moves the base columns back to the front.
        List<String> using = new ArrayList<String>();
        Set<String> needed = getNthRow(fields, 0, 2);
        drillHeaders.add(kBaseHeader);
        for (Catalog catalog : catalogs) {
            String name = catalog.getName();
            if (needed.contains(name)) {
                String path = catalog.getPath();
                // A missing catalog file throws, which annotate turns into an "Exception" failure.
                if (!new File(path).exists()) {
                    throw new FileNotFoundException("Catalog could not be found: " + path);
                }
                paths.add(path);
                if (catalog.isOverlap()) {
                    gOverlapPaths.add(path);
                }
                // A catalog whose build can't be read yields null, which never equals the
                // requested build, so it fails the check below too.
                String catBuild = addCatalogEntries(name, path);
                if (!build.equalsIgnoreCase(catBuild)) {
                    return returnFailure("Builds don't match", makeBuildError(build, catBuild, catalog));
                }
                using.add(name);
            }
        }
        // using and both maps share the catalog names, so drillPaths[i] and drillHeaders[i + 1]
        // describe the same catalog.
        Map<String, String[]> headers = getHeaderMap(fields);
        Map<String, String[]> drills = getDrillMap(fields);
        for (String name : using) {
            drillPaths.add(drills.get(name));
            drillHeaders.add(headers.get(name));
        }
        drillPaths.add(kBaseDrill);
        return (String[][]) null;
    }

    /**
     * Column 0 holds only the title, column 1 the description lines, and column 2, present only
     * when report was called since init, the reported messages.
     */
    private static String[][] returnFailure(String errorTitle, String[] errorDescription) {
        int numStrs = errorStrings.isEmpty() ? 2 : 3;
        String[][] results = new String[numStrs][];
        results[0] = new String[1];
        results[0][0] = errorTitle;
        results[1] = errorDescription;
        if (numStrs > 2) {
            results[2] = errorStrings.toArray(new String[errorStrings.size()]);
        }
        return results;
    }

    private static String[] makeBuildError(String build, String catBuild, Catalog catalog) {
        // Each phrase is a separate entry, so the description column reads as alternating labels
        // and values.
        List<String> results = new ArrayList<String>();
        results.add("Catalog");
        results.add(catalog.getName());
        results.add("at location");
        results.add(catalog.getPath());
        results.add("is supposed to be build");
        results.add(build);
        results.add("but is actually build");
        results.add(catBuild);
        return results.toArray(new String[results.size()]);
    }

    /**
     * Holds the exception's type and message, then the frame strings.
     */
    private static String[] stackTraceToStrArray(Throwable oops) {
        // Only this throwable's own frames are listed; its causes are not followed.
        StackTraceElement[] stack = oops.getStackTrace();
        String[] exception = new String[stack.length + 1];
        exception[0] = oops.toString();
        int which = 1;
        for (StackTraceElement s : stack) {
            exception[which] = s.toString();
            which++;
        }
        return exception;
    }

    private static String addCatalogEntries(String name, String path) {
        // Registers into the shared gHeadersToDrills map and passes true as the keyword flag.
        return addCatalogEntries(name, path, gHeadersToDrills, true);
    }

    /**
     * Registers each catalog keyword as "name.<header>" -> "<drill>" (the JSON path in the
     * catalog), with spaces and underscores in the header turned into dots. Example: name "X",
     * header "Allele Freq" and drill "AF" add "X.Allele.Freq" -> "AF". Entries already present, including the built-in
     * ones, are kept. The keyword arrays are overwritten in place. Returns the catalog build, or
     * null when it can't be read, in which case nothing is added.
     */
    private static String addCatalogEntries(String name, String path, Map<String, String> headerMap, boolean onlyUniqueHuman) {
        String build = CatalogUtils.getCatalogBuild(path);
        if (build == null) {
            return null;
        }
        String[][] keywords = CatalogUtils.getCatalogKeywords(path, onlyUniqueHuman);
        if (keywords == null) {
            return build;
        }
        StringBuffer nameBuilder = new StringBuffer(100);
        String[] headerNames = keywords[CatalogUtils.kHumanNameCol];
        String[] drillNames = keywords[CatalogUtils.kMachineNameCol];
        // nameLen covers the name and its dot, so setLength cuts the buffer back to "name." before
        // each header is appended.
        int nameLen = name.length() + 1;
        int numNames = Math.min(headerNames.length, drillNames.length);
        nameBuilder.append(name);
        nameBuilder.append('.');
        for (int i = 0; i < numNames; i++) {
            nameBuilder.setLength(nameLen);
            appendWithChanges(headerNames[i], kFindStrs, kReplaceStrs, nameBuilder);
            // The rewritten header replaces the keyword in place, so addEntries below sees the
            // prefixed name.
            headerNames[i] = nameBuilder.toString();
        }
        // keepOld is true, so neither a built-in header nor an earlier catalog's entry for the
        // same header is replaced.
        addEntries(headerMap, headerNames, drillNames, true);
        return build;
    }

    /**
     * Copies theStr into theBuffer, writing replace[k] for each occurrence of find[k] and scanning
     * left to right from the end of the previous match. findLen and whichFind are out values
     * filled by getNextMatch. Example with kFindStrs: "Allele Freq_AF" appends "Allele.Freq.AF";
     * the text after the last match is copied by the final step.
     */
    private static void appendWithChanges(String theStr, String[] find, String[] replace, StringBuffer theBuffer) {
        ModInt findLen = new ModInt();
        ModInt whichFind = new ModInt();
        int last = 0;
        int pos = getNextMatch(theStr, last, find, findLen, whichFind);
        int len = theStr.length();
        while (pos >= 0) {
            theBuffer.append(theStr.substring(last, pos));
            theBuffer.append(replace[whichFind.value]);
            last = pos + findLen.value;
            pos = getNextMatch(theStr, last, find, findLen, whichFind);
        }
        if (last < len) {
            theBuffer.append(theStr.substring(last, len));
        }
    }

    /**
     * Returns the lowest index at or after start where any find string occurs, or -1 when none
     * does, and records that string's length and index. The comparison is strict, so when two
     * strings match at the same index the one earlier in find wins.
     */
    private static int getNextMatch(String theStr, int start, String[] find, ModInt findLen, ModInt whichFind) {
        int found = -1;
        int which = 0;
        for (String findStr : find) {
            int pos = theStr.indexOf(findStr, start);
            if (pos >= 0 && (found < 0 || pos < found))  {
                found = pos;
                findLen.value = findStr.length();
                whichFind.value = which;
            }
            which++;
        }
        return found;
    }

    /**
     * Maps each catalog name to its output headers, "name.field" for every cell after the first.
     * Null rows and rows shorter than kMinFieldSize are skipped, and a later row for the same name
     * replaces an earlier one. Example: the row dbSNP, rsID, build gives dbSNP -> [dbSNP.rsID,
     * dbSNP.build], both built-in headers, so init's processors apply to them.
     */
    private static Map<String, String[]> getHeaderMap(String[][] fields) {
        Map<String, String[]> results = new HashMap<String, String[]>();
        if (fields == null) {
            return results;
        }
        for (String[] catalog: fields) {
            int len;
            if (catalog == null || (len = catalog.length) < kMinFieldSize)  {
                continue;
            }
            len--;
            String key = catalog[0];
            String[] value = new String[len];
            StringBuilder copier = new StringBuilder(key);
            copier.append(".");
            int baseLen = copier.length();
            for (int i = 0; i < len; i++) {
                // delete resets the builder to "name." before each field is appended.
                copier.delete(baseLen, copier.length());
                copier.append(catalog[i + 1]);
                value[i] = copier.toString();
            }
            results.put(key, value);
        }
        return results;
    }

    /**
     * Parallel to getHeaderMap: each "name.field" is looked up in gHeadersToDrills, and when
     * absent the field text itself is used as the drill path; an empty result becomes ".".
     * Example: dbSNP, rsID resolves through the built-in pairs to INFO.RS, while an unregistered
     * field such as score stays score. Must run after addCatalogEntries has registered the catalog
     * keywords.
     */
    private static Map<String, String[]> getDrillMap(String[][] fields) {
        Map<String, String[]> results = new HashMap<String, String[]>();
        if (fields == null) {
            return results;
        }
        for (String[] catalog: fields) {
            int len;
            if (catalog == null || (len = catalog.length) < kMinFieldSize) {
                continue;
            }
            len--;
            String key = catalog[0];
            String[] value = new String[len];
            StringBuilder tester = new StringBuilder(key);
            tester.append(".");
            int baseLen = tester.length();
            for (int i = 0; i < len; i++) {
                String test = catalog[i + 1];
                tester.delete(baseLen, tester.length());
                tester.append(test);
                String drill = gHeadersToDrills.get(tester.toString());
                if (drill == null) {
                    drill = test;
                }
                if (isEmpty(drill)) {
                    value[i] = ".";
                } else {
                    value[i] = drill;
                }
            }
            results.put(key, value);
        }
        return results;
    }

    /**
     * Collects the distinct non-empty cells at index which from rows holding at least minLen
     * cells. minLen is raised to which + 1 so the read stays in range; with which 0 and minLen 2,
     * a row holding only a catalog name is ignored.
     */
    private static Set<String> getNthRow(String[][] fields, int which, int minLen) {
        Set<String> results = new HashSet<String>();
        if (fields == null) {
            return results;
        }
        minLen = Math.max(minLen, which + 1);
        for (String[] row: fields) {
            if (row.length >= minLen) {
                String cell = row[which];
                if (!isEmpty(cell)) {
                    results.add(cell);
                }
            }
        }
        return results;
    }


    /**
     * Turns column-major data into one tab-joined line per row, using only as many rows as the
     * shortest column. Empty or null cells become "." but wait in hold until a later non-empty
     * cell follows, so trailing empties are dropped. Example: 1, empty, empty, x gives
     * "1\t.\t.\tx"; 1, x, empty gives "1\tx"; empty, x gives ".\tx".
     */
    private static List<String> getAsList(String[][] data) {
        int numRows = getMinNumRows(data);
        List<String> results = new ArrayList<String>(numRows);
        StringBuilder hold = new StringBuilder(200);
        for (int i = 0; i < numRows; i++) {
            boolean first = true;
            StringBuilder theRow = new StringBuilder(200);
            for (String[] row: data) {
                String cell = row[i];
                if (isEmpty(cell)) {
                    if (first) {
                        first = false;
                    } else {
                        hold.append("\t");
                    }
                    hold.append(".");
                    continue;
                }
                if (first) {
                    first = false;
                } else {
                    int holdLen = hold.length();
                    if (holdLen > 0) {
                        theRow.append(hold);
                        hold.delete(0, holdLen);
                    }
                    theRow.append("\t");
                }
                theRow.append(cell);
            }
            results.add(theRow.toString());
            // Held empties from the end of this row are discarded so they don't carry into the
            // next row.
            hold.delete(0, hold.length());
        }
        return results;
    }

    /**
     * Zero when there are no columns, otherwise the length of the shortest column.
     */
    private static int getMinNumRows(String[][] data) {
        if (data.length == 0) {
            return 0;
        }
        int len = data[0].length;
        for (String[] anArray : data) {
            len = Math.min(len, anArray.length);
        }
        return len;
    }

    public static void dump(String[][] results) {
        dump(results, "\t", System.out);
    }

    /**
     * Prints results[col][row] row by row, taking the row count from the first column. A null
     * stream falls back to System.err, null results print "null", zero columns print "empty", and
     * a null delimiter means tab.
     */
    public static void dump(String[][] results, String delimiter, PrintStream out) {
        if (out == null) {
            out = System.err;
        }
        if (results == null) {
            out.println("null");
            return;
        }
        int numCols = results.length;
        if (results.length == 0) {
            out.println("empty");
            return;
        }
        if (delimiter == null) {
            delimiter = "\t";
        }
        int numRows = results[0].length;
        for (int i = 0; i < numRows; i++) {
            boolean first = true;
            for (int j = 0; j < numCols; j++) {
                String col = results[j][i];
                if (first) {
                    first = false;
                } else {
                    out.print(delimiter);
                }
                out.print(col);
            }
            out.println();
        }
    }

    /**
     * Converts the Histories back into results[col][row], with row 0 holding the headers from
     * addHeader and each History filling the next row. Each History holds input columns, then
     * catalog fields, then the lastToFirst fields; output order is input columns, lastToFirst
     * fields, then catalog fields, matching addHeader's order with kBaseHeader listed first.
     * processors is indexed by History column. An empty list gives zero columns.
     */
    private static String[][] dumpHistory(List<History> theHistory, List<String[]> addedHeaders, String[] lastToFirst) {
        List<String[]> arrays = new ArrayList<String[]>();
        FieldProcessor[] processors = null;
        int numResults = theHistory.size();
        if (numResults == 0) {
            return new String[0][];
        }
        int numAddedCols = addHeader(theHistory.get(0), addedHeaders, arrays, numResults);
        int numLast = lastToFirst == null ? 0 : lastToFirst.length;
        int numCols = arrays.size();
        int firstCol = numCols - numAddedCols;
        int which = 1;
        String[][] results = arrays.toArray(new String[numCols][]);
        processors = getProcessors(firstCol, numCols, addedHeaders, lastToFirst);
        // From here numCols is the History index where the lastToFirst fields start and numLast
        // the total count. Example: 3 input columns, kBaseHeader's 4 and one catalog's 2 give 9
        // columns and firstCol 3; History indexes 5 to 8 go to output 3 to 6, and indexes 3 to 4
        // go to output 7 to 8.
        numCols -= numLast;
        numLast += numCols;
        for (History history : theHistory) {
            int pos = 0;
            for (int i = 0; i < firstCol; i++) {
                results[pos][which] = processors[i].process(history.get(i));
                pos++;
            }
            for (int i = numCols; i < numLast; i++) {
                results[pos][which] = processors[i].process(history.get(i));
                pos++;
            }
            for (int i = firstCol; i < numCols; i++) {
                results[pos][which] = processors[i].process(history.get(i));
                pos++;
            }
            which++;
        }
        return results;
    }

    /**
     * One processor per History column: the default for the firstCol input columns, then each
     * added header set's processors in order, skipping the set that is the lastToFirst array
     * itself, then lastToFirst's at the end. The skip compares references, so it relies on
     * drillHeaders holding the kBaseHeader array itself. Headers with no entry in
     * gFieldProcessorMap get gDefaultProcessor.
     */
    private static FieldProcessor[] getProcessors(int firstCol, int numCols, List<String[]> addedHeaders,
                                                  String[] lastToFirst) {
        FieldProcessor[] processors = new FieldProcessor[numCols];
        int i;
        for (i = 0; i < firstCol; i++) {
           processors[i] = gDefaultProcessor;
        }
        for (String[] headers : addedHeaders) {
            if (headers == lastToFirst) {
                continue;
            }
            for (String header : headers) {
                FieldProcessor processor = gFieldProcessorMap.get(header);
                if (processor == null) {
                    processor = gDefaultProcessor;
                }
                processors[i] = processor;
                i++;
            }
        }
        if (lastToFirst != null) {
            for (String header : lastToFirst) {
                FieldProcessor processor = gFieldProcessorMap.get(header);
                if (processor == null) {
                    processor = gDefaultProcessor;
                }
                processors[i] = processor;
                i++;
            }
        }
        return processors;
    }

    /**
     * Adds one column array per header, sized for the header row plus numResults data rows, with
     * the header in row 0. Input headers come from the last line of the first History's original
     * header, split on tabs; the added headers follow in list order. Returns only the count of
     * added columns, so the caller can find where the input columns end.
     */
    private static int addHeader(History history, List<String[]> addedHeaders, List<String[]> results, int numResults) {
        List<String> headers = history.getMetaData().getOriginalHeader();
        String headerLine = null;
        int size = headers.size();
        numResults++;   // Allow room for the header row
        if (size > 0) {
            headerLine = headers.get(size - 1);
            for (String theHeader : SplitFile.mySplit(headerLine, "\t", -1)) {
                String[] column = new String[numResults];
                column[0] = theHeader;
                results.add(column);
            }
        }
        int numAddedCols = 0;
        for (String[] theHeaders : addedHeaders) {
            numAddedCols += theHeaders.length;
            for (String theHeader : theHeaders) {
                String[] column = new String[numResults];
                column[0] = theHeader;
                results.add(column);
            }
        }
        return numAddedCols;
    }

    /**
     * Builds the annotation stage: start first, then one pipe per path, an OverlapPipe for paths
     * in gOverlapPaths and a SameVariantPipe otherwise, so getDrillAndHeaders must have filled
     * gOverlapPaths. With reverseList the paths run last to first, and the k-th pipe gets history
     * position -k: for catalogs A, B, C this gives C at -1, B at -2 and A at -3.
     */
    private static Pipeline<History, History> makeFindPipes(List<String> paths, Pipe<History, History> start, boolean reverseList) throws IOException {
        Pipeline<History, History> annotate = new Pipeline<History, History>();
        if (start != null) {
            annotate.addPipe(start);
        }
        if (paths == null) {
            return annotate;
        }
        if (reverseList) {
            int numPaths = paths.size();
            List<String> hold = new ArrayList<String>(numPaths);
            for (int i = numPaths - 1; i >= 0; i--) {
                hold.add(paths.get(i));
            }
            paths = hold;
        }
        int historyPosition = -1;
        for (String path : paths) {
            if (gOverlapPaths.contains(path)) {
                annotate.addPipe(new OverlapPipe(path, historyPosition));
            } else {
                annotate.addPipe(new SameVariantPipe(path, false, historyPosition));
            }
            historyPosition--;
        }
        return annotate;
    }

    /**
     * Adds one DrillPipe per drill set, with the column offset starting at -1 and moving back by
     * that set's length after each pipe. Example: sets of 4, 2 and 4 fields are drilled at -1, -5
     * and -7. A null entry adds no pipe but still moves the offset back by one.
     */
    private static Pipeline<History, History> makeDrillPipes(List<String[]> paths) throws IOException {
        Pipeline<History, History> driller = new Pipeline<History, History>();
        if (paths != null) {
            int drillColumn = -1;
            for (String[] drillSet: paths) {
                if (drillSet == null) {
                    drillColumn--;
                    continue;
                }
                driller.addPipe(new DrillPipe(false, drillSet, drillColumn));
                drillColumn -= drillSet.length;
            }
        }
        return driller;
    }

    private static void testFile(File inFile, String title) {
        // Ends the process with status 1 when the file doesn't exist; used only by main.
        if (!inFile.exists()) {
            System.err.println(title + " doesn't exist: " + inFile.getAbsolutePath());
            System.exit(1);
        }
    }

    public static String[][] loadFile(File inFile) {
        return loadFile(inFile, "\t", 0);
    }

    public static String[][] loadFile(File inFile, long skipLines) {
        return loadFile(inFile, "\t", skipLines);
    }

    public static String[][] loadFile(File inFile, String delimiter) {
        return loadFile(inFile, delimiter, 0);
    }

    /**
     * Reads the file through a Compressor reader into columns, results[col][row], after skipping
     * skipLines lines. The first remaining line fixes the column count: shorter later lines are
     * padded with null and extra cells are dropped. Nothing left after skipping gives zero
     * columns; an IOException is printed and gives null.
     */
    public static String[][] loadFile(File inFile, String delimiter, long skipLines) {
        try {
            List<List<String>> columns = new ArrayList<List<String>>();
            Compressor comp = new Compressor(inFile, null);
            BufferedReader dataReader = comp.getReader();
            String line = dataReader.readLine();
            while (line != null && skipLines > 0) {
                line = dataReader.readLine();
                skipLines--;
            }
            if (line == null) {
                dataReader.close();
                return new String[0][];
            }
            String[] cols = SplitFile.mySplit(line, delimiter, -1);
            int numCols = cols.length;
            for (String column: cols) {
                List<String> theColumn = new ArrayList<String>();
                theColumn.add(column);
                columns.add(theColumn);
            }
            while ((line = dataReader.readLine()) != null) {
                cols = SplitFile.mySplit(line, delimiter, -1);
                int have = cols.length;
                for (int i = 0; i < numCols; i++) {
                    String column = i < have ? cols[i] : null;
                    List<String> theColumn = columns.get(i);
                    theColumn.add(column);
                }
            }
            dataReader.close();
            String[][] results = new String[numCols][];
            // All columns have the same length, since each line adds exactly one entry per column.
            int numLines = columns.get(0).size();
            for (int i = 0; i < numCols; i++) {
                results[i] = columns.get(i).toArray(new String[numLines]);
            }
            return results;
        } catch (IOException oops) {
            oops.printStackTrace();
        }
        return (String[][]) null;
    }

    public static Catalog[] loadCatalogs(File catFile) {
        return loadCatalogs(catFile, null);
    }

    /**
     * Reads tab-separated catalog lines of name, path and overlap flag; lines starting with # or
     * having fewer than three columns are skipped. The flag goes through Boolean.parseBoolean, so
     * only "true" in any letter case marks an overlap catalog. A non-null baseDir is prefixed to
     * the path as is, with no separator added. An IOException is printed and gives null.
     */
    public static Catalog[] loadCatalogs(File catFile, String baseDir) {
        try {
            List<Catalog> results = new ArrayList<Catalog>();
            Compressor comp = new Compressor(catFile, null);
            BufferedReader dataReader = comp.getReader();
            String line;
            while ((line = dataReader.readLine()) != null) {
                if (line.startsWith("#")) {
                    continue;
                }
                String[] cols = SplitFile.mySplit(line, "\t", -1);
                if (cols.length < kNumCatCols) {
                    continue;
                }
                String name = cols[kName];
                String path = cols[kPath];
                boolean overlap = Boolean.parseBoolean(cols[kIsOverlap]);
                if (baseDir != null) {
                    path = baseDir + path;
                }
                results.add(new Catalog(name, path, overlap));
            }
            dataReader.close();
            return results.toArray(new Catalog[results.size()]);
        } catch (IOException oops) {
            oops.printStackTrace();
        }
        return null;
    }

    public static String[][] loadLines(File theFile) {
        return loadLines(theFile, "\t");
    }

    /**
     * Reads every line as one row of cells, results[row][col], without skipping any line, so rows
     * may differ in length. main uses it for the fields file, where each row is a catalog name
     * followed by its field names. An IOException is printed and gives null.
     */
    public static String[][] loadLines(File theFile, String delimiter) {
        try {
            List<String[]> results = new ArrayList<String[]>();
            Compressor comp = new Compressor(theFile, null);
            BufferedReader dataReader = comp.getReader();
            String line;
            while ((line = dataReader.readLine()) != null) {
                String[] cols = SplitFile.mySplit(line, delimiter, -1);
                results.add(cols);
            }
            dataReader.close();
            return results.toArray(new String[results.size()][]);
        } catch (IOException oops) {
            oops.printStackTrace();
        }
        return (String[][]) null;
    }

    /**
     * Drains the pipe into a list; any item that isn't a History is wrapped in a new History built
     * from its toString. A null pipe gives an empty list.
     */
    public static <T> List<History> getResults(Pipe<T, History> pipe) {
        List<History> results = new ArrayList<History>();
        if (pipe != null) {
            while (pipe.hasNext()) {
                Object obj = pipe.next();
                if (obj instanceof History) {
                    results.add((History) obj);
                } else {
                    results.add(new History(obj.toString()));
                }
            }
        }
        return results;
    }

    public static final boolean isEmpty(String test) {
        return test == null || test.isEmpty();
    }

    public static final void report(String reportStr) {
        // Empty or null messages are ignored. init clears the list at the start of each annotate,
        // so only messages reported during that call reach its failure result.
        if (isEmpty(reportStr)) {
            return;
        }
        errorStrings.add(reportStr);
    }
}
