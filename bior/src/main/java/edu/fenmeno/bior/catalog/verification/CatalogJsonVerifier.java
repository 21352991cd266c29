package edu.fenmeno.bior.catalog.verification;

import static java.lang.String.format;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.MalformedJsonException;

import edu.fenmeno.pipes.history.ColumnMetaData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Does verification of catalog delimited file json formatting.
 * All errors are logged. Retrieve info about issues with methods.
 */
public class CatalogJsonVerifier {
	private Map<String, ColumnMetaData> mColumnInfo;
	private MessageLogger mLogger;
	private JsonParser mParser = new JsonParser();
	private List<Error> mJsonErrors = new ArrayList<Error>();
	private List<String> mJsonWarnings = new ArrayList<String>();
	private List<String> mCatalogColsNotFoundInSomeJsonRows = new ArrayList<String>();
	private Set<String> mJsonKeysNotFoundInColumnsTsv = new HashSet<String>();
	private Map<String, Long> mNumberOfTimesKeySeenInCatalog = new HashMap<String, Long>();
	private Map<String, Long> mMaxValuesForKey = new HashMap<String, Long>();

	/**
	 * Empty column info (only in some rare cases - i.e. command testing - the actual catalog json
	 * will definitely have values - an error will be reported.
	 * @param columnInfo column key to info from columns.tsv throughout all the catalog.
	 */
	public CatalogJsonVerifier(Map<String, ColumnMetaData> columnInfo, MessageLogger logger) {
		mColumnInfo = columnInfo;
		mLogger = logger;
		// Missing or empty column info is reported once here. verify then skips every columns.tsv
		// check.
		if ( !haveColumnInfo() ) {
			logError("Unable to check json has valid keys because we have no column info from columns.tsv.", 401);
		}
	}

	/**
	 * Only used by tests so that in a test environment we can simulate certain tests
	 */
	protected void _test_setInitial_numberOfTimesKeySeenInCatalog(String key, long num) {
		// Seeds the cross-row counters before verify runs.
		mNumberOfTimesKeySeenInCatalog.put(key, num);
	}

	protected void _test_setInitial_maxValuesForKey(String key, long num) {
		mMaxValuesForKey.put(key, num);
	}

	/**
	 * Verify the json catalog formatting
	 * @param json delimited file json catalog line
	 */
	public void verify(String json) throws JsonParseException {

		JsonObject catalogRowJsonObj = null;
		try {
			catalogRowJsonObj = mParser.parse(json).getAsJsonObject();
		} catch ( Exception e ) {
			logError(format("Trouble parsing '%s'. Msg: '%s'", json, e.getMessage()), 400);
			return;
		}

		// Per-row lists reset only after a successful parse. A row that fails parsing, or is not a
		// JSON object, is logged directly with code 400. Cross-row collections (missing columns,
		// unknown keys, counts, max sizes) accumulate for the life of this verifier.
		mJsonErrors.clear();
		mJsonWarnings.clear();
		// The Gson tree parse above accepts lenient input, so this strict streaming pass over the
		// raw text is what catches unquoted or single-quoted keys and values. A false result adds
		// error 404.
		boolean keysAndQuotingValid = traverseJsonForInvalidJson(json);
		addErrorToListIfQuotingNotValid(keysAndQuotingValid);

		if (haveColumnInfo()) {

			List<String> columnsNotFoundInJson = getColumnTsvFieldsNotFoundInJson(catalogRowJsonObj);
			addColumnsNotFoundToKeyList(columnsNotFoundInJson);

			/**
			 * Traverse json to find keys that are not defined in columns.tsv file.
			 */
			Set<String> jsonKeysNotFound = getJsonKeysNotInColumnsTsv(catalogRowJsonObj);
			addJsonKeysNotFoundInColumnsTsv_toKeyListAndErrorList(jsonKeysNotFound);
		}

		// Warnings are logged before errors, each group preceded by the row text.
		logAnyJsonWarnings(mJsonWarnings, json);
		logAnyJsonErrors(mJsonErrors, json);
	}

	private void addErrorToListIfQuotingNotValid(boolean keysAndQuotingValid) {
		if ( !keysAndQuotingValid ) {
			String msg = "If there aren't other obvious problems, look for unquoted keys/alphanumeric values or single quoted keys/values";
			mJsonErrors.add(new Error(msg, 404));
		}
	}

	private void addColumnsNotFoundToKeyList(List<String> columnsNotFoundInJson) {
		for ( String jsonKey : columnsNotFoundInJson ) {
			// Keeps first-seen order without duplicates across rows.
			if ( !mCatalogColsNotFoundInSomeJsonRows.contains(jsonKey) ) {
				mCatalogColsNotFoundInSomeJsonRows.add(jsonKey);
			}
		}
	}

	private void addJsonKeysNotFoundInColumnsTsv_toKeyListAndErrorList(Set<String> jsonKeysNotFound) {
		// The set accumulates across rows. The per-row error lists this row's keys sorted, e.g.
		// {b, a} gives 'a,b'.
		mJsonKeysNotFoundInColumnsTsv.addAll(jsonKeysNotFound);
		if ( !jsonKeysNotFound.isEmpty() ) {
			List<String> sortedJsonKeys = new ArrayList<String>(jsonKeysNotFound);
			Collections.sort(sortedJsonKeys);
			String msg = format("Keys in json not found in columns.tsv: '%s'", StringUtils.join(sortedJsonKeys, ","));
			mJsonErrors.add(new Error(msg, 405));
		}
	}

	private void logAnyJsonWarnings(List<String> jsonWarnings, String json) {
		if ( !jsonWarnings.isEmpty() ) {
			logInfo(format("Found the following warnings parsing this json '%s'", json));
			for ( String warning : jsonWarnings ) {
				logWarning(warning);
			}
		}
	}

	private void logAnyJsonErrors(List<Error> jsonErrors, String json) {
		if ( !jsonErrors.isEmpty() ) {
			int MAX = 1000;
			// Long rows are cut to the first 1000 characters in the info line, so a 2500-character
			// row shows 1000.
			if (json.length() > MAX) {
				logInfo(format("Found the following issues parsing this json (1st %d chrs): '%s' ....", MAX, json.substring(0, MAX)));
			} else {
				logInfo(format("Found the following issues parsing this json '%s'", json));
			}
			for (Error error : jsonErrors) {
				logError(error.getMsg(), error.getCode());
			}
		}
	}

	private boolean haveColumnInfo() {
		return mColumnInfo != null && mColumnInfo.size() > 0;
	}

		/**
        * @return keys in json catalog but not defined in columns.tsv
        */
	public Set<String> keysNotFoundInColumnInfo() {
		return mJsonKeysNotFoundInColumnsTsv;
	}

	/**
	 * @param key column key
	 * @return num of times key name found within json contained json keys
	 */
	public long getNumberOfTimesKeySeenInCatalog(String key) {
		// Keys never seen report 0.
		Long numTimesSeen = mNumberOfTimesKeySeenInCatalog.get(key);
		if ( numTimesSeen == null ) {
			return 0;
		}
		return numTimesSeen;
	}

	/**
	 * @param key column key
	 * @return max number array elems in json found for a particular key in the columns
	 */
	public long getMaxValuesForKey(String key) {
		// Keys never holding an array report 0.
		Long maxValues = mMaxValuesForKey.get(key);
		if ( maxValues == null ) {
			return 0;
		}
		return maxValues;
	}

		/**
		 * Gets column keys from the catalog columns.tsv and json data
		 * that the json does not have
		 *
		 * @param catalogRowJsonObj catalog
		 * @return column keys from columns.tsv not found in json  catalog
		 */
	private List<String> getColumnTsvFieldsNotFoundInJson(JsonObject catalogRowJsonObj) {
		List<String> columnsNotFoundInJson = new ArrayList<String>();

		for ( String colName : mColumnInfo.keySet() ) {
			Object jsonObjFound = getJsonValueForCatalogKey(colName, catalogRowJsonObj, mColumnInfo.get(colName));
			if ( jsonObjFound == null ) {
				columnsNotFoundInJson.add(colName);
			} else {
				// Counts are keyed by the column name from the metadata and grow by one per row in
				// which the column is found.
				incrementNumberOfTimesKeySeenInCatalog(mColumnInfo.get(colName).getColumnName());
			}
		}
		return columnsNotFoundInJson;
	}

	private Set<String> getJsonKeysNotInColumnsTsv(JsonObject catalogRowJsonObj) {
		return getJsonKeysNotInColumnsTsv(catalogRowJsonObj, null);
	}

	/**
	 * Get keys in the json that are not defined in columns.tsv.
	 * The 2nd param, if not null, is prefixed to each key with a '.' separator
	 * (used for keys of nested json objects).
	 *
	 * @param catalogRowJsonObj catalog row json object
	 * @param parentJsonKeyName parent key to use when getting the full key name from json
	 * @return set of full key names in the json not found in columns.tsv
	 */
	private Set<String> getJsonKeysNotInColumnsTsv(JsonObject catalogRowJsonObj, String parentJsonKeyName) {
		Set<String> jsonKeysNotInColumnInfo = new HashSet<String>();

		for ( Map.Entry<String, JsonElement> thisEntry : catalogRowJsonObj.entrySet() ) {

			String thisJsonKey = thisEntry.getKey();
			JsonElement thisJsonElement = thisEntry.getValue();
			// Nested keys are joined with '.', so top-level object "INFO" with key "AF" yields
			// "INFO.AF". This matches the dotted keys from columns.tsv that are split at the
			// '.' during lookup.
			String key = parentJsonKeyName != null ? parentJsonKeyName + "." + thisJsonKey : thisJsonKey;

			// Nested objects are checked by recursion inside this call (with the full key as
			// their parent) and then return null, as does JSON null, so neither is type-checked
			// here as a whole value.
			Object currentJsonObj = getJavaObjForJSON(key, thisJsonElement, jsonKeysNotInColumnInfo);
			if ( currentJsonObj == null ) {

				//Some value may be null - which is fine
				addToWarningsIfNonJsonObject(thisJsonElement, thisJsonKey);

			} else {

				addWarningsIfNotFoundOrTypeMismatch(key, currentJsonObj, jsonKeysNotInColumnInfo);

			}
		}
		return jsonKeysNotInColumnInfo;
	}

	private void addWarningsIfNotFoundOrTypeMismatch(String jsonKey, Object currentJsonObj, Set<String> jsonKeysNotInColumnInfo) {
		ColumnMetaData colMeta = mColumnInfo.get(jsonKey);
		if ( colMeta == null ) {
			jsonKeysNotInColumnInfo.add(jsonKey);
			mJsonWarnings.add(format("Catalog key '%s' not found in columns.tsv. Cannot check data type.", jsonKey));
		} else {
			if ( !dataTypesMatch(currentJsonObj, colMeta) ) {
				ColumnMetaData.Type objType = getColumnDataTypeFromJsonObj(currentJsonObj);
				String msg = "Data type does not match between json [" + objType.name() +
											"] and columns.tsv [" + colMeta.getType() + "] for key: " + colMeta.getColumnName();
				mJsonErrors.add(new Error(msg, 406));
			}
			if ( !countMatch(currentJsonObj, colMeta) ) {
				String msg = "Count does not match between json and columns.tsv for key: " + colMeta.getColumnName();
				mJsonErrors.add(new Error(msg, 415));
			}
		}
	}

	private ColumnMetaData.Type getColumnDataTypeFromJsonObj(Object o) {

		if ( o == null ) {
			return null;
		} else if ( o instanceof Boolean ) {
			return ColumnMetaData.Type.Boolean;
		} else if ( o instanceof Integer || o instanceof Long ) {
			return ColumnMetaData.Type.Integer;
		} else if ( o instanceof Float || o instanceof Double || o instanceof BigDecimal ) {
			return ColumnMetaData.Type.Float;
		} else if ( o instanceof JsonObject ) {
			return ColumnMetaData.Type.JSON;
		} else if ( o instanceof JsonArray ) {
			Set<ColumnMetaData.Type> typesSet = getJsonDataTypesInJsonArray((JsonArray) o);
			// Mixed element types resolve by precedence JSON, String, Float, Integer, Boolean. An
			// empty array gives null.
			return getLowestLevelJsonDataType(typesSet);
		} else if ( o instanceof String ) {
			return ColumnMetaData.Type.String;
		}

		// Any other object type is reported as String.
		return ColumnMetaData.Type.String;
	}

	private Set<ColumnMetaData.Type> getJsonDataTypesInJsonArray(JsonArray arr) {
		Set<ColumnMetaData.Type> types = new HashSet<ColumnMetaData.Type>();
		for ( int i=0; i<arr.size(); i++ ) {
			// Primitive items are typed by their Java value, as dataTypesMatch reads them.
			JsonElement item = arr.get(i);
			types.add(getColumnDataTypeFromJsonObj(item.isJsonPrimitive() ? getJavaObjForJSON(null, item, new HashSet<String>()) : item));
		}
		return types;
	}

	private ColumnMetaData.Type getLowestLevelJsonDataType(Set<ColumnMetaData.Type> typesSet) {

		if ( typesSet.contains(ColumnMetaData.Type.JSON) ) {
			return ColumnMetaData.Type.JSON;
		}
		if ( typesSet.contains(ColumnMetaData.Type.String) ) {
			return ColumnMetaData.Type.String;
		}
		if ( typesSet.contains(ColumnMetaData.Type.Float) ) {
			return ColumnMetaData.Type.Float;
		}
		if ( typesSet.contains(ColumnMetaData.Type.Integer ) ) {
			return ColumnMetaData.Type.Integer;
		}
		if ( typesSet.contains(ColumnMetaData.Type.Boolean ) ) {
			return ColumnMetaData.Type.Boolean;
		}

		return null;
	}

	/**
	 * @param currentJsonObj json object for the current key (related to column meta data)
	 * @param colMeta column info for current key
	 * @return true if the count is an array character and the json is an array, or if neither is
	 */
	private boolean countMatch(Object currentJsonObj, ColumnMetaData colMeta) {
			// A count of "." or "A" in columns.tsv means the value must be a json array; any other
			// count means it must not be. For example, count "1" with [1,2] gives error 415.
			return (isArrayChar(colMeta.getCount()) && currentJsonObj instanceof JsonArray)
											|| (!isArrayChar(colMeta.getCount()) && !(currentJsonObj instanceof JsonArray));
	}

	private boolean isArrayChar(String s) {
		return ".".equals(s) || "A".equals(s);
	}

	private void addToWarningsIfNonJsonObject(JsonElement thisJsonElement, String thisJsonKey) {
		if ( !thisJsonElement.isJsonObject() ) {
			String msg = format("Java Object could not be created for Json key '%s' and value '%s'.",
													thisJsonKey, thisJsonElement.toString());
			mJsonWarnings.add(msg);
		}
	}

	@SuppressWarnings("unchecked")
	private Object getJavaObjForJSON(String jsonKey, JsonElement jsonElement, Set<String> jsonKeysNotInColumnInfoMap) {
		Object currentJsonObj = null;

		if ( jsonElement.isJsonNull() ) {
			return null;
		}

		if ( jsonElement.isJsonObject() ) {

			Set<String> jsonKeysNotFoundInCols = getJsonKeysNotInColumnsTsv(jsonElement.getAsJsonObject(), jsonKey);
			jsonKeysNotInColumnInfoMap.addAll(jsonKeysNotFoundInCols);

			//Nested keys were already checked by the recursive call above
			currentJsonObj = null;
		} else if ( jsonElement.isJsonArray() ) {

			currentJsonObj = jsonElement.getAsJsonArray();

		} else if ( jsonElement.isJsonPrimitive() ) {

			JsonPrimitive jsonPrimVal = jsonElement.getAsJsonPrimitive();
			if ( jsonPrimVal.isBoolean() ) {
				Boolean boolVal = jsonPrimVal.getAsBoolean();
				currentJsonObj = boolVal;
			} else if ( jsonPrimVal.isNumber() ) {
				currentJsonObj = jsonNumberToJavaNumber(jsonPrimVal);
			} else if ( jsonPrimVal.isString() ) {
				String strVal = jsonPrimVal.getAsString();
				if ( strVal != null ) {
					currentJsonObj = strVal;
				}
			}

		} else {

			mJsonErrors.add(new Error("traverseJsonByJsonKeyset(): haven't found a json datatype for json key: " + jsonKey, 407));
			currentJsonObj = null;

		}
		return currentJsonObj;
	}

	private boolean traverseJsonForInvalidJson(String json) {

		JsonReader jsonRdrFromTabix;
		try {
			jsonRdrFromTabix = new JsonReader(new InputStreamReader(new ByteArrayInputStream(json.getBytes("UTF-8"))));
		} catch (UnsupportedEncodingException e) {
			logError("Couldn't get JsonReader to verify json " + json, 403);
			// An encoding failure is logged directly as 403 and treated as valid, so no 404 hint
			// is added.
			return true;
		}

		boolean isAllJsonValid = traverseJsonForInvalidJson(jsonRdrFromTabix);
		IOUtils.closeQuietly(jsonRdrFromTabix);
		return isAllJsonValid;
	}

	/**
	 * Traverse the json strictly adding info about issues to mJsonErrors
	 * We traverse to check:
	 *  # Is json, due to strictness, valid as it is.
	 *  # The json does not have '.' characters.
	 *  # Json array values do not contain '|' characters.
	 *
	 * @param jsonRdrFromTabix reader from tabix
	 */
	private boolean traverseJsonForInvalidJson(JsonReader jsonRdrFromTabix) {

		boolean isAllJsonValid = true;
		// Held outside the try so the catch can name the property being read when parsing failed.
		String currentPropName = null;

		try {

			// A new JsonReader starts out strict. Lenient mode would hide the quoting problems
			// this pass exists to find, so it aborts rather than logging.
			if ( jsonRdrFromTabix.isLenient() ) {
				String msg = "Json Reader is set to lenient in traverseJsonToCheckForInvalidJson(). Verification needs the reader set to strict checking for this method to perform checks adequately.";
				jsonRdrFromTabix.close();
				throw new RuntimeException(msg);
			}

			// verify only reaches here after the row parsed as a JSON object, so the top-level
			// token is an object.
			jsonRdrFromTabix.beginObject();
			while (jsonRdrFromTabix.hasNext()) {

				currentPropName = jsonRdrFromTabix.nextName();

				// '.' is reserved as the nesting separator in columns.tsv keys, so a dotted json
				// key would be indistinguishable from a nested path.
				if ( currentPropName.contains(".") ) {
					String msg = format("Not allowed to have '.' in json key '%s'", currentPropName);
					mJsonErrors.add(new Error(msg, 408));
					isAllJsonValid = false;
				}

				// read the value's token
				if ( jsonRdrFromTabix.peek() != JsonToken.NAME ) {
					Object value = readNextJsonTokenValue(jsonRdrFromTabix, currentPropName);
					// A null result comes from a JSON null (already reported as 413), a nested
					// object that failed traversal, or an unhandled token. So {"a":null} yields
					// errors 413 and 409, and also 404 once this method returns false.
					if (value == null) {
						mJsonErrors.add(new Error("Did not return a json value for json property name: " + currentPropName, 409));
						isAllJsonValid = false;
					} else {
						// A pipe does not mark the row invalid, so it adds error 420 without
						// triggering the 404 hint.
						if (isValueArrayAndContainsPipe(value)) {
							mJsonErrors.add(new Error("Detected a pipe '|' character in a JSON Array value.  "
								+ "This is dangerous since pipe characters are used for the delimiter when drilling out array values.  "
								+ "This will cause an error when drilling out this key.  " + currentPropName + ":" + value, 420));
						}
					}
				}

			}
			jsonRdrFromTabix.endObject();

		} catch ( MalformedJsonException mal ) {
			logJsonParsingErrorMessage(currentPropName, mal);
			isAllJsonValid = false;
		} catch ( IOException i ) {
			logJsonParsingErrorMessage(currentPropName, i);
			isAllJsonValid = false;
		}

		return isAllJsonValid;
	}

	private boolean isValueArrayAndContainsPipe(Object value) {

		// Only non-empty lists whose first element is a String are scanned; ["x|y"] is flagged, an
		// empty list never is.
		if (!isNonEmptyStringArrayList(value)) {
			return false;
		}

		ArrayList<Object> valueList = (ArrayList<Object>)value;
		for (Object valStr : valueList) {
			if (valStr instanceof String && ((String)valStr).contains("|")) {
				return true;
			}
		}

		return false;
	}

	private boolean isNonEmptyStringArrayList(Object value) {
		return value != null
			&& value instanceof ArrayList
			&& ((ArrayList)value).size() > 0
			&& ((ArrayList)value).get(0) instanceof String;
	}

	/**
	 * Add the current property name to the parsing exception message to help debugging
	 *
	 * @param propertyName current json property name, may be null
	 * @param e parsing exception
	 */
	private void logJsonParsingErrorMessage(String propertyName, Exception e) {
		String msg;
		if ( propertyName != null ) {
			msg = format("Problem parsing json property '%s'. Msg: '%s'", propertyName, e.getMessage());
		} else {
			msg = format("Problem parsing json. Msg: '%s'", e.getMessage());
		}
		mJsonErrors.add(new Error(msg, 410));
	}

	/**
	 * @param columnName user specified column name w/ possible period separators
	 * @param jsonObj parsed json object
	 * @param catalogCol columns.tsv catalog column meta data
	 * @return json result of the json object given a possible double or deeper prop name
	 * @throws RuntimeException an error of logic
	 */
	private Object getJsonValueForCatalogKey(String columnName, JsonObject jsonObj, ColumnMetaData catalogCol) {
		String[] columnNameElems;

		if ( !columnName.contains(".") ) {
			columnNameElems = new String[] { columnName };
		} else {
			// Splits on a literal '.', since split takes a regex.
			columnNameElems = columnName.split("\\.");
			if ( columnNameElems.length < 1 ) {
				String msg = format("Bad column name format. Less than one element: '%s'", columnName);
				mJsonErrors.add(new Error(msg, 411));
				return null;
			}
		}

		Object currentJsonObj = jsonObj;
		Iterator<String> columnNameElemItr = Arrays.asList(columnNameElems).iterator();
		while ( columnNameElemItr.hasNext() ) {

			String colElem = columnNameElemItr.next();
			JsonElement jsonElem = null;

			if ( currentJsonObj instanceof JsonObject ) {
				JsonObject currentJson = (JsonObject) currentJsonObj;
				jsonElem = currentJson.get(colElem);
			}

			if ( jsonElem == null ) {
				return null;
			}

			if ( jsonElem.isJsonObject() ) {

				JsonObject embeddedJsonObj = jsonElem.getAsJsonObject();
				if ( embeddedJsonObj == null ) {
					mJsonWarnings.add("Json object retrieval was null for column key '" + columnName + "' and column value '" + colElem + "'.");
					return null;
				}

				// When more path remains, the next path element is consumed here and resolved by
				// the recursive call. The loop then continues from the returned value, so "A.B.C"
				// walks A, then B, then C.
				if (!columnNameElemItr.hasNext()) {
					return embeddedJsonObj;
				} else {
					String nextColNameElement = columnNameElemItr.next();
					currentJsonObj = getJsonValueForCatalogKey(nextColNameElement, embeddedJsonObj, catalogCol);
				}

			} else if ( jsonElem.isJsonArray() ) {

				JsonArray jsonArr = jsonElem.getAsJsonArray();
				currentJsonObj = jsonArr;

				// Keeps the largest array length seen for the column across all rows; arrays of 2
				// and then 5 items leave 5.
				setMaxValuesForKeyIfGreater(catalogCol.getColumnName(), jsonArr.size());

			} else if ( jsonElem.isJsonPrimitive() ) {

				JsonPrimitive jsonPrim = jsonElem.getAsJsonPrimitive();
				// TODO this isJsonNull() never used - we could try to log whre the null location is
				// "this.columnName: single.key: null"
				if ( jsonPrim.isJsonNull() ) {
					currentJsonObj = jsonPrim;
				} else if ( jsonPrim.isBoolean() ) {
					currentJsonObj = jsonPrim.getAsBoolean();
				} else if ( jsonPrim.isNumber() ) {
					String numStr = jsonPrim.getAsString();
					// An Integer column reads the number as int and every other column type reads
					// it as double. "5" in an Integer column gives 5, while in a Float column it
					// gives 5.0.
					if ( !isValidInteger(numStr, catalogCol.getType()) ) {
						currentJsonObj = jsonPrim.getAsDouble();
					} else {
						currentJsonObj = jsonPrim.getAsInt();
					}
				} else if ( jsonPrim.isString() ) {
					currentJsonObj = jsonPrim.getAsString();
					String strVal = (String)currentJsonObj;
					if ( !isQuotedString(strVal) ) {
						mJsonErrors.add(new Error("Invalid json formatting: json string value '" + strVal + "' is not quoted.", 412));
					}
				} else {
					if (jsonPrim.isJsonObject()) {

						throw new RuntimeException("ERROR: getJsonForCatalogColumn(): column element name: " + colElem
																	 + " WARNING: Embedded JsonObject is Json primitive but says it is a json object too. Not expecting this.");
					} else if (jsonPrim.isJsonArray()) {
						throw new RuntimeException("ERROR: getJsonForCatalogColumn(): column element name: " + colElem
																	 + " WARNING: Embedded JsonObject is Json primitive but says it is a json array too. Not expecting this.");
					}
				}
			}

			if ( currentJsonObj == null ) {
				return null;
			}

			// This fails when A.B.C has value 'x' and we ask for A.B.C.D
			if ( !columnNameElemItr.hasNext() ) {
				return currentJsonObj;
			}

		}

		return null;
	}

	private Object readNextJsonTokenValue(JsonReader rdr, String currentPropName) throws IOException {
		Object jsonValue = null;

		JsonToken jsonToken = rdr.peek();
		if( jsonToken == JsonToken.NULL ) {
			String msg = format("JSON null for key '%s'. This causes issues with pre 4.2 commands. "
															+ "Please leave '%s' out when the value is null.", currentPropName, currentPropName);
			mJsonErrors.add(new Error(msg, 413));
			rdr.skipValue();

		} else if( jsonToken == JsonToken.BEGIN_ARRAY ) {

			List<Object> arrayElements = new ArrayList<Object>();
			int idx = 0;
			rdr.beginArray();
			while (rdr.hasNext()) {
				// Array elements are reported under key_index names, e.g. "vals_0", "vals_1".
				arrayElements.add(readNextJsonTokenValue(rdr, currentPropName + "_" + idx));
				idx++;
			}
			rdr.endArray();
			jsonValue = arrayElements;

		} else if( jsonToken == JsonToken.BEGIN_OBJECT ) {

			// A nested object stands in as true; its keys go through the same dot and value checks
			// via recursion.
			jsonValue = true;
			if ( !traverseJsonForInvalidJson(rdr) ) {
				jsonValue = null;
			}

		} else if( jsonToken == JsonToken.NUMBER ) {

			String numStr = rdr.nextString();
			try {

				// Only plain digit strings that fit a long become Long. "-5", "1e5" and
				// "9223372036854775808" all become Double, and anything with '.' is Double.
				if ( numStr.contains(".") ) {
					jsonValue = new Double(numStr);
				} else if ( isLongInt(numStr)) {
					jsonValue = new Long(numStr);
				} else {
					jsonValue = new Double(numStr);
				}

			} catch ( NumberFormatException e ) {
				throw new IOException(format("Couldn't turn number %s into a float or int", numStr));
			}
		} else if( jsonToken == JsonToken.STRING ) {

			String s = rdr.nextString();
			jsonValue = s;

		} else if( jsonToken == JsonToken.BOOLEAN ) {
			jsonValue = rdr.nextBoolean();
		}
		return jsonValue;
	}

	private boolean isLongInt(String numStr) {
		if ( !numStr.matches("\\d+") ) {
			return false;
		}
		// A long holds up to 19 digits, so fewer than 18 digits always fits. Longer strings are
		// parsed to check the range.
		if ( numStr.length() < 18) {
			return true;
		}
		try {
			Long.parseLong(numStr);
			return true;
		} catch ( Exception e ) {
			return false;
		}
	}

	private void incrementNumberOfTimesKeySeenInCatalog(String key) {
		Long numTimesSeen = mNumberOfTimesKeySeenInCatalog.get(key);
		if ( numTimesSeen == null ) {
			mNumberOfTimesKeySeenInCatalog.put(key, 1L);
		} else {
			mNumberOfTimesKeySeenInCatalog.put(key, numTimesSeen + 1);
		}
	}

	private boolean dataTypesMatch(Object jsonObj, ColumnMetaData columnDefinition) {
		ColumnMetaData.Type definedDataType = columnDefinition.getType();
		columnDefinition.getCount();
		if ( jsonObj instanceof Boolean && definedDataType == ColumnMetaData.Type.Boolean ) {
			return true;
		} else if ( (jsonObj instanceof Integer || jsonObj instanceof Long) && definedDataType == ColumnMetaData.Type.Integer ) {
			return true;
		} else if ( (jsonObj instanceof Float || jsonObj instanceof Double || jsonObj instanceof BigDecimal || jsonObj  instanceof Integer) && definedDataType.equals(ColumnMetaData.Type.Float)) {
			return true;
		} else if ( jsonObj instanceof String && definedDataType == ColumnMetaData.Type.String ) {
			return true;
		} else if (jsonObj instanceof JsonArray ){
			// For array types, check that each member of the array matches
			JsonArray jArray = (JsonArray) jsonObj;
			// Every element must match the column type; an empty array matches any type.
			for(JsonElement o : jArray) {
				// Objects in an array of Type JSON match as they are
				if (o.isJsonObject() && definedDataType == ColumnMetaData.Type.JSON)
					continue;
				Object javaObj = getJavaObjForJSON(columnDefinition.getColumnName(), o, new HashSet<String>());
				boolean isMatch = dataTypesMatch(javaObj, columnDefinition);
				if(!isMatch) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	private Object jsonNumberToJavaNumber(JsonPrimitive jsonNumber) {
		Number num = stringToJavaNumber(jsonNumber.getAsString());
		// Any other Number type yields null.
		if (num instanceof Integer || num instanceof Long || num instanceof Float || num instanceof BigDecimal || num instanceof Double) {
			return num;
		}
		return null;
	}

	private void setMaxValuesForKeyIfGreater(String key, long numValues) {
		Long maxValues = mMaxValuesForKey.get(key);
		if ( maxValues == null ) {
			mMaxValuesForKey.put(key, numValues);
		} else if ( numValues > maxValues ){
			mMaxValuesForKey.put(key, numValues);
		}
	}

	/**
	 * A valid json integer for this scenario is a number that has no decimal places like:
	 * -5 or 5. But a 5.5 would return false.
	 * Always false unless the column type is Integer.
	 *
	 * @param intStrValue double or int value...
	 * @param type column data type from columns.tsv
	 * @return if a valid int
	 */
	private boolean isValidInteger(String intStrValue, ColumnMetaData.Type type) {
		// True only for an Integer column whose text parses as a Java int, e.g. "-5". "5.5" or
		// "3000000000" give false and are read as double.
		if ( type.equals(ColumnMetaData.Type.Integer) ) {
			try {
				Integer intVal = new Integer(intStrValue);
				if ( intVal % 1 != 0 ) {
					return false;
				}
				if ( intVal < Integer.MIN_VALUE || intVal > Integer.MAX_VALUE ) {
					return false;
				}
			} catch ( NumberFormatException e ) {
				return false;
			}
			return true;
		}

		return false;
	}

	private boolean isQuotedString(String str) {
		if ( str == null ) {
			return false;
		}
		// Returns false for null or for a string whose own characters start and end with '"', e.g.
		// the json value "\"x\"". The caller raises 412 for that case.
		if ( (str.startsWith("\"") && str.endsWith("\"")) ) {
			return false;
		}
		return true;
	}

	/**
	 * Will detect and type number as Double, Float, BigDecimal, Long or Integer.
	 *
	 * @param value string value that already has been determined to be an actual valid number
	 * @return Java Number representing the type of the given string
	 */
	private Number stringToJavaNumber(String value) {

		//Try to get an int or a long; if outside long bounds the string may represent a double
		if ( !value.contains(".") ) {
			try {
				// Integer-range values become Integer and wider ones Long; e.g. "5" gives Integer
				// and "3000000000" gives Long. Overflow or an exponent such as "1e5" falls through
				// to the decimal path below.
				long valueAsLong = Long.parseLong(value);
				// No decimals - see if int or long
				if ( valueAsLong >= Integer.MIN_VALUE && valueAsLong <= Integer.MAX_VALUE ) {
					return Integer.parseInt(value);
				} else {
					return valueAsLong;
				}
			} catch (NumberFormatException e) {

			}
		}

		//Either has decimals or is too long for a long so we're ready to try to decide if double vs. float
		try {

			Double valueAsDouble = Double.parseDouble(value);
			// Float.MIN_VALUE is the smallest positive float, so zero and negatives fall to
			// Double. For example "2.5" gives Float and "-2.5" gives Double.
			if ( valueAsDouble >= Float.MIN_VALUE && valueAsDouble <= Float.MAX_VALUE ) {
				return Float.parseFloat(value);
			} else {
				return valueAsDouble;
			}

		} catch ( NumberFormatException nf ) {

			// Reached only if the string cannot be parsed as a double.
			return new BigDecimal(value);
		}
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


	/**
	 * Pairs a message with the numeric code passed to the logger.
	 */
	private class Error {
		private String msg;
		private int code;
		public Error(String msg, int code) {
			this.msg = msg;
			this.code = code;
		}
		public String getMsg() {
			return msg;
		}
		public int getCode() {
			return code;
		}
	}

}
