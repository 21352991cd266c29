package edu.fenmeno.bior.catalog.stats;

import edu.fenmeno.bior.catalog.CatalogFileUtils;
import edu.fenmeno.bior.catalog.CatalogFormatException;
import edu.fenmeno.bior.catalog.ChunkUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import edu.fenmeno.pipes.history.ColumnMetaData;

/**
 * Reads a catalog's JSON column into {@link CatalogStats}. Data lines ("#" lines are not counted)
 * are numbered from 1; only the chunk startLine..startLine+numLines-1 is read (numLines 0: to the
 * end), and of it the lines numbered 1, 1+X, 1+2X... for sampling one in X.
 */
public class StatsBuilder {

	public static long getOneInXSamplingDefault() {
		return 1;
	}

	public static long getStartLineDefault() {
		return 1;
	}

	public static long getNumLinesDefault() {
		return 0;
	}

	public CatalogStats build(File catalog, int maxValues, long oneInX, long startLine, long numLines) throws IOException, CatalogFormatException {
		BufferedReader reader = CatalogFileUtils.getBufferedReader(catalog.getPath());
		if (reader == null)
			throw new IOException("Could not read catalog " + catalog.getPath());
		CatalogStats stats = new CatalogStats(maxValues);
		try {
			long lineNo = 0;
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("#"))
					continue;
				lineNo++;
				if (ChunkUtils.beyondTargetChunk(lineNo, startLine, numLines))
					break;
				if (!ChunkUtils.inTargetChunk(lineNo, startLine, numLines) || (lineNo - 1) % oneInX != 0)
					continue;
				// This is the text after the last TAB; a line without a TAB is taken whole, since
				// lastIndexOf gives -1.
				String json = line.substring(line.lastIndexOf('\t') + 1);
				try {
					addObject(stats, null, JsonParser.parseString(json).getAsJsonObject());
				} catch (RuntimeException e) {
					// Parse errors and non-object JSON both arrive as RuntimeException and become
					// a CatalogFormatException that names the line; linesRead is then not
					// advanced.
					throw new CatalogFormatException(String.format("Line %d does not end in a JSON object: %s", lineNo, line), e);
				}
				stats.linesRead++;
			}
		} finally {
			reader.close();
		}
		return stats;
	}

	private void addObject(CatalogStats stats, String parent, JsonObject json) {
		for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
			// Nested objects are not columns themselves, so {"a":{"b":1}} yields only column a.b.
			String column = parent == null ? entry.getKey() : parent + "." + entry.getKey();
			JsonElement value = entry.getValue();
			if (value.isJsonObject()) {
				addObject(stats, column, value.getAsJsonObject());
				continue;
			}
			CatalogStats.ColumnStats col = stats.columns.computeIfAbsent(column, k -> new CatalogStats.ColumnStats());
			// This is counted once per line holding the key, even for an empty array, which adds
			// no value and leaves the type unchanged.
			col.linesWithColumn++;
			col.isArray |= value.isJsonArray();
			for (JsonElement element : value.isJsonArray() ? value.getAsJsonArray() : java.util.Collections.singletonList(value)) {
				col.type = widen(col.type, typeOf(element));
				// Primitives keep their bare text (string A, not "A"), while nested arrays and
				// objects keep their JSON text.
				addValue(stats, col, element.isJsonPrimitive() ? element.getAsString() : element.toString());
			}
		}
	}

	private static ColumnMetaData.Type typeOf(JsonElement value) {
		if (!value.isJsonPrimitive())
			return ColumnMetaData.Type.JSON;
		JsonPrimitive p = value.getAsJsonPrimitive();
		if (p.isBoolean())
			return ColumnMetaData.Type.Boolean;
		if (p.isNumber())
			return p.getAsString().matches("-?\\d+") ? ColumnMetaData.Type.Integer : ColumnMetaData.Type.Float;
		return ColumnMetaData.Type.String;
	}

	private static ColumnMetaData.Type widen(ColumnMetaData.Type seen, ColumnMetaData.Type next) {
		if (seen == null || seen == next)
			return next;
		if (seen == ColumnMetaData.Type.JSON || next == ColumnMetaData.Type.JSON)
			return ColumnMetaData.Type.JSON;
		boolean bothNumbers = (seen == ColumnMetaData.Type.Integer || seen == ColumnMetaData.Type.Float)
				&& (next == ColumnMetaData.Type.Integer || next == ColumnMetaData.Type.Float);
		// For example, Integer then Float gives Float, Integer then Boolean gives String, and once
		// a column is JSON it stays JSON.
		return bothNumbers ? ColumnMetaData.Type.Float : ColumnMetaData.Type.String;
	}

	private void addValue(CatalogStats stats, CatalogStats.ColumnStats col, String value) {
		col.numValues++;
		Long count = col.valueCounts.get(value);
		// Values already kept are still counted after the cap. With maxValues 2 and values A, B,
		// C, A, the counts are A=2 and B=1, C is dropped, valuesCapped is set and numValues is 4.
		if (count != null)
			col.valueCounts.put(value, count + 1);
		else if (col.valueCounts.size() < stats.maxValues)
			col.valueCounts.put(value, 1L);
		else
			col.valuesCapped = true;
	}
}
