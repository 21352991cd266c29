/* Stand-in for the maker's pipes library (edu.fenmeno.pipes): a small working replacement, see README. */
package edu.fenmeno.pipes.JSON;

import java.util.NoSuchElementException;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import com.tinkerpop.pipes.AbstractPipe;

import edu.fenmeno.pipes.history.History;

/**
 * Takes values out of the JSON in one column (negative: counted from the end, -1 the last) and
 * appends one column per path, in path order: strings without quotes, other values as JSON text
 * (["A","G"]), "." when the path is not there. Paths are dotted keys (INFO.AF). Unless keepJson is
 * set, the JSON column is removed.
 */
public class DrillPipe extends AbstractPipe<History, History> {

	private final boolean keepJson;
	private final String[] paths;
	private final int column;

	public DrillPipe(boolean keepJson, String[] paths, int column) {
		this.keepJson = keepJson;
		this.paths = paths;
		this.column = column;
	}

	@Override
	protected History processNextStart() throws NoSuchElementException {
		History row = starts.next();
		int col = column < 0 ? row.size() + column : column;
		JsonElement json;
		try {
			json = JsonParser.parseString(row.get(col));
		} catch (RuntimeException notJson) {
			json = null;
		}
		if (!keepJson)
			row.remove(col);
		for (String path : paths) {
			JsonElement value = json;
			for (String key : path.split("\\."))
				value = value != null && value.isJsonObject() ? value.getAsJsonObject().get(key) : null;
			row.add(value == null || value.isJsonNull() ? "."
					: value.isJsonPrimitive() ? value.getAsString() : value.toString());
		}
		return row;
	}
}
