/*
 * Validates rows of a tab-separated variant catalog whose last column is a JSON object. Each row
 * is parsed into a CatalogTabixEntry, its JSON is parsed with Gson, and the underscore-prefixed
 * fields (_landmark, _refAllele, _altAlleles, _strand) are checked. JSON keys are matched in both
 * directions against the defined catalog columns and their data types. Tabix region queries and
 * bior index lookups are checked to see that they bring the row back. Every problem goes through
 * logMessage, which counts identical messages in a TreeMap shared with the caller and echoes them
 * to stderr; that map is the only state instances share.
 */
package edu.fenmeno.bior.catalogvalidator;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.MalformedJsonException;
import com.tinkerpop.pipes.util.Pipeline;

import edu.fenmeno.pipes.JSON.lookup.LookupPipe;
import edu.fenmeno.pipes.JSON.tabix.TabixReader;
import edu.fenmeno.pipes.history.HistoryInPipe;
import edu.fenmeno.pipes.history.HistoryOutPipe;
import edu.fenmeno.pipes.util.metadata.Metadata;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Aside from the message map and the logBoth flag, instances keep no per-row state, so one
 * instance can check many rows in any order. The private no-argument constructor means outside
 * code can only build an instance through the constructor that supplies a message map.
 */
public class CatalogValidatorUtils {

    /**
     * Keeps the caller's map by reference. Counts logged here are therefore visible to the caller
     * and to every other instance built with the same map, which is why logMessage locks on it.
     */
    public CatalogValidatorUtils(TreeMap<String, Integer> logMessageMap) {
        this.uniqueMessageMap = logMessageMap;
    }

    private CatalogValidatorUtils() {}

    /**
     * Splits on tabs and chooses the row shape by column count. Four columns give a positional
     * entry of chromosome, min, max and JSON, for example "1\t100\t101\t{...}". One column gives a
     * JSON-only entry whose positions are null. Any other count is logged and returns null, as
     * does null input. Because String.split drops trailing empty strings, "{...}\t\t" counts as
     * one column, while "1\t\t101\t{...}" has four columns and fails the emptiness check.
     */
    protected CatalogTabixEntry readCatalogRow(String lineInCatalog) {
        if (lineInCatalog == null)
            return null;

        String[] lnElems = lineInCatalog.split(TAB);
        CatalogTabixEntry tabixRowEntry = null;

        // Each of the four fields must be non-empty. The fourth only has to start with "{" and end
        // with "}"; whether it parses as JSON is not checked here.
        if (lnElems.length == 4) {  // this is a positional record line
            if ((lnElems[0] != null && lnElems[0].length() > 0) && (lnElems[1] != null && lnElems[1].length() > 0) &&
                    (lnElems[2] != null && lnElems[2].length() > 0) && (lnElems[3] != null && lnElems[3].length() > 0) &&
                    (lnElems[3].startsWith("{") && lnElems[3].endsWith("}"))) {
                // A NumberFormatException from the entry constructor is logged and turned into
                // null, so the caller sees the same result as for any other malformed row.
                try {
                    tabixRowEntry = new CatalogTabixEntry(lnElems[0], lnElems[1], lnElems[2], lnElems[3], lineInCatalog.trim());
                }
                catch (NumberFormatException nf) {
                    String err = "readCatalogRow(): Catalog format unexpected: number of tab-separated columns is 4 but some of fields not valid to create CatalogTabixEntry object. line: " + lineInCatalog;
                    logMessage(err);
                    return null;
                }
            }
            else {  // four columns but one of the elements is not valid
                String err = "readCatalogRow(): Catalog format unexpected: number of tab-separated columns is 4 but some of fields are empty or not json. line: " + lineInCatalog;
                logMessage(err);
                return null;
            }
        }
        // non-positional catalog row
        else if (lnElems.length == 1) {
            // A single column that is not wrapped in braces, including an empty line, leaves
            // tabixRowEntry null and returns null without logging anything.
            if (lnElems[0] != null && lnElems[0].startsWith("{") && lnElems[0].endsWith("}"))
                tabixRowEntry = new CatalogTabixEntry((String)null, (Integer)null, (Integer)null, lnElems[0], lineInCatalog.trim());
        }
        else {
            String err = "readCatalogRow(): Catalog format unexpected: number of tab-separated columns is not 4 or 1. line: " + lineInCatalog;
            logMessage(err);
            return null;
        }

        return tabixRowEntry;
    }


    // prerequisite: catalogRowJson must be valid json, else it returns null & caller should handle
    protected GoldenJsonVariant getGoldenJsonVariant (JsonObject catalogRowJson) {
        // Any exception while reading the fields makes the whole method return null, with nothing
        // logged. That happens when _landmark is absent (get returns null), when _minBP or _maxBP
        // is missing or not numeric, or when an _altAlleles element is not a primitive. _strand is
        // read only when _refAllele is present, so a row without a reference allele never gets a
        // strand.
        GoldenJsonVariant variant = new GoldenJsonVariant();
        try {
            variant.setChr( catalogRowJson.get("_landmark").getAsString() );
            variant.setMinBP(getJsonPrimitive(catalogRowJson, "_minBP").getAsInt());
            variant.setMaxBP(getJsonPrimitive(catalogRowJson, "_maxBP").getAsInt());

            JsonPrimitive goldenRefAllele = getJsonPrimitive(catalogRowJson, "_refAllele");
            if ( goldenRefAllele != null ) {
                variant.setRefAllele( goldenRefAllele.getAsString() );

                JsonPrimitive strandPrim = getJsonPrimitive(catalogRowJson, "_strand");
                if ( strandPrim != null )
                    variant.setStrand(strandPrim.getAsString());
            }
            JsonArray jsonAltAlleles = catalogRowJson.getAsJsonArray("_altAlleles");
            if (jsonAltAlleles != null) {
                    Iterator<JsonElement> iterator = jsonAltAlleles.iterator();
                    while (iterator.hasNext()) {
                        String eachAltAllele = iterator.next().getAsString();
                        variant.addAltAllele(eachAltAllele);
                    }
            }
            return variant;
        }
        catch (Exception e) { return null; }
    }

    // prerequisite: jsonAsString must be valid json, else the parser throws & caller should handle
    protected JsonObject getJsonObject(String jsonAsString) {
        // Gson's parse throws JsonSyntaxException on malformed text, and getAsJsonObject throws
        // IllegalStateException when the text is valid JSON but not an object, such as "[1,2]".
        // Both propagate to the caller.
        JsonParser jp = new JsonParser();
        JsonElement catalogRowJsonElem = null;
        JsonObject catalogRowJsonObj = null;

        catalogRowJsonElem = jp.parse(jsonAsString);
        catalogRowJsonObj = catalogRowJsonElem.getAsJsonObject();
        return catalogRowJsonObj;
    }

    // returns null if the value at jsonKey is not a JsonPrimitive type or doesn't exist
    protected JsonPrimitive getJsonPrimitive(JsonObject jsonObj, String jsonKey) {
        JsonElement jsonElem = jsonObj.get(jsonKey);
        if ( jsonElem != null && jsonElem.isJsonPrimitive() )
            return jsonElem.getAsJsonPrimitive();

        return null;
    }

    /**
     * Looks for a key equal to, or containing as a substring, the searched name. Searching "ID"
     * therefore also matches a key "rsID". The first matching key holding an array or primitive
     * ends the scan. Arrays come back as JsonArray, numbers go through jsonNumberToJavaNumber, and
     * booleans and strings come back as Java values. Object values are searched recursively with
     * the same name, so the value can come from any nesting depth.
     */
    private Object getJsonValueForJsonKey(JsonObject jsonObj, String keyOfValueToRetrieve, String parentJsonKey) {
        JsonElement jsonElem = null;
        Object currentJsonObj = null;

        for (Map.Entry<String,JsonElement> thisEntry: jsonObj.entrySet()) {
            String jsonKey = thisEntry.getKey();
            if ( jsonKey.equals(keyOfValueToRetrieve) || jsonKey.contains(keyOfValueToRetrieve) ) {
                jsonElem = thisEntry.getValue();
                // A JSON null under a matching key stops the whole scan. What is returned is then
                // whatever an earlier nested object yielded, or null.
                if ( jsonElem.isJsonNull() ) {
                    System.err.println("getJavaObjectForJsonID(): Value for json key [" + jsonKey + "] is empty." + NL);
                    break;
                }

                // A nested match that finds a value replaces any earlier result, and scanning goes
                // on, so a later matching key can override it.
                if ( jsonElem.isJsonObject() ) {
                    JsonObject embeddedJsonObj = jsonElem.getAsJsonObject();
                    Object nestedJsonObj = getJsonValueForJsonKey(embeddedJsonObj, keyOfValueToRetrieve, jsonKey);
                    if ( nestedJsonObj != null )
                        currentJsonObj = nestedJsonObj;
                    continue;
                }
                else if ( jsonElem.isJsonArray() ) {
                    JsonArray jsonArrVal = jsonElem.getAsJsonArray();
                    currentJsonObj = jsonArrVal;
                }
                else if ( jsonElem.isJsonPrimitive() ) {
                    JsonPrimitive jsonPrimVal = jsonElem.getAsJsonPrimitive();
                    if ( jsonPrimVal.isBoolean() ) {
                        Boolean boolVal = jsonPrimVal.getAsBoolean();
                        currentJsonObj = boolVal;
                    } else if ( jsonPrimVal.isNumber() ) {
                        currentJsonObj = jsonNumberToJavaNumber(jsonPrimVal);
                    } else if ( jsonPrimVal.isString() ) {
                        String strVal = jsonPrimVal.getAsString();
                        if ( strVal != null )
                            currentJsonObj = strVal;
                    }
                }
                // Only the first matching non-object key is used. Later keys that would also match
                // are never looked at.
                break;
            }
        }

        return currentJsonObj;
    }

    // Returns the value found in the json for the (possibly dot-separated) column name, or null if it isn't there.
    private Object getJsonValueForCatalogColumn(String columnName, JsonObject jsonObj,
                                                CatalogColumn catalogCol) throws Exception {
        Iterator<String> columnNameElemItr = null;
        String[] columnNameElems = null;

        /** the following parses the column name so the algorithm below can easily handle the parsing */
        if ( !columnName.contains(".") ) {  // normal single JSON element column; original column name
            columnNameElems = new String[1];
            columnNameElems[0] = columnName;
        } else {  // sub-column of parent, this element is one of the sub-columns
            // split drops trailing empty strings, so "a." becomes ["a"] and "." becomes an empty
            // array. The empty case throws here, outside the try below, so the exception reaches
            // the caller instead of being logged and turned into null.
            columnNameElems = columnName.split("\\.");  // parse the . into an array
            if (columnNameElems.length < 1) {
                String msg = "Bad column name format. Less than one element: " + columnName;
                throw new Exception(msg);
            }
        }

        /** Given the parsed column name array, this uses it to traverse/match the json name/value pairs and
         * retrieve the value corresponding to the json name match, if it exists.
        **/
        try {
            // Walks the path one element at a time. For "a.b.c", "a" is looked up in the row.
            // Because a.a is an object, "b" is consumed here and passed alone to a recursive call,
            // which returns the object a.b; "c" is then looked up in that object on the next pass.
            // If a.b were a primitive, the "c" step would find no JsonObject to search and would
            // return null.
            Object currentJsonObj = jsonObj;
            for (columnNameElemItr = Arrays.asList(columnNameElems).iterator(); columnNameElemItr.hasNext();) {
                String colElem = columnNameElemItr.next();
                JsonElement jsonElem = null;

                // When currentJsonObj is an array or primitive left from an earlier step, jsonElem
                // stays null and the column counts as not found.
                if (currentJsonObj instanceof JsonObject) {
                    JsonObject currentJson = (JsonObject) currentJsonObj;
                    jsonElem = currentJson.get(colElem);
                }
                if (jsonElem == null)   // there is no JSON object for this catalog column in the current json obj
                    return null;

                if (jsonElem.isJsonObject()) {
                    JsonObject embeddedJsonObj = jsonElem.getAsJsonObject();
                    if (embeddedJsonObj == null) {
                        logMessage("ERROR: getJsonForCatalogColumn(): Embedded json object retrieval was null for column name [" + columnName + "] and column name element[" + colElem + "]." + NL);
                        return null;
                    }
                    // A name that ends on an object returns the object itself.
                    if (!columnNameElemItr.hasNext())
                        return embeddedJsonObj;

                    String nextColNameElement = columnNameElemItr.next();
                    Object foundObj = getJsonValueForCatalogColumn(nextColNameElement, embeddedJsonObj, catalogCol);
                    currentJsonObj = foundObj;
                } else if (jsonElem.isJsonArray()) {
                    JsonArray jsonArr = jsonElem.getAsJsonArray();
                    currentJsonObj = jsonArr;
                    // Each row where the column holds an array passes that array's size to the
                    // column definition. What the column keeps from these calls is decided in
                    // CatalogColumn.
                    catalogCol.setMaximumNumElementsInColumn(jsonArr.size());
                } else if (jsonElem.isJsonPrimitive()) {
                    JsonPrimitive jsonPrim = jsonElem.getAsJsonPrimitive();
                    if (jsonPrim.isJsonNull())
                        currentJsonObj = jsonPrim;
                    else if (jsonPrim.isBoolean())
                        currentJsonObj = jsonPrim.getAsBoolean(); 
                    else if (jsonPrim.isNumber()) {
                        String numStr = jsonPrim.getAsString();
                        
                        // isValidInteger is true only when the column is typed int or Integer and
                        // the text parses as a Java Integer. A number therefore becomes an Integer
                        // only in such a column. "5" in a Float column gives 5.0, and "3000000000"
                        // in an int column gives a Double.
                        if ( !isValidInteger(numStr, catalogCol.getDataType()) ) 
                            currentJsonObj = jsonPrim.getAsDouble();
                        else
                            currentJsonObj = jsonPrim.getAsInt();
                    }
                    else if (jsonPrim.isString()) {
                        currentJsonObj = jsonPrim.getAsString();
                        String strVal = (String)currentJsonObj;
                        if (!isQuotedString(strVal))
                            logMessage("ERROR: getJsonForCatalogColumn(): Invalid JSON formatting: json string value ["+strVal+"] is not quoted." +
                                NL);
                    }
                    else if (jsonPrim.isJsonObject())
                        throw new RuntimeException("ERROR: getJsonForCatalogColumn(): column element name: "
                                + colElem + " WARNING: Embedded JsonObject is Json primitive but says it is a json object too. Not expecting this.");
                    else if (jsonPrim.isJsonArray())
                        throw new RuntimeException("ERROR: getJsonForCatalogColumn(): column element name: "
                                + colElem + " WARNING: Embedded JsonObject is Json primitive but says it is a json array too. Not expecting this.");
                }
                
                // The caller counts each row where the column is found, once.
                if (currentJsonObj == null) {
                    return null;
                }
                // Returns the value once the last path element has been consumed; with elements
                // left, the loop goes on to search inside currentJsonObj.
                if (!columnNameElemItr.hasNext()) {
                    return currentJsonObj;
                }
            }
        }
        catch (MalformedJsonException jsonExc) {
            jsonExc.printStackTrace();
            logMessage("getJsonForCatalogColumn(): Exception parsing thru Json for row: " + "Exception: " + jsonExc.getMessage() + " Column Name: " + columnName +
                    " Json row value: " + jsonObj.toString() + NL);
            return null;
        }
        catch (Exception e) {
            e.printStackTrace();
            logMessage("getJsonForCatalogColumn(): Exception parsing thru Json for row: " + "Exception: " + e.getMessage() + " Column Name: " + columnName +
                    " Json row value: " + jsonObj.toString() + NL);
            return null;
        }

        return null;
    }

    /**
     * Queries tabix for the entry's own region and reads every result line. It notes the 1-based
     * position of the line identical to the entry's stored line; if that line appears twice, the
     * later position is kept. Every other line must overlap the entry's range. The method returns
     * true only when a match exists at the position the requested order asks for and every other
     * result overlaps. A null iterator, meaning the query threw, returns false.
     */
    protected boolean isTabixRetrievalSuccessful (TabixReader tabixRdr, CatalogTabixEntry tabixCatEntry, WholeCatalogValidationThread.TABIX_QUERY_ORDER tabixOrderToCheck) throws IOException {
        boolean successfulMatch = false;
        boolean allResultsRelavent = true; 

        // returns an iterator or returns null when a tabix exception or other issues
        TabixReader.Iterator tabixItr = getTabixIterator(tabixRdr, tabixCatEntry);
        if (tabixItr == null) {
            successfulMatch = false;
            allResultsRelavent = false;
        }
        else {
            int iteratorIdxThatMatched = -1;
            int numTabixResults = 0;
            int currentIteratorIdx = 0;
            String tabixLine = null;

            while ( (tabixLine = tabixItr.next()) != null ) {
                currentIteratorIdx++;
                numTabixResults++;

                // Only an exact string match counts. A result with the same positions but
                // different JSON is treated as just another overlapping line.
                if ( tabixLine.equals(tabixCatEntry.getCatalogTabixLine()) ) {
                    successfulMatch = true;
                    iteratorIdxThatMatched = currentIteratorIdx;
                }
                else {  // line is not equal to the given tabix line entry, but may still be valid
                    String[] elems = tabixLine.split(TAB); 
                    // Each returned line is split and turned into an entry, so it needs four
                    // tab-separated columns with numeric positions. An exception raised while
                    // doing this is not caught here and reaches the caller.
                    CatalogTabixEntry qryTabixEntry = new CatalogTabixEntry(elems[0], elems[1], elems[2], elems[3], tabixLine);
                    // we have to check that either the tabix retrieved entry's min or max position is within the range of the given catalog tabix entry's minimum and maximum position
                    // if at least one is within range, or the retrieved entry spans the whole range, it is valid
                    // if neither is valid then it should fail at the end of this method causing this method to fail and bubble up a reported validation error
                    if (!(withinRange(qryTabixEntry.getMinPosition(), tabixCatEntry.getMinPosition(), tabixCatEntry.getMaxPosition())) && 
                            !(withinRange(qryTabixEntry.getMaxPosition(), tabixCatEntry.getMinPosition(), tabixCatEntry.getMaxPosition())) &&
                            !(withinRange(tabixCatEntry.getMinPosition(), qryTabixEntry.getMinPosition(), qryTabixEntry.getMaxPosition()))) {
                        allResultsRelavent = false;
                    }
                }
            }
            // For FIRST_ELEM_IN_RESULT the match must be result 1; for LAST_ELEM_IN_RESULT it must
            // be the final result. Any other order value, or a match at another position, resets
            // successfulMatch to false.
            if ( (successfulMatch && tabixOrderToCheck.name().equals(WholeCatalogValidationThread.TABIX_QUERY_ORDER.FIRST_ELEM_IN_RESULT.name()) && iteratorIdxThatMatched == 1) ||
                 (successfulMatch && tabixOrderToCheck.name().equals(WholeCatalogValidationThread.TABIX_QUERY_ORDER.LAST_ELEM_IN_RESULT.name()) && iteratorIdxThatMatched == numTabixResults) ) {
               // don't need to test anything  
            }
            else
                successfulMatch = false;
        }
        if (successfulMatch && allResultsRelavent)
            return true;
        else {
            return false;
        }
    }


    // returns true when the bior index lookup on the indexed key value returns the source row's json
    protected boolean isBiorIndexRetrievalSuccessful (File catalogFile, File biorIndexFile, String indexedColumnName, CatalogTabixEntry sourceTabix) throws Exception {

        JsonParser jp = new JsonParser();
        JsonElement catalogRowJsonElem = jp.parse(sourceTabix.getJsonString());
        JsonObject catalogRowJsonObj = catalogRowJsonElem.getAsJsonObject();

        catalogRowJsonElem = catalogRowJsonObj.get(indexedColumnName);
        // The indexed value is found with getJsonValueForJsonKey, so a key that only contains
        // indexedColumnName can supply it. A nested key can supply it too.
        Object valueForIndexedKey = getJsonValueForJsonKey(catalogRowJsonObj, indexedColumnName, null);
        if ( valueForIndexedKey == null ) {
            logMessage("WARNING: in method: isBiorIndexRetrievalSuccessful(): value for indexed key [" +
                    indexedColumnName + "] is null for catalog json: " + sourceTabix.getJsonString());
           return false;
        }

        String catalog = catalogFile.getCanonicalPath();
        String index   = biorIndexFile.getCanonicalPath();

        // Runs the key value through bior's lookup pipeline: history input built from the
        // catalog's metadata, a lookup against the catalog and its index, then history output. The
        // single start string is the value's toString, so an Integer 123 is looked up as "123".
        Metadata md = new Metadata(catalog, "bior_lookup");
        Pipeline p = new Pipeline(
                new HistoryInPipe(md),
                new LookupPipe(catalog, index),
                new HistoryOutPipe());

        p.setStarts( Arrays.asList(new String[]{ valueForIndexedKey.toString() }) );
        List<String> matches = new ArrayList<String>();

        int i=0;
        while (p.hasNext()) {
            String out = (String) p.next();
            String[] elems = out.split(TAB);
            // Header lines starting with "#" are skipped. Only two-column output lines, the key
            // followed by a JSON row, are considered.
            if ( out.startsWith("#") || elems.length != 2 )
                  continue;  // expect 2 elements, the indexed column value and the rest of the JSON row;
            
            String out_indexedColumnValue, out_jsonOutput;
            out_indexedColumnValue = elems[0];
            // A line counts only when its key equals the looked-up value and its JSON is
            // identical, as a string, to the source row. A row that is equivalent but formatted
            // differently does not count.
            if ( !valueForIndexedKey.toString().equals(out_indexedColumnValue) )
                continue;
           
            out_jsonOutput = elems[1];
            if ( !sourceTabix.getJsonString().equals(out_jsonOutput) ) 
                continue;

            matches.add(out);
            i++;
        }

        // Any exact match means success. Duplicates still return true, but their warning goes
        // straight to stderr instead of through logMessage, so it is not counted in the message
        // map.
        if ( matches.size() == 1 ) 
            return true;
        else if ( matches.size() > 1 ) {
            System.err.println("WARNING: BIOR index lookup on key [" + indexedColumnName + "] value [" + valueForIndexedKey +
                    "] produced more than one row of output. Results are: " + matches.toString());
            return true;
        }
        
        return false;
    }
    
    /**
     * Returns true only when the declared type is "int" or "Integer" (any case) and the text
     * parses as a Java Integer. "42" passes; "3000000000", "1.0" and "1e5" throw while parsing and
     * return false. Every other declared type returns false whatever the value is.
     */
    private boolean isValidInteger (String intStrValue, String catalogDataType) {
        if (catalogDataType.equalsIgnoreCase("int") || catalogDataType.equalsIgnoreCase("Integer")) {
            try {
                Integer intVal = new Integer(intStrValue);
                if (intVal % 1 != 0)
                    return false;
                if (intVal < Integer.MIN_VALUE || intVal > Integer.MAX_VALUE)  // java.lang.Integer
                    return false;

                // checking java's Integer min and max range
                // Minimum value of a Java Integer Object -2^31 == Integer.MIN_VALUE
                // Maximum value of a Java Integer Object 2^31 - 1 == Integer.MAX_VALUE;
            } catch (Exception e) {
                return false;
            }
        } else
            return false;
            
        return true;
    }

    /**
     * Same pattern as isValidInteger, but for a declared type of "Long". For example "3000000000"
     * passes and "1.5" fails.
     */
    private boolean isValidLong (String longStrValue, String catalogDataType) {
        if (catalogDataType.equalsIgnoreCase("Long")) {
            try {
                Long longVal = new Long(longStrValue);
                if (longVal % 1 != 0)
                    return false;
                if (longVal < Long.MIN_VALUE || longVal > Long.MAX_VALUE)  // java.lang.Long
                    return false;
                
                // checking java's Long min and max range
                // Minimim value of a Java Long Object -2^63 == Long.MIN_VALUE = -9223372036854775808L
                // Maximum value of a Java Long Object 2^63 - 1 == Long.MAX_VALUE; = 9223372036854775807L;
            } catch (Exception e) {
                return false;
            }
        } else
            return false;
            
        return true;
    }
    
    /**
     * Treats null, whitespace-only text and a lone "." as empty. Because the check runs after
     * trimming, " . " is empty as well.
     */
    public boolean isEmptyJsonValue(String jsonValue) {
        String trimmedJsonVal = trim(jsonValue);
        if ( isEmpty(trimmedJsonVal) || trimmedJsonVal.equals(".") )
            return true;
        return false;
    }

    /**
     * Null and whitespace-only strings are empty. Any other character, such as ".", makes the
     * string non-empty.
     */
    public boolean isEmpty(String str) {
        if (str == null)
            return true;
        String trimmedStr = trim(str);
        if ( trimmedStr.length() > 0 )
            return false;
        return true;
    }

    public boolean isQuotedString(String str) {
        if (str == null)
            return false;
        if (str.startsWith("\"") && str.endsWith("\"")) 
            return false;
        else
            return true;
    }

    // returns boolean: false = non-positional / true = positional
    public boolean isPositionalCatalog(File catalogFile) {
        final int linesChecking = 50000;

        int linesRead = 0;
        int numJSONOnly = 0;
        int numNonPositonalTabixEntries = 0;
        int numPositionalTabixEntries = 0;
        int numUnexpectedFormat = 0;
        try {
            BufferedReader catalogRdr = FileUtils.getBufferedReader(catalogFile.getCanonicalPath());
            String curCatalogRow = null;
            // Reading stops at end of file or once the sample limit is passed; the comment lines
            // skipped do not count toward the limit.
            while (linesRead <= linesChecking && ( (curCatalogRow = catalogRdr.readLine()) != null) ) {
                if (curCatalogRow.startsWith("#"))
                    continue;

                linesRead++;
                CatalogTabixEntry thisTabixEntry = readCatalogRow(curCatalogRow);
                if (thisTabixEntry == null) {
                    numUnexpectedFormat++;
                    continue;
                }
                // A valid chromosome with a zero or null position falls through without being
                // counted. So does a null or "." chromosome whose positions are not both 0.
                if (thisTabixEntry.getChromosome() == null || thisTabixEntry.getChromosome().equals(".")) {
                    if (thisTabixEntry.getMinPosition() != null && thisTabixEntry.getMinPosition() == 0 &&
                            thisTabixEntry.getMaxPosition() != null && thisTabixEntry.getMaxPosition() == 0) {
                        numNonPositonalTabixEntries++;
                        continue;
                    }
                }
                else if (thisTabixEntry.getChromosome() != null && VALID_CHR.contains(thisTabixEntry.getChromosome())) {
                    if (thisTabixEntry.getMinPosition() != null && thisTabixEntry.getMinPosition() > 0 &&
                            thisTabixEntry.getMaxPosition() != null && thisTabixEntry.getMaxPosition() > 0) {
                        numPositionalTabixEntries++;
                        continue;
                    }
                }
                else 
                    numUnexpectedFormat++;
            }
            catalogRdr.close();
        }
        catch (Exception e) {
            // An exception while reading is logged, and the counts gathered up to that point still
            // decide the result below.
            logMessage("isPositionalCatalog(): Exception while determining whether catalog is positional: " + "catalog: " + catalogFile.getAbsolutePath() + " Exception: " + e.getMessage());
        }
        
        // All decisions need zero unexpected rows. For example, 1000 rows all like
        // "1\t100\t101\t{...}" make positional equal linesRead and return true. More than 5000
        // positional rows also return true even when some rows went uncounted. Anything else is
        // logged and returns false.
        if (numUnexpectedFormat == 0 && (numNonPositonalTabixEntries == linesChecking || numNonPositonalTabixEntries == linesRead))
                return false;
        else if (numUnexpectedFormat == 0 && (numPositionalTabixEntries == linesChecking || numPositionalTabixEntries == linesRead))
                return true;
        else if (numUnexpectedFormat == 0 && numPositionalTabixEntries > 5000)
                return true;
        else {
            logMessage("isPositionalCatalog() failed to determine whether catalog is positional. "
                    +catalogFile.getAbsolutePath()+" linesChecked="+linesChecking + " numUnexpectedFormat=" + numUnexpectedFormat);
            return false;
        }
    }
    

    // Expects a strict (non-lenient) reader so that malformed json raises a MalformedJsonException
    // returns false if invalid json is found or any exception occurs while traversing the json, else true
    protected boolean traverseJsonForInvalidJson(JsonReader rdr) throws Exception {
        boolean foundAllValidJson = true;
        String currentPropName = null;

        try {
            if ( rdr.isLenient() ) {
                String msg = "Raising Exception in traverseJsonToCheckForInvalidJson(): Json Reader is set to lenient. " +
                        "Validation needs the reader set to strict checking for this method to perform checks adequately.";
                System.err.println(msg);
                rdr.close();
                throw new Exception(msg);
            }
            rdr.beginObject();
            while (rdr.hasNext()) {
                currentPropName = rdr.nextName();
                // Column names use "." as their path separator (see getJsonValueForCatalogColumn),
                // so a dotted key could not be addressed as a column and is flagged.
                if ( currentPropName.contains(".") ) {
                    logMessage("ERROR: traverseJsonForInvalidJson() period in json property name: " + currentPropName + NL);
                    foundAllValidJson = false;
                }
                if (rdr.peek() != JsonToken.NAME) {
                    // A null result marks the row invalid. That covers {"a":null}, {"a":[]} and an
                    // embedded object that fails its own check, as well as read errors.
                    Object valueFromJson = readNextJsonTokenValue(rdr, currentPropName);
                    if (valueFromJson == null) {
                        logMessage("ERROR: traverseJsonForInvalidJson()/readNextJsonTokenValue() did not return a json value for json property name: " + currentPropName + NL);
                        foundAllValidJson = false;
                    }
                }
            }
            rdr.endObject();
        }
        catch (MalformedJsonException mal) {
            System.err.println("MalformedJsonException parsing JSON property name [" + currentPropName + "].");
            foundAllValidJson = false;
        }
        catch (Exception e) {
            System.err.println("Exception parsing JSON property name [" + currentPropName + "].");
            foundAllValidJson = false;
        }
        finally {
            return foundAllValidJson;
        }
    }

    /**
     * Reads the next value and returns it as a Java value: a List for arrays, Boolean.TRUE for a
     * valid embedded object, a Number, a String or a Boolean. It returns null for JSON null, empty
     * arrays, invalid embedded objects and read errors. Errors are logged and swallowed, so the
     * caller only sees the null.
     */
    protected Object readNextJsonTokenValue(JsonReader rdr, String currentPropName) throws Exception {
        Object jsonValue = null;

        try {
            JsonToken jsonToken = rdr.peek();

            // A non-array _altAlleles is only warned about; its value is still read below like any
            // other property.
            if (currentPropName.equals("_altAlleles"))  {
                if (!jsonToken.equals(JsonToken.BEGIN_ARRAY))
                    logMessage("WARNING: data type of _altAlleles is not an array." + NL);
            }

            if (jsonToken == JsonToken.NULL) {
                logMessage("WARNING: value null/empty for property name: " + currentPropName + " skipping it..." + NL);
                // skipValue consumes the null so the reader is positioned at the next name; the
                // method returns null.
                rdr.skipValue();
            }
            else if (jsonToken == JsonToken.BEGIN_ARRAY) {
                List<Object> arrayElements = new ArrayList<Object>();
                int idx = 0;
                rdr.beginArray();
                while (rdr.hasNext()) {
                    // keep namespacing for array elements consistent for example, _genes_0, _genes_1, _genes_1_exons, _genes_1_exons_0, etc.
                    arrayElements.add(readNextJsonTokenValue(rdr, currentPropName + "_" + idx));
                    idx++;
                }
                rdr.endArray();
                if (arrayElements.size() > 0)
                    jsonValue = arrayElements;
                else  // if no data being collected, treat the same as a null entry
                    jsonValue = null;
            } else if (jsonToken == JsonToken.BEGIN_OBJECT) {
                // Embedded objects reuse the object check recursively, which applies the
                // dotted-name rule and the null-value rule at every depth.
                boolean successfullyParsedEmbeddedObj = traverseJsonForInvalidJson(rdr);
                if (!successfullyParsedEmbeddedObj)
                    jsonValue = null;
                else
                    jsonValue = new Boolean(successfullyParsedEmbeddedObj);
            } else if (jsonToken == JsonToken.NUMBER) {
                // Any valid JSON number is kept, "3000000000" and "1e5" included.
                String numStr = rdr.nextString();
                // The number's raw text is converted by stringToJavaNumber, so "3000000000"
                // becomes a Long instead of failing as an int would.
                jsonValue = stringToJavaNumber(numStr);
            } else if (jsonToken == JsonToken.STRING) {
                String s = rdr.nextString();
                jsonValue = s;
            } else if (jsonToken == JsonToken.BOOLEAN) {
                jsonValue = rdr.nextBoolean();
            } 
        }
        catch (MalformedJsonException mal) {
            logMessage("MalformedJsonException parsing JSON property name [" + currentPropName + "]." + NL);
        }
        catch (Exception e) {
            logMessage("Exception parsing JSON property name [" + currentPropName + "]." + NL);
        }
        return jsonValue;
    }

    // returns null if an exception occurs, otherwise the list of catalog column names not found in the json
    protected List<String> traverseJsonByColumn(JsonObject catalogRowJsonObj, CatalogColumnsMap columnInfo) throws Exception {
        List<String> columnsNotFoundInJson = new ArrayList<String>();
        String curColNmChecking = null;
        
        try {
            for (String eachCatColNm: columnInfo.getOrderedColumnNames()) {
                curColNmChecking = eachCatColNm;
                Object jsonObjFound = getJsonValueForCatalogColumn(eachCatColNm, catalogRowJsonObj, columnInfo.getColumn(eachCatColNm));
                if (jsonObjFound == null)
                    columnsNotFoundInJson.add(eachCatColNm);
                else
                    columnInfo.getColumn(eachCatColNm).incrementNumberObservedInCatalog();
            }
        }
        catch (MalformedJsonException jsonExc) {
            logMessage("ERROR: Exception parsing thru Json for Catalog Column ["+(curColNmChecking != null ? curColNmChecking : "null") + "] & Row: " +
                    "Exception: " + jsonExc.getMessage() + " Json row value: " + catalogRowJsonObj.toString() + NL);
            return null;
        }
        catch (Exception e) {
            logMessage("ERROR: Exception parsing thru Json for Catalog Column ["+(curColNmChecking != null ? curColNmChecking : "null") + "] & Row: " +
                    "Exception: " + e.getMessage() + " Json row value: " + catalogRowJsonObj.toString() + NL);
            return null;
        }

        return columnsNotFoundInJson;
    }

    /**
     * Starts the key-to-column check at the top level, where keys are compared directly with
     * column names.
     */
    protected List<String> traverseJsonByJsonKey(JsonObject catalogRowJsonObj, CatalogColumnsMap columnInfo) throws Exception {
        return traverseJsonByJsonKey(catalogRowJsonObj, columnInfo, null);
    }

    /**
     * Checks the opposite direction from traverseJsonByColumn: each JSON key must have a defined
     * column. It returns the keys that have none, written as "parent.key" when nested. Keys with a
     * column whose type differs are only logged and are not returned. Nested objects are walked
     * recursively with their key passed as the parent name.
     */
    protected List<String> traverseJsonByJsonKey(JsonObject catalogRowJsonObj, CatalogColumnsMap columnInfo, String parentJsonKeyName) throws Exception {
        JsonElement jsonElem = null;
        List<String> jsonObjsNotInColumnInfo = new ArrayList<String>();
        Object currentJsonObj = null;

        for (Map.Entry<String,JsonElement> thisEntry: catalogRowJsonObj.entrySet()) {
            String jsonKey = thisEntry.getKey();
            jsonElem = thisEntry.getValue();

            // A dotted key is only warned about here; it is still matched against columns below.
            if ( jsonKey.contains(".") )
                logMessage("WARNING: JSON key has a period within it. Key: " + jsonKey + " Whole JSON: " + catalogRowJsonObj.toString() + NL);

            if ( jsonElem.isJsonNull() ) {
                logMessage("traverseJsonByJsonKeyset(): NO json object with key: " + jsonKey +  NL);
            }
            else if ( jsonElem.isJsonObject() ) {
                // An object value is not matched to a column itself. Only its leaf keys are
                // checked, and their results are merged into this list.
                currentJsonObj = jsonElem.getAsJsonObject();
                List<String> jsonKeysNotFoundInCols = traverseJsonByJsonKey(jsonElem.getAsJsonObject(), columnInfo, jsonKey);
                if (jsonKeysNotFoundInCols != null && jsonKeysNotFoundInCols.size() > 0) {
                    jsonObjsNotInColumnInfo.addAll (jsonKeysNotFoundInCols);
                }
                continue;
            } else if (jsonElem.isJsonArray()) {
                JsonArray jsonArrVal = jsonElem.getAsJsonArray();
                currentJsonObj = jsonArrVal;
            } else if (jsonElem.isJsonPrimitive()) {
                JsonPrimitive jsonPrimVal = jsonElem.getAsJsonPrimitive();
                if ( jsonPrimVal.isBoolean() ) {
                    Boolean boolVal = jsonPrimVal.getAsBoolean();
                    currentJsonObj = boolVal;
                } else if ( jsonPrimVal.isNumber() ) {
                    // Numbers are turned into Integer, Long or a decimal type so that
                    // dataTypesMatch can compare the Java class with the declared type.
                    currentJsonObj = jsonNumberToJavaNumber(jsonPrimVal);
                } else if ( jsonPrimVal.isString() ) {
                    String strVal = jsonPrimVal.getAsString();
                    if ( strVal != null )
                        currentJsonObj = strVal;
                }
            }
            else {
                logMessage("ERROR: traverseJsonByJsonKeyset(): haven't found a json datatype for json key: " + jsonKey + NL);
                currentJsonObj = null;
            }

            if (currentJsonObj != null) {
                // limitation in this method and others which is the assumed column match for a given json key is the first hit if there is more than one match
                String curKey = null;
                boolean foundCatColNameForJson = false;
                String matchedCatalogColNm = null;
                for (String definedColName: columnInfo.getOrderedColumnNames()) {
                    if (parentJsonKeyName != null) {
                        curKey = parentJsonKeyName+'.'+jsonKey;
                        // A nested key must equal the whole column name, optionally followed by a
                        // dot. With parent "info" and key "AF", matches() accepts the column
                        // "info.AF"; "info.AFX" and "x.info.AF" do not match.
                        Pattern keyCombo = Pattern.compile(parentJsonKeyName + "\\." + jsonKey + "(\\.|$)");
                        Matcher keyComMatcher = keyCombo.matcher(definedColName);
                        if (keyComMatcher.matches()) { 
                            foundCatColNameForJson = true;
                            matchedCatalogColNm = definedColName;
                            break;
                        }
                    }
                    else {
                        curKey = jsonKey;
                        if (definedColName.equals(curKey)) {
                            foundCatColNameForJson = true;
                            matchedCatalogColNm = definedColName;
                            break;
                        }
                    }
                }
                if (foundCatColNameForJson && matchedCatalogColNm != null) {
                    // if found, lets check that the datatypes are equal between the Java json object vs what we were expecting to find in the columns.tsv file:
                    CatalogColumn catColumnDefinition = null;
                    // A name taken from getOrderedColumnNames with no column definition is logged
                    // and the key is skipped, so it is neither type-checked nor reported as
                    // missing.
                    if ( ( catColumnDefinition = columnInfo.getColumn(matchedCatalogColNm) ) == null ) {
                        logMessage("WARNING: catalog column name ["+matchedCatalogColNm+"] not found in catalog column map. Cannot check data type." );
                        continue;
                    }
                    if ( dataTypesMatch(currentJsonObj, catColumnDefinition) ) {
                        continue;
                    } else {
                        String msg = "ERROR: traverseJsonByJsonKey(): data type does not match between json ["+currentJsonObj.getClass().getName()+"] and columns.tsv ["+catColumnDefinition.getDataType()+"] for matched catalog column key: "
                                + matchedCatalogColNm + NL;
                        logMessage(msg);  
                    }
                }
                else {
                    // The key is recorded in the form it was matched with, for example "info.AF"
                    // for a nested key, so the caller can report it by the same name.
                    jsonObjsNotInColumnInfo.add(curKey);
                    logMessage("ERROR: No Catalog Column Name found for Json Object Found: " +
                            "JSON ["+jsonElem.toString()+"] JSON Key ["+curKey+"]." );
                }
            }
        }
        return jsonObjsNotInColumnInfo;
    }
    
    // returns true for a data type match between java object and the defined data type per column for the catalog, and false for anything else including a null currentJsonObj
    protected boolean dataTypesMatch(Object jsonObj, CatalogColumn columnDefition) {
        String definedDataType = columnDefition.getDataType();
        String definedCount = columnDefition.getCount();

        if (jsonObj instanceof Boolean && definedDataType.equalsIgnoreCase("boolean"))
            return true;
        else if (jsonObj instanceof Long && definedDataType.equalsIgnoreCase("long"))
            return true;
        else if (jsonObj instanceof Integer && (definedDataType.equalsIgnoreCase("integer") || definedDataType.equalsIgnoreCase("int")))
            return true;
        else if ((jsonObj instanceof Float || jsonObj instanceof Double || jsonObj instanceof BigDecimal) && (definedDataType.equalsIgnoreCase("float") || definedDataType.equalsIgnoreCase("double")))
            return true;
        else if (jsonObj instanceof String && definedDataType.equalsIgnoreCase("string")) { 
            // A String in a "string" column whose count is not "1", such as ".", falls through to
            // false.
            if (definedCount.equals("1")) // singular string but may be blank space to make up for an array
                return true;
        }
        else if (jsonObj instanceof JsonArray && definedDataType.equalsIgnoreCase("string") && definedCount.equals(".")) // series of strings in an arry
            return true;

        return false;
    }
    
    /**
     * Uses the entry's own chromosome and min and max positions as the query region.
     */
    protected TabixReader.Iterator getTabixIterator(TabixReader tabixRdr, CatalogTabixEntry tabixRowEntry) {
        return getTabixIterator(tabixRdr, tabixRowEntry.getChromosome(), tabixRowEntry.getMinPosition(), tabixRowEntry.getMaxPosition());
    }
    
    // returns an iterator corresponding to the region given, or null if the tabix query throws
    protected TabixReader.Iterator getTabixIterator(TabixReader tabixRdr, String chr, Integer start, Integer stop) {
        TabixReader.Iterator chrItr = null;
        try {
            // The region is formatted as "chr:start-stop", for example "1:100-200". Any Throwable,
            // including Errors, is caught and turned into null, which callers treat as a failed
            // retrieval.
            chrItr = tabixRdr.query(chr + ":" + start + "-" + stop);
            return chrItr;
        } 
        catch (Throwable t) {
            System.err.println("RowLevelValidationThread.run(): WARNING: Exception while requesting tabix iterator for region [" + chr + ":" + start + "-" + stop + "]." + 
                                "  Exception is: " + t.getMessage() + NL);
            return null;
        }
    }
    
    // prerequisite1: catalogRowJson element must be valid json, else it returns null/void & caller should handle
    // returns null if there is not valid _landmark value against a positional catalog, otherwise returns the catalog entry valid _landmark string value 
    protected String validateGoldenJsonLandmark(JsonObject catalogRowJson, boolean isPositionalCatalogEntry) throws IOException {
        String jsonGolden_landmarkStr = null;
        JsonElement goldenLandmarkElem = catalogRowJson.get("_landmark");
        if ( goldenLandmarkElem == null) {
            if (isPositionalCatalogEntry) {
                logMessage("_landmark golden value is not in JSON String, but catalog entry is positional. row id: " + catalogRowJson.get("_id").getAsString() + 
                    NL);
                return null;  // strictly required for positional catalog entries
            }
        }
        else {
            jsonGolden_landmarkStr = goldenLandmarkElem.getAsString();
            if ( jsonGolden_landmarkStr.equals("X") ||
                 jsonGolden_landmarkStr.equals("Y") ||
                 jsonGolden_landmarkStr.equals("M") )
                 // then valid, don't continue
                return jsonGolden_landmarkStr;
            
            Integer iLandmark = -1;
            try {  // check that _landmark is a whole number 1-22
                // getAsInt also parses a JSON string, so "5" passes as well as 5. When parsing
                // throws, iLandmark is still -1, and that is the value the error message shows.
                iLandmark = goldenLandmarkElem.getAsInt();
                if (iLandmark >= 1 && iLandmark <= 22)
                    return jsonGolden_landmarkStr;
                else {
                    logMessage("ERROR: _landmark value should be valid numeric chr value at this point [" + iLandmark + "], but is not." + " Json obj id: " + catalogRowJson.get("_id") + NL);
                    return null;
                } 
            } catch (Exception e) {
                logMessage("ERROR: _landmark value should be valid numeric chr value at this point [" + iLandmark + "], but could not create Integer object for value." + " Json obj id: " + catalogRowJson.get("_id") + NL);
                return null;
            }
        }
        return jsonGolden_landmarkStr;
    }
    
    // returns the _refAllele value, or null if it is missing or not a json string
    protected String validateGoldenJsonRefAllele(JsonObject catalogRowJson) throws Exception {
        String golden_refAllele = null;
        JsonPrimitive refAllelePrim = null;
        if ( (refAllelePrim = getJsonPrimitive(catalogRowJson, "_refAllele")) != null &&
             (refAllelePrim.isString()) ) {
            golden_refAllele = refAllelePrim.getAsString();
            if ( isEmptyJsonValue(golden_refAllele) ) {  // ref allele should be non-empty for a human variant catalog
                logMessage("_refAllele value is emtpy; not expected in human variant catalog. row id: " + 
                    catalogRowJson.get("_id").getAsString() + NL);
            }
            else {
                if (!validDNANucleotides(golden_refAllele)) {
                    logMessage("ERROR: _refAllele value [" + golden_refAllele + "] contains an invalid nucleotide value."
                            + " row id: " + catalogRowJson.get("_id").getAsString() + NL);  
                }
                // compare REF to _ref value
                String jsonREF = catalogRowJson.has("REF") ? catalogRowJson.get("REF").getAsString() : null;
                // A REF that is absent, blank or "." is treated as empty, so no comparison is
                // made.
                if ( !isEmptyJsonValue(jsonREF) ) {
                    if ( !jsonREF.equals(golden_refAllele) )
                        logMessage("WARNING: The _refAllele value [" + golden_refAllele + "] is not equal to the JSON REF value [" + jsonREF + "].");
                }
            }
            return golden_refAllele;
        }
    
        logMessage("_refAllele golden value is not in JSON String or is not a Json Primitive String. row id: " + 
            catalogRowJson.get("_id").getAsString() + NL);
        return null;
    }

    // returns the list of _altAlleles values; problems found in them are logged
    protected List<String> validateGoldenJsonAltAllele(JsonObject catalogRowJson, String goldenRefAllele) throws Exception {
        List<String> altAlleleList = new ArrayList<String>();

        if ( !catalogRowJson.get("_altAlleles").isJsonArray() )
            logMessage("ERROR: _altAlleles is not a JsonArray data type, but should be. Json object as string: " + catalogRowJson.get("_altAlleles").toString() + NL);
        else {
            JsonArray altAlleles = catalogRowJson.getAsJsonArray("_altAlleles");
            
            String jsonALT = catalogRowJson.get("ALT").getAsString();
            Iterator<JsonElement> iterator = altAlleles.iterator();
            while (iterator.hasNext()) {
                String eachAltAllele = iterator.next().getAsString();
                
                if (eachAltAllele.length() == 0) {
                    logMessage("ERROR: One of the _altAllele values [" + eachAltAllele + "] is empty value. " + "row id: " + catalogRowJson.get("_id").getAsString() + NL);
                    // Skipping here keeps an empty value out of the list and out of the reference
                    // and ALT comparisons.
                    continue;  // so we don't compare an empty ALT value with other more substantial REF, ALT comparisons below
                }
                if (!validDNANucleotides(eachAltAllele)) {
                    logMessage("ERROR: One of the _altAllele values [" + eachAltAllele + "] is not valid nucleotide value. " + "row id: " + catalogRowJson.get("_id").getAsString());
                }
                if ( goldenRefAllele != null && goldenRefAllele.equals(eachAltAllele) )
                    logMessage("ERROR: One of the _altAllele values is equal to the _refAllele. " + "row id: " + catalogRowJson.get("_id").getAsString() + NL);
                else if (goldenRefAllele == null) {
                    logMessage("WARNING: Couldn't verify that the _altAllele value is not equal to the _refAllele. _refAllele is null. " + "row id: " + catalogRowJson.get("_id").getAsString() + NL);
                }
                
                // Each element is compared with the whole ALT string. With ["A","G"] and ALT
                // "A,G", both elements are warned about.
                if (!eachAltAllele.equals(jsonALT)) 
                    logMessage("WARNING: One of the _altAllele values ["+eachAltAllele+"] not equal to the JSON ALT value ["+jsonALT+"]." + NL);
                if (altAlleleList.contains(eachAltAllele)) 
                    logMessage("WARNING: One of the _altAllele values [" + eachAltAllele + "] is repeated multiple times. " + "row id: " + catalogRowJson.get("_id").getAsString() + NL);
                altAlleleList.add(eachAltAllele);
            }
        }
        return altAlleleList;
    }
    
    // prerequisite: catalogRowJson element must be valid json, else it returns null & caller should handle
    // returns null if the _strand value is missing or not valid
    protected String validateGoldenJsonStrand(JsonObject catalogRowJson) throws Exception {
        String strand = null;
        JsonElement strandJsonElem = null;
        if ( (strandJsonElem = catalogRowJson.get("_strand")) != null &&
             (strandJsonElem.isJsonPrimitive()) ) {
            JsonPrimitive strandPrim = strandJsonElem.getAsJsonPrimitive();

            if ( !strandPrim.isString() ) {
                logMessage("_strand golden value is not a JSON Primitive String type. row id: " + 
                        catalogRowJson.get("_id").getAsString() + NL);
                return null;
            }
            else {
                strand = strandJsonElem.getAsString();
                if ( !strand.equals("+") ) {
                    logMessage("_strand golden value is not equal to a '+'. row id: " + 
                            catalogRowJson.get("_id").getAsString() + NL);
                    return null;
                }
                else
                    return strand;
            }
        }
        else {
            return null;
        }
    }
    
    /**
     * Converts through the primitive's string form. The type checks only narrow the static type,
     * so the result is exactly what stringToJavaNumber returned, and null only if it returned some
     * other Number type.
     */
    protected Object jsonNumberToJavaNumber(JsonPrimitive jsonNumber) {
        Object correctInstanceOfJavaNumber = null;

        Number num = stringToJavaNumber( jsonNumber.getAsString() );
        if ( num instanceof Long )
            correctInstanceOfJavaNumber = (Long)num;
        else if ( num instanceof Integer) 
            correctInstanceOfJavaNumber = (Integer)num;
        else if ( num instanceof BigDecimal)
            correctInstanceOfJavaNumber = (BigDecimal)num;
        else if ( num instanceof Double) 
            correctInstanceOfJavaNumber = (Double)num;
        else if ( num instanceof Float) 
            correctInstanceOfJavaNumber = (Float)num;

        return correctInstanceOfJavaNumber;
    }
    
    /**
     * Converts a numeric string into the smallest fitting Java number type:
     * Integer or Long for whole numbers, Float or Double for decimals, and BigDecimal otherwise.
     * @param value String value representing a number
     * @return Number instance
     */
    protected Number stringToJavaNumber( String value ) {
        // Text without a dot is first tried as a long. "42" becomes the Integer 42, while
        // "3000000000" is outside int range and stays a Long. Text with an exponent, such as
        // "1e5", fails parseLong and moves on to the decimal parsing below.
        if ( !value.contains(".") ) {
            try {
                long longValue = Long.parseLong(value);
                if ( longValue >= Integer.MIN_VALUE && longValue <= Integer.MAX_VALUE )
                    return (int)longValue;
                else
                    return longValue;
            } catch (NumberFormatException e) {}
        }
        
        // Decimal text is parsed as both a double and a float. BigDecimal is tried only when those
        // parses throw; for text that is not a number at all, the BigDecimal constructor throws
        // NumberFormatException too.
        try {
            Double valueAsADouble = Double.parseDouble(value);
            Float valueAsFloat = Float.parseFloat(value);
            if ( valueAsADouble >= Float.MIN_VALUE && valueAsADouble <= Float.MAX_VALUE )
                return valueAsFloat;  // native Java distinction for float vs. double is float is more memory-efficient although less precise due to accuracy restriction of java.lang.Float
            else
                return valueAsADouble;
        } catch (NumberFormatException nf) {
            return new BigDecimal(value);
        }
    }
    
    /**
     * Null passes through unchanged so callers can chain it with isEmpty.
     */
    public String trim(String inputStr) {
        if (inputStr == null)
            return null;
        return inputStr.trim();
    }
    
    /**
     * The pattern is anchored, so find() needs the whole string to be one or more of the uppercase
     * letters A, C, G, T or N. "ACGTN" passes; "acgt", "A-T" and "" fail.
     */
    public boolean validDNANucleotides(String dnaSeq) {  
        Matcher m = DNA_NUCLEOTIDES.matcher(dnaSeq);
        if (m.find())
            return true;
        return false;
    }

    /**
     * Both bounds are inclusive: 100 and 200 are within [100, 200], and 201 is not.
     */
    private boolean withinRange(int queryPosition, int minRange, int maxRange) {
        if (queryPosition >= minRange && queryPosition <= maxRange)
            return true;
        return false;
    }

    /**
     * Never changed in this class, so every logged message is also printed to stderr.
     */
    private boolean logBoth = true;
    /**
     * Counts each distinct message string, so logging the same text twice leaves a count of 2. The
     * lock on the shared map is needed because TreeMap is not thread-safe and several instances
     * may log into it. The stderr echo happens outside the lock.
     */
    protected void logMessage(String strToLog) {
        synchronized (uniqueMessageMap) {
            Integer numOccurrences = uniqueMessageMap.get(strToLog); 
            if (numOccurrences == null) {
                uniqueMessageMap.put(strToLog, 1);
            }
            else {
                uniqueMessageMap.put(strToLog, (numOccurrences.intValue()+1));
            }
        }
        if (logBoth)
            System.err.println(strToLog);
    }
    
    /**
     * Returns the TreeMap's key view, which is sorted and backed by the shared map. It therefore
     * reflects messages logged later, and reading it takes no lock.
     */
    protected Set<String> getLoggedMessages() {
        return uniqueMessageMap.keySet();
    }

    // shared map of logged messages to their number of occurrences
    private TreeMap<String, Integer> uniqueMessageMap = null;

    /**
     * The possessive quantifier needs at least one character, so an empty string never matches.
     */
    private final Pattern DNA_NUCLEOTIDES = Pattern.compile("^[ACGTN]{1,}+$");
    /**
     * Used only by isPositionalCatalog. validateGoldenJsonLandmark applies its own range and
     * letter check.
     */
    private final List<String> VALID_CHR = Arrays.asList("1","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16","17","18","19","20","21","22","X","Y","M");
    private final String NL = "\n";
    private final String TAB = "\t";
}
