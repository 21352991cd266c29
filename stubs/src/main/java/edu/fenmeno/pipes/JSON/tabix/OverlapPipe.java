/* Stand-in for the maker's pipes library (edu.fenmeno.pipes): htsjdk's tabix reader does the search, see README. */
package edu.fenmeno.pipes.JSON.tabix;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.NoSuchElementException;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.tinkerpop.pipes.AbstractPipe;

import edu.fenmeno.pipes.history.History;

/**
 * Finds the catalog rows that overlap the variant whose JSON (_landmark, _minBP, _maxBP) is in one
 * column (negative: counted from the end). Each match gives one row out, the row in with the
 * match's JSON appended; no match (or no position) gives one row with "{}". The chromosome is looked
 * up as given, then without or with "chr", and "MT" as "M".
 */
public class OverlapPipe extends AbstractPipe<History, History> {

	private final TabixReader reader;
	private final int column;
	private final Deque<History> pending = new ArrayDeque<History>();

	public OverlapPipe(String catalogBgz, int column) throws IOException {
		this.reader = new TabixReader(catalogBgz);
		this.column = column;
	}

	/** Whether a catalog row that overlaps the variant is a match; here every one is. */
	protected boolean isMatch(JsonObject variant, JsonObject catalogRow) {
		return true;
	}

	@Override
	protected History processNextStart() throws NoSuchElementException {
		if (pending.isEmpty()) {
			History row = starts.next();
			for (String json : findMatches(row.get(column < 0 ? row.size() + column : column))) {
				History out = row.clone();
				out.add(json);
				pending.add(out);
			}
		}
		return pending.poll();
	}

	private List<String> findMatches(String variantJson) {
		List<String> matches = new ArrayList<String>();
		try {
			JsonObject variant = JsonParser.parseString(variantJson).getAsJsonObject();
			String chr = variant.has("_landmark") && variant.has("_minBP") ? chromosome(variant.get("_landmark").getAsString()) : null;
			if (chr != null) {
				long min = variant.get("_minBP").getAsLong();
				long max = variant.has("_maxBP") ? variant.get("_maxBP").getAsLong() : min;
				TabixReader.Iterator it = reader.query(chr, (int) min - 1, (int) Math.max(min, max));
				for (String line; (line = it.next()) != null;) {
					String json = line.substring(line.lastIndexOf('\t') + 1);
					if (isMatch(variant, JsonParser.parseString(json).getAsJsonObject()))
						matches.add(json);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (RuntimeException notAVariant) {
			matches.clear();
		}
		if (matches.isEmpty())
			matches.add("{}");
		return matches;
	}

	private String chromosome(String landmark) {
		String bare = landmark.replaceFirst("(?i)^chr", "");
		if (bare.equalsIgnoreCase("MT"))
			bare = "M";
		for (String name : new String[] { landmark, bare, bare.toUpperCase(), "chr" + bare.toUpperCase() }) {
			if (reader.getChromosomes().contains(name))
				return name;
		}
		return null;
	}
}
