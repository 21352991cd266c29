package edu.fenmeno.bior.pipeline.createcatalog;

import edu.fenmeno.bior.catalog.GoldenAttribute;
import edu.fenmeno.bior.util.FilenameComparatorByNumericPart;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import htsjdk.samtools.util.BlockCompressedOutputStream;

/**
 * Turns rows of JSON (the catalog build's JSON step output: one JSON object per line, after any TAB
 * columns) into a catalog.
 */
public class TjsonToCatalog {

	private static final String UNKNOWN_CHR = "UNKNOWN";

	/** Whether the file starts with the gzip magic bytes 1f 8b (bgzip too). */
	public static boolean isFileGzip(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			return in.read() == 0x1f && in.read() == 0x8b;
		}
	}

	/**
	 * Writes the catalog with bgzip: when any row has _landmark, "chromosome TAB _minBP TAB _maxBP
	 * TAB JSON" rows ("UNKNOWN 0 0" for a row without it), sorted by chromosome (those in chrOrder
	 * first and in its order, then the others by the numbers in their names, UNKNOWN last), then by
	 * _minBP and _maxBP; otherwise the JSON alone, in input order.
	 * @return whether the catalog is positional
	 */
	public static boolean createCatalog(File tjson, File catalogBgz, final List<String> chrOrder) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		boolean isPositional = false;
		try (BufferedReader in = new BufferedReader(new FileReader(tjson))) {
			for (String line; (line = in.readLine()) != null;) {
				if (line.startsWith("#") || line.trim().isEmpty())
					continue;
				String json = line.substring(line.lastIndexOf('\t') + 1).trim();
				JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
				String chr = obj.has(GoldenAttribute._landmark.name()) ? obj.get(GoldenAttribute._landmark.name()).getAsString() : UNKNOWN_CHR;
				isPositional |= !chr.equals(UNKNOWN_CHR);
				rows.add(new String[] { chr, position(obj, GoldenAttribute._minBP), position(obj, GoldenAttribute._maxBP), json });
			}
		}
		if (isPositional) {
			final FilenameComparatorByNumericPart byName = new FilenameComparatorByNumericPart();
			Comparator<String> byChr = Comparator.comparingInt((String chr) -> rank(chr, chrOrder)).thenComparing(byName);
			rows.sort(Comparator.comparing((String[] r) -> r[0], byChr)
					.thenComparingLong(r -> Long.parseLong(r[1])).thenComparingLong(r -> Long.parseLong(r[2])));
		}
		try (BlockCompressedOutputStream out = new BlockCompressedOutputStream(catalogBgz)) {
			for (String[] row : rows) {
				String line = isPositional ? String.join("\t", row) : row[3];
				out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			}
		}
		return isPositional;
	}

	private static int rank(String chr, List<String> chrOrder) {
		int index = chrOrder.indexOf(chr);
		return chr.equals(UNKNOWN_CHR) ? Integer.MAX_VALUE : index < 0 ? chrOrder.size() : index;
	}

	private static String position(JsonObject obj, GoldenAttribute key) {
		// A row without _landmark is UNKNOWN 0 0
		return obj.has(GoldenAttribute._landmark.name()) && obj.has(key.name()) ? obj.get(key.name()).getAsString() : "0";
	}
}
