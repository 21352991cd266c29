package edu.fenmeno.bior.catalog.verification;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import edu.fenmeno.bior.catalog.CatalogFormatException;
import edu.fenmeno.bior.catalog.CatalogTabixEntry;

import htsjdk.tribble.readers.TabixReader;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for catalog verification. The shared JsonParser below is one static instance used
 * by every caller.
 */
public class VerifyUtils
{
   private static final Logger sLogger = LoggerFactory.getLogger(VerifyUtils.class);
    public static final String NL = System.getProperty("line.separator");
    public static final String TAB = "\t";
  //   TODO:  parser might not be thread safe
    private static JsonParser jp      = new JsonParser();

    /**
     * Current time in the default locale and time zone: hour without a leading zero, seconds,
     * AM/PM marker, then "on", abbreviated month, day and four-digit year.
     */
    protected static String composeDateTime()
    {
       return new SimpleDateFormat("h:mm:ss a 'on' MMM d, yyyy").format(Calendar.getInstance().getTime());
    }

    /**
     * Parses the passed in catalog line into a CatalogTabixEntry.
     *
     * @param                lineInCatalog A line from the catalog
     * @param   logger            Helper class that handles keeping track of and pretty formatting warnings/errors.  Used for logging here in case a line is not able to be parsed
     * @return  The parsed catalog row. Returns null if the line is null or could not be parsed.
     */
    protected static CatalogTabixEntry readCatalogRow(String lineInCatalog,
                                                      MessageLogger logger)
    {
       if (lineInCatalog == null)
       {
          return null;
       }

       CatalogTabixEntry tabixEntry = null;

       try
       {
          tabixEntry = new CatalogTabixEntry(lineInCatalog);
       }
       catch (CatalogFormatException e)
       {
          // A parse failure is logged rather than thrown, so callers get null for both a null line
          // and a malformed one.
          logger.logError(e.getMessage(), 113);
       }

       return tabixEntry;
    }

    /**
     * Utility method that returns a JsonObject if the text can be correctly interpreted, parsed and converted.  Otherwise it errs.
     *
     * @param jsonAsString
     * @return the parsed JsonObject
     * @throws JsonParseException if the text cannot be parsed as a JsonObject
     */
    static JsonObject getJsonObject( final String jsonAsString)
    throws JsonParseException
    {
       JsonObject catalogRowJsonObj = null;

       try
       {

          // Any failure is rethrown as JsonParseException, including valid JSON that is not an
          // object, such as an array or a bare number.
          catalogRowJsonObj = jp.parse(jsonAsString).getAsJsonObject();

       }
       catch (Exception e)
       {
          throw new JsonParseException(String.format(
             "Trouble parsing '%s'", jsonAsString), e);
       }

       return catalogRowJsonObj;
    }

   /**
    * Retrieves the value for a json key.  A key matches when it equals or contains keyOfValueToRetrieve.  If the
    * matching value is itself a json object, it is searched recursively.
    *
    * <li>null object is returned if no match is found</li>
    *
    * <p><i>Developer note:  This method should be private but the Junit test requires access to this method.</i></p>
    *
    * @param   jsonObj
    * @param   keyOfValueToRetrieve The <code>key</code> for the json value to retrieve
    * @param   parentJsonKey
    * @return
    */
    protected static Object getJsonValueForJsonKey(final JsonObject jsonObj,
                                                   final String keyOfValueToRetrieve,
                                                   final String parentJsonKey)
    {
       // Only the first matching key in entry order is used, unless its value is an object.
       // Matching is by substring, so "id" also hits "rsid".
       Object   currentJsonObj = null;
       JsonElement jsonElem;

       // Each json primitive type has its own conversion function to go from
       // Json primitive to its Java object counterpart.

       for (Map.Entry<String, JsonElement> thisEntry : jsonObj.entrySet())
       {
          String jsonKey = thisEntry.getKey();

          /*   A hit occurs when the key name is an exact match or the jsonKey string contains the
               parameter keyOfValueToRetrieve. This lets users supply less than the full key name.
          */
          if (jsonKey.equals(keyOfValueToRetrieve) ||
              jsonKey.contains(keyOfValueToRetrieve))
          {
             jsonElem = thisEntry.getValue();

             // A json null ends the search. The result is whatever an earlier nested object
             // produced, or null.
             if (jsonElem.isJsonNull())
             {
                System.err.println("getJavaObjectForJsonID(): Value for json key [" + jsonKey + "] is empty.");
             }
             else if (jsonElem.isJsonObject())
             {
                // So the value paired with the hit key name is another json object
                final JsonObject embeddedJsonObj = jsonElem.getAsJsonObject();

                // Recurse, then keep looking through the remaining keys
                Object nestedJsonObj = getJsonValueForJsonKey(embeddedJsonObj, keyOfValueToRetrieve, jsonKey);
                // Searching goes on after a nested object. A later matching key replaces the
                // nested result, but a later nested search that finds nothing keeps it.
                if (nestedJsonObj != null)
                   currentJsonObj = nestedJsonObj;
                continue;
             }
             else if (jsonElem.isJsonArray())
             {
                final JsonArray jsonArrVal = jsonElem.getAsJsonArray();
                // Arrays are returned as the JsonArray itself, not as Java values.
                currentJsonObj = jsonArrVal;
             }
             else if (jsonElem.isJsonPrimitive())
             {
                final JsonPrimitive jsonPrimVal = jsonElem.getAsJsonPrimitive();

         /*     Remember, .getAsString() is *not* .toString().  The objects here inherit from JsonElement, which
               *does* override the base object's toString(). The JsonX version returns the Json formatted representation
               of the object, which for strings, includes the surrounding quotes.
         */
                if (jsonPrimVal.isBoolean())
                {
                   final Boolean boolVal = jsonPrimVal.getAsBoolean();
                   currentJsonObj = boolVal;
                }

                else if (jsonPrimVal.isNumber())
                {
                   currentJsonObj = jsonNumberToJavaNumber(jsonPrimVal);
                }
                else if (jsonPrimVal.isString())
                {
                   final String strVal = jsonPrimVal.getAsString();
                   if (strVal != null)
                   {
                      currentJsonObj = strVal;
                   }
                }
             }

             // The json key for the value has been found, don't keep looping.
             break;
          }
       }

       return currentJsonObj;
    }

    /**
     * Returns true if there is a match for the tabix catalog entry.
     *
     * @param   tabixRdr The Tabix reader
     * @param   tabixCatEntry Represents the catalog row that contains the tabix query parameters to search for
     * @param   firstResult Check if this is the first result returned by the search.  Checks last if set to false
     * @return  true if the tabix search result is a match; otherwise false
     * @throws  IOException
     * @throws  CatalogFormatException
     */
    protected static boolean isTabixRetrievalSuccessful(TabixReader                    tabixRdr,
                                                        CatalogTabixEntry              tabixCatEntry,
                                                        final boolean                  firstResult
                                                       )
    throws IOException, CatalogFormatException
    {
       // True only when the catalog line is among the query results at the required position and
       // no other result falls outside the queried range.
       boolean successfulMatch    = false;
       boolean allResultsRelevant = true;
       String tabixLine;

       // Returns the result iterator for the query
       TabixReader.Iterator tabixItr = getTabixIterator(tabixRdr, tabixCatEntry);

       // A failed query counts as no match.
       if (tabixItr == null)
       {
          successfulMatch    = false;
          allResultsRelevant = false;
       }
       else
       {
          // Positions are 1-based, so the first result has index 1.
          int  currentIteratorIdx  = 0;
          int  iteratorIdxThatMatched = -1;
          long numTabixResults = 0;

          while ((tabixLine = tabixItr.next()) != null)
          {
             currentIteratorIdx++;
             numTabixResults++;

             if (tabixLine.equals(tabixCatEntry.getLine()))
             {
                successfulMatch    = true;
                // A repeated exact line moves the index to its last occurrence, so in first-result
                // mode a duplicate later on fails the check.
                iteratorIdxThatMatched = currentIteratorIdx;
             }
             else
             {
                // Make sure the actual results returned are relevant, lest we have a bug in the tabix return
                // coordinates value. Because a CatalogTabixEntry does a lot of processing, including checks that
                // probably excessive, only use it if everything else checks out.
                CatalogTabixEntry qryResultTabixEntry    = new CatalogTabixEntry(tabixLine);
                // The parse of a non-matching result above can throw CatalogFormatException, which
                // reaches the caller. Range ends are inclusive.
                boolean           tabixResultMinPosInRange = withinRange(qryResultTabixEntry.getMinPosition(), tabixCatEntry.getMinPosition(), tabixCatEntry.getMaxPosition());
                boolean           tabixResultMaxPosInRange = withinRange(qryResultTabixEntry.getMaxPosition(), tabixCatEntry.getMinPosition(), tabixCatEntry.getMaxPosition());

                // Irrelevant only if neither end is in range and the result does not span the queried range.
                if ((tabixResultMinPosInRange == false) &&
                    (tabixResultMaxPosInRange == false) &&
                    (qryResultTabixEntry.getMinPosition() > tabixCatEntry.getMinPosition() ||
                     qryResultTabixEntry.getMaxPosition() < tabixCatEntry.getMaxPosition()
                    )
                   )
                {
                   new StringBuilder("Tabix query result catalog entry not within minBP or maxBP query range: ").append(NL).
                      append(TAB).append(" queried minBP: ").append(tabixCatEntry.getMinPosition()).append(NL).
                      append(TAB).append(" queried maxBP: ").append(tabixCatEntry.getMaxPosition()).append(NL).
                      append(TAB).append(" result minBP out of range: ").append(qryResultTabixEntry.getMinPosition()).append(NL).
                      append(TAB).append(" result maxBP out of range: ").append(qryResultTabixEntry.getMaxPosition()).append(NL).
                      toString();
                   // A single irrelevant result fails the whole check, even when the exact line
                   // was found. With a query of 100-200: 150-300 and 50-250 are relevant, 50-80 is
                   // not.
                   allResultsRelevant = false;
                }
             }
          }

          // For example, with 3 results and the match at index 2, the check fails in both modes.
          if ((successfulMatch == false) ||
              (firstResult  && iteratorIdxThatMatched != 1) ||
              (!firstResult && iteratorIdxThatMatched != numTabixResults))
          {
             successfulMatch = false;
          }
       }

       if ((successfulMatch == true) && (allResultsRelevant == true))
      {
         return true;
      }
      else
         return false;
    }

    /**
     * Checks if a string is empty either because it is a null, empty string, or contains ONLY white space.  A string
     * with extra words is still considered valid.
     *
     * @param str
     * @return
     */
    public static boolean isEmpty (final String str)
    {
       return StringUtils.isBlank(str);
    }

    /**
     * Checks if a passed in string represents chromosome M.  The check trims white space and is case insensitve.
     * <LI> M, Mt will return true
     * <LI> m, mT will return true
     * <LI> chrm  will return true
     *
     * @param str
     * @return true if there was a match; otherwise false;
     */
    public static boolean isChrM(final String str)
    {
       if (str == null)
       {
          return false;
       }

       final String strippedStr   = str.trim();
       // Only one leading "chr" is removed, in any case. "chrMT" gives "MT", but "chr M" keeps the
       // inner space and fails.
       final String replacedStr   = strippedStr.replaceFirst("^(?i)chr", "").toUpperCase();

       return (replacedStr.equals("M") || replacedStr.equals("MT"));
    }

    /**
     * Convenience method to query the tabix reader with the coordinates of a catalog row.
     *
     * @param tabixRdr
     * @param tabixRowEntry
     * @return
     */
    protected static TabixReader.Iterator getTabixIterator(
       TabixReader tabixRdr, CatalogTabixEntry tabixRowEntry)
    {
       return getTabixIterator(
          tabixRdr,
          tabixRowEntry.getChromosome(),
          tabixRowEntry.getMinPosition(),
          tabixRowEntry.getMaxPosition());
    }

    /**
     *   Retrieves the Tabix 'Iterator' over the rows which match the query region.
     *
     * This method wraps the actual query request in a try catch block since the query may throw;
     * in that case a warning is logged and null is returned.
      *
      * @param   chr
      * @param   start
      * @param   stop
      * @return  the iterator, or null if the query failed
      */
    protected static TabixReader.Iterator getTabixIterator(
       TabixReader   tabixRdr,
       final String      chr,
       final Long        start,
       final Long        stop
    )
    {
       try
       {
          // The region string has the form chr:start-stop, e.g. "1:100-200". A null bound becomes
          // the text "null" in the query.
          TabixReader.Iterator chrItr = tabixRdr.query(
             chr + ":" +
                start + "-" + stop);

          return chrItr;
       }
       catch (Throwable t)
       {
          // Throwable is caught so that any query failure, Errors included, becomes a warning and
          // a null iterator. Only the message is logged.
          sLogger.warn("Exception while requesting tabix iterator for region [" +
                       chr + ":" + start + "-" + stop + "]. Exception is: " +
                       t.getMessage());

          return null;
       }
    }

    /**
     * Converts the JsonPrimitive to a Java number.  Integral values become an Integer if they fit, otherwise a Long.
     * Other values become a Float or Double, and failing that a BigDecimal.  Only Long, Integer, BigDecimal,
     * Double and Float results are returned; anything else yields null.
     *
     * @param jsonNumber
     * @return the json number represented in Java
     */
    protected static Object jsonNumberToJavaNumber(final JsonPrimitive jsonNumber)
    {
       Object correctInstanceOfJavaNumber = null;

       Number num = stringToJavaNumber(jsonNumber.getAsString());

       if (num instanceof Long)
       {
          correctInstanceOfJavaNumber = (Long) num;
       }
       else if (num instanceof Integer)
       {
          correctInstanceOfJavaNumber = (Integer) num;
       }
       else if (num instanceof BigDecimal)
       {
          correctInstanceOfJavaNumber = (BigDecimal) num;
       }
       else if (num instanceof Double)
       {
          correctInstanceOfJavaNumber  = (Double) num;
       }
       else if (num instanceof Float)
       {
          correctInstanceOfJavaNumber  = (Float) num;
       }

       return correctInstanceOfJavaNumber;
    }

    /**
     * Converts the String to a Java number.  Integral values become an Integer if they fit, otherwise a Long.
     * Other values become a Float if within the positive float range, otherwise a Double.  Lastly, if that flops,
     * a BigDecimal is created.
     *
     * @param value
     * @return
     */
    protected static Number stringToJavaNumber(String value)
    {
       // Integer, Long
       if (!value.contains("."))
       {
          try
          {
             long v = Long.parseLong(value);
             // "42" gives an Integer and "3000000000" a Long. Text without a dot that Long cannot
             // parse, such as "1e5", falls through to the floating-point path.
             if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE)
             {
                return (int) v;
             }

             return v;
          }
          catch (NumberFormatException e)
          {
             // fall through
          }
       }

       // Float, Double, BigDecimal
       try
       {
          // A null value fails earlier at contains() with a NullPointerException.
          Double valueAsADouble = Double.parseDouble(value);
          Float  valueAsFloat   = Float.parseFloat(value);
          // Float.MIN_VALUE is the smallest positive float, so zero and negatives go to Double:
          // "1e5" gives Float 100000.0, "-1.5" and "0.0" give Double.
          if ((valueAsADouble >= Float.MIN_VALUE) && (valueAsADouble <= Float.MAX_VALUE))
          {
             return valueAsFloat;
          }
          else
          {
             return valueAsADouble;
          }
       }

       catch (NumberFormatException nf)
       {
          // Reached only when Double cannot parse the text. BigDecimal throws
          // NumberFormatException for non-numeric text, and that reaches the caller.
          return new BigDecimal(value);
       }
    }

    /**
     * Trims a string in a null safe manner
     * @param inputStr
     * @return null if the string passed in is null
    */
    public static String trim (final String inputStr)
    {
       if (inputStr == null)
        return null;
       else
        return inputStr.trim();
    }

    /**
     *
     * @param queryPosition
     * @param minRange
     * @param maxRange
     * @return true if queryPosition lies within [minRange, maxRange]
     */
    private static boolean withinRange(long queryPosition, long minRange, long maxRange)
    {
       // Both ends are inclusive.
       return ((queryPosition >= minRange) && (queryPosition <= maxRange));
    }
}
