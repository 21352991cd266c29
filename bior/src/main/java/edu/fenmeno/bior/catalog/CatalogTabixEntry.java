package edu.fenmeno.bior.catalog;

/**
 * One catalog row: 4 TAB fields (chromosome, min position, max position, JSON) or the JSON alone.
 * A row on chromosome "UNKNOWN" has no position; with min and max 0 it is a valid non-positional
 * row of a positional catalog.
 */
public class CatalogTabixEntry {

	private static final String UNKNOWN_CHR = "UNKNOWN";

	private final String line;
	private String chromosome;
	private Long minPosition;
	private Long maxPosition;
	private final String jsonString;

	public CatalogTabixEntry(String line) throws CatalogFormatException {
		this.line = line;
		String[] fields = line.split("\t", -1);
		if (fields.length == 1) {
			jsonString = fields[0];
		} else if (fields.length == 4) {
			chromosome = fields[0];
			try {
				minPosition = Long.valueOf(fields[1].trim());
				maxPosition = Long.valueOf(fields[2].trim());
			} catch (NumberFormatException e) {
				throw new CatalogFormatException("Catalog row has a position that is not a number: " + line, e);
			}
			jsonString = fields[3];
		} else {
			throw new CatalogFormatException(String.format("Catalog row has %d columns, not 4 or 1: %s", fields.length, line));
		}
	}

	public boolean is4Field() {
		return chromosome != null;
	}

	public boolean is1Field() {
		return chromosome == null;
	}

	/** A 4-field row on a named chromosome with positions of 0 or more. */
	public boolean isPositional() {
		return is4Field() && !chromosome.trim().isEmpty() && !isUnknownPosition() && minPosition >= 0 && maxPosition >= 0;
	}

	/** A 4-field row on "UNKNOWN" at positions 0-0. */
	public boolean isValidNonPositional() {
		return isUnknownPosition() && minPosition == 0 && maxPosition == 0;
	}

	/** A 4-field row on chromosome "UNKNOWN". */
	public boolean isUnknownPosition() {
		return is4Field() && UNKNOWN_CHR.equals(chromosome);
	}

	public String getChromosome() {
		return chromosome;
	}

	public Long getMinPosition() {
		return minPosition;
	}

	public Long getMaxPosition() {
		return maxPosition;
	}

	public String getJsonString() {
		return jsonString;
	}

	public String getLine() {
		return line;
	}
}
