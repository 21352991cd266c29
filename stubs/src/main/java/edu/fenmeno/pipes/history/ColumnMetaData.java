/* Stand-in for the maker's pipes library (edu.fenmeno.pipes): a small working replacement, see README. */
package edu.fenmeno.pipes.history;

/**
 * One line of a columns.tsv: ColumnName, Type, Count, Description, HumanReadableName. Count is
 * digits for a scalar, "." or "A" for an array.
 */
public class ColumnMetaData {

	public enum Type { String, Integer, Float, Boolean, JSON }

	public enum Headers { ColumnName, Type, Count, Description, HumanReadableName }

	private final String columnName;
	private Type type = Type.String;
	private String count = "1";
	private String description = "";
	private String humanReadableName = "";

	public ColumnMetaData(String columnName) {
		this.columnName = columnName;
	}

	public String getColumnName() { return columnName; }

	public Type getType() { return type; }

	public void setType(Type type) { this.type = type; }

	public String getCount() { return count; }

	public void setCount(String count) { this.count = count; }

	public String getDescription() { return description; }

	public void setDescription(String description) { this.description = description; }

	public String getHumanReadableName() { return humanReadableName; }

	public void setHumanReadableName(String humanReadableName) { this.humanReadableName = humanReadableName; }

	/** The columns.tsv line. */
	@Override
	public String toString() {
		return columnName + "\t" + type + "\t" + count + "\t" + description + "\t" + humanReadableName;
	}
}
