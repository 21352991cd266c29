/*
 * Reads the golden position fields of one catalog row's JSON (landmark, min and max base pair, ref
 * allele, alt alleles, strand) and compares two such rows. The constructor reads each key through
 * a typed helper. A helper returns null for an absent key. On a wrong type it adds a message to
 * the shared error list. Only after every key has been read are the messages joined with newlines
 * and thrown as one CatalogFormatException, so a caller sees every bad key in the row at once.
 */
package edu.fenmeno.bior.catalog.verification;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import edu.fenmeno.bior.catalog.CatalogFormatException;
import edu.fenmeno.bior.catalog.GoldenAttribute;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class CatalogEntryGoldenJson
{
	private static final String NL = VerifyUtils.NL;
	
	private String landmarkChr = null;
	private Long minBP = null;
	private Long maxBP = null;
	private String refAllele = null;
	private List<String> altAlleles = null;
	private String strand = null;
	
	/**
	 * Filled only by the three helpers while the constructor runs, in the order the constructor
	 * reads the keys.
	 */
	private List<String> errors = new ArrayList<String>();
	
	public CatalogEntryGoldenJson(String json) throws CatalogFormatException, JsonParseException
	{
		this(VerifyUtils.getJsonObject(json));
	}

	public CatalogEntryGoldenJson(JsonObject catalogRowJson) throws CatalogFormatException
	{
		landmarkChr = getStringFromJson(catalogRowJson, GoldenAttribute._landmark.toString());
		minBP = getLongFromJson(catalogRowJson, GoldenAttribute._minBP.toString());
		maxBP = getLongFromJson(catalogRowJson, GoldenAttribute._maxBP.toString());
		refAllele = getStringFromJson(catalogRowJson, GoldenAttribute._refAllele.toString());
		strand = getStringFromJson(catalogRowJson, GoldenAttribute._strand.toString());
		
		this.altAlleles = getStringArrayFromJson(catalogRowJson, GoldenAttribute._altAlleles.toString());

		// Checked after all keys are read, so one exception lists every problem; a string minBP
		// and a numeric strand give two lines.
		if (errors.size() > 0)
			throw new CatalogFormatException(StringUtils.join(errors, NL));
	}

	public boolean isVariant()
	{
		// Only the presence of a ref allele decides this; positions and alt alleles are not
		// consulted.
		return getRefAllele() == null ? false : true;
	}

	/**
	 * An absent key gives null with no error. An explicit JSON null, object or array is not a
	 * primitive, so it is recorded and gives null. A number or boolean is recorded too, but its
	 * text, such as "5" for 5, is still returned.
	 */
	private String getStringFromJson(JsonObject catalogRowJson, String key)
	{
		if (catalogRowJson.get(key) == null)
			return null;
		
		JsonPrimitive jsonPrimitiveString = catalogRowJson.get(key).isJsonPrimitive() ? catalogRowJson.getAsJsonPrimitive(key) : null;
		if (jsonPrimitiveString == null)
		{
			errors.add(String.format("Couldn't get key '%s' from json '%s' as a JsonPrimitive. It should be a string", key, catalogRowJson.toString()));
			return null;
		}
		else if (jsonPrimitiveString.isString() == false)
		{
			errors.add(String.format("key %s value '%s' from json '%s' is not a JSON string: ", key, jsonPrimitiveString.getAsString(), catalogRowJson.toString()));
		}
		return jsonPrimitiveString.getAsString();
	}
	/**
	 * Accepts only JSON numbers and parses their string form, so 1.5 or 1e3 throws
	 * NumberFormatException, is recorded, and yields null rather than a truncated value.
	 */
	private Long getLongFromJson(JsonObject catalogRowJson, String key)
	{
		if (catalogRowJson.get(key) == null)
			return null;
		
		JsonPrimitive jsonPrimitiveInt = catalogRowJson.get(key).isJsonPrimitive() ? catalogRowJson.getAsJsonPrimitive(key) : null;
		if (jsonPrimitiveInt == null)
		{
			errors.add(String.format("Couldn't get key '%s' from json '%s' as a JsonPrimitive. It should be an integer", key, catalogRowJson.toString()));
			return null;
		}
		else if (jsonPrimitiveInt.isNumber() == false)
		{
			errors.add(String.format("key %s value '%s' from json '%s' is not a JSON number: ", key, jsonPrimitiveInt.getAsString(), catalogRowJson.toString()));
			return null;
		}
		try
		{
			return new Long(jsonPrimitiveInt.getAsString());
		}
		catch (NumberFormatException e)
		{
			errors.add(String.format("key %s value '%s' from json '%s' is not an integer: ", key, jsonPrimitiveInt.getAsString(), catalogRowJson.toString()));
		}
		return null;
	}
	
	private List<String> getStringArrayFromJson(JsonObject catalogRowJson, String key)
	{
		if (catalogRowJson.get(key) == null)
			return null;

		JsonArray  jsonArray;
		try
		{
			// Gson throws here when the value is not an array, including an explicit JSON null;
			// the catch below turns that into a recorded error.
			jsonArray = catalogRowJson.getAsJsonArray(key);
			if (jsonArray == null)
			{
				errors.add(String.format("Couldn't get key '%s' from json '%s' as a JSON Array.", key, catalogRowJson.toString()));
				return null;
			}
		}
		catch (Exception e)
		{
			errors.add(String.format("Couldn't get key '%s' from json '%s' as a JSON Array.", key, catalogRowJson.toString()));
			return null;
		}
				
		// Iterate items in the json array
		Iterator<JsonElement> iterator = jsonArray.iterator();
		// An empty JSON array yields an empty list, which stays distinct from the null returned
		// for an absent key.
		List<String> list = new ArrayList<String>();
		
		while (iterator.hasNext()) 
		{
			JsonElement jsonElement = iterator.next();
			JsonPrimitive jsonPrimitive = jsonElement.isJsonPrimitive() ? jsonElement.getAsJsonPrimitive() : null;
			if (jsonPrimitive == null)
			{
				errors.add(String.format("Couldn't get an item from array for '%s' from json '%s' as a JsonPrimitive. It should be a string", key, catalogRowJson.toString()));
				// The first item that is not a string ends the scan with a single error, so later
				// items in the same array are not checked.
				return null;
			}
			else if (jsonPrimitive.isString() == false)
			{
				errors.add(String.format("Item from array for key %s value '%s' from json '%s' is not a JSON string: ", key, jsonPrimitive.getAsString(), catalogRowJson.toString()));
				return null;
			}
			
			list.add(jsonPrimitive.getAsString());
		}
		
		return list;
	}
	
	public String getChr()
	{ return this.landmarkChr; }
	
	public Long getMinBP()
	{ return this.minBP; }
	
	public Long getMaxBP()
	{ return this.maxBP; }
	
	public String getRefAllele()
	{ return this.refAllele; }
	
	public List<String> getAltAlleles()
	{ return this.altAlleles; }
	
	public String getStrand()
	{ return this.strand; }
	
	/**
	 * Scalar fields are compared with the null-safe ObjectUtils.notEqual, so two rows that both
	 * lack a field match on it.
	 */
	public boolean equals (CatalogEntryGoldenJson otherVariant)
	{
		if (ObjectUtils.notEqual(this.getChr(), otherVariant.getChr()))
			return false;
		if (ObjectUtils.notEqual(this.getMinBP(), otherVariant.getMinBP()))
			return false;
		if (ObjectUtils.notEqual(this.getMaxBP(), otherVariant.getMaxBP()))
			return false;
		if (ObjectUtils.notEqual(this.getRefAllele(), otherVariant.getRefAllele()))
			return false;
		if (ObjectUtils.notEqual(this.getStrand(), otherVariant.getStrand()))
			return false;
		
		// Verify that the alt alleles are the same
		List<String> theseAlts = this.getAltAlleles();
		List<String> otherAlts = otherVariant.getAltAlleles();
		
		// Null and empty lists do not match: a row without the alt key differs from one with [].
		if (theseAlts == null && otherAlts != null)
			return false;
		else if (theseAlts != null && otherAlts == null)
			return false;
		else if (theseAlts != null)
		{
			// The size check plus containment in both directions ignores order, so [A,C] equals
			// [C,A] but [A] does not equal [A,C].
			if (theseAlts.size() != otherAlts.size())	return false;
			for (String eachAlt : theseAlts)
				if (otherAlts.contains(eachAlt) == false)
					return false;
			for (String eachAlt : otherAlts)
				if (theseAlts.contains(eachAlt) == false)
					return false;
		}
		
		return true;
	}
}
