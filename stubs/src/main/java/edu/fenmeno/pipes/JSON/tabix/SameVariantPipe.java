/* Stand-in for the maker's pipes library (edu.fenmeno.pipes): htsjdk's tabix reader does the search, see README. */
package edu.fenmeno.pipes.JSON.tabix;

import java.io.IOException;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Finds the catalog rows of the same variant: same chromosome and _minBP, the same _refAllele and
 * (when both list some) at least one _altAlleles in common. With positionOnly set, the alleles are
 * not compared. Output as OverlapPipe's.
 */
public class SameVariantPipe extends OverlapPipe {

	private final boolean positionOnly;

	public SameVariantPipe(String catalogBgz, boolean positionOnly, int column) throws IOException {
		super(catalogBgz, column);
		this.positionOnly = positionOnly;
	}

	@Override
	protected boolean isMatch(JsonObject variant, JsonObject catalogRow) {
		if (!catalogRow.has("_minBP") || catalogRow.get("_minBP").getAsLong() != variant.get("_minBP").getAsLong())
			return false;
		if (positionOnly)
			return true;
		if (variant.has("_refAllele") && catalogRow.has("_refAllele")
				&& !variant.get("_refAllele").getAsString().equalsIgnoreCase(catalogRow.get("_refAllele").getAsString()))
			return false;
		JsonArray alts = variant.has("_altAlleles") ? variant.getAsJsonArray("_altAlleles") : new JsonArray();
		JsonArray catalogAlts = catalogRow.has("_altAlleles") ? catalogRow.getAsJsonArray("_altAlleles") : new JsonArray();
		if (alts.size() == 0 || catalogAlts.size() == 0)
			return true;
		for (JsonElement alt : alts) {
			if (catalogAlts.contains(alt))
				return true;
		}
		return false;
	}
}
