/* Stand-in for the maker's pipes library (edu.fenmeno.pipes): a small working replacement, see README. */
package edu.fenmeno.pipes.history;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Reads and writes a columns.tsv: "#" lines, then one TAB line per column: ColumnName, Type, Count,
 * Description, HumanReadableName. A missing (or null) file reads as no columns.
 */
public class ColumnMetaDataOperations {

	private static final String HEADER = "#ColumnName\tType\tCount\tDescription\tHumanReadableName";

	private final File file;

	public ColumnMetaDataOperations(File columnsTsv) {
		this.file = columnsTsv;
	}

	public HashMap<String, ColumnMetaData> load() throws IOException {
		LinkedHashMap<String, ColumnMetaData> map = new LinkedHashMap<String, ColumnMetaData>();
		for (ColumnMetaData col : loadAsList())
			map.put(col.getColumnName(), col);
		return map;
	}

	/** The columns in file order; a line without a valid name, Type and Count fails the load. */
	public List<ColumnMetaData> loadAsList() throws IOException {
		List<ColumnMetaData> cols = new ArrayList<ColumnMetaData>();
		for (String[] fields : readRows()) {
			if (fields.length < 3 || fields[0].trim().isEmpty() || typeOf(fields[1]) == null)
				throw new IOException("Bad line in " + file + ": " + String.join("\t", fields));
			ColumnMetaData col = new ColumnMetaData(fields[0].trim());
			col.setType(typeOf(fields[1]));
			col.setCount(fields[2].trim());
			col.setDescription(fields.length > 3 ? fields[3].trim() : "");
			col.setHumanReadableName(fields.length > 4 ? fields[4].trim() : "");
			cols.add(col);
		}
		return cols;
	}

	/** Writes the columns in list order, with the header line when asked. */
	public void save(List<ColumnMetaData> columns, boolean withHeader) throws IOException {
		StringBuilder out = new StringBuilder(withHeader ? HEADER + "\n" : "");
		for (ColumnMetaData col : columns)
			out.append(col).append("\n");
		Files.write(file.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Errors: a line without five fields, an empty or repeated name, a name starting with ".", an
	 * unknown Type, a Count other than digits, "." or "A". Warnings: an empty Description or
	 * HumanReadableName.
	 */
	public ColumnMetaDataVerificationMessages verifyContents() throws IOException {
		ColumnMetaDataVerificationMessages msgs = new ColumnMetaDataVerificationMessages();
		Set<String> names = new HashSet<String>();
		for (String[] f : readRows()) {
			String line = String.join("\t", f);
			if (f.length != 5) {
				msgs.getErrors().add("Line does not have 5 columns: [" + line + "]");
				continue;
			}
			String name = f[0].trim();
			if (name.isEmpty() || name.startsWith("."))
				msgs.getErrors().add("Column name is empty or starts with '.': [" + line + "]");
			else if (!names.add(name))
				msgs.getErrors().add("Column name appears more than once: " + name);
			if (typeOf(f[1]) == null)
				msgs.getErrors().add("Type is not one of String, Integer, Float, Boolean, JSON: [" + line + "]");
			if (!f[2].trim().matches("\\d+|\\.|A"))
				msgs.getErrors().add("Count is not a number, '.' or 'A': [" + line + "]");
			if (f[3].trim().isEmpty())
				msgs.getWarnings().add("Description is empty for column: " + name);
			if (f[4].trim().isEmpty())
				msgs.getWarnings().add("HumanReadableName is empty for column: " + name);
		}
		return msgs;
	}

	private List<String[]> readRows() throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		if (file == null || !file.exists())
			return rows;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty() && !line.startsWith("#"))
				rows.add(line.split("\t", -1));
		}
		return rows;
	}

	private static ColumnMetaData.Type typeOf(String s) {
		for (ColumnMetaData.Type t : ColumnMetaData.Type.values()) {
			if (t.name().equals(s.trim()))
				return t;
		}
		return null;
	}
}
