package edu.fenmeno.bior.util;

/**
 * What a catalog's metadata files say about it (BioR.getCatalogInfo).
 */
public class CatalogInfo {

	private final String name;
	private final String humanName;
	private final String build;
	private final String source;
	private final String description;
	private final String version;
	private final String path;
	private final boolean mustOverlap;
	private final String[] machineNames;
	private final String[] humanNames;

	public CatalogInfo(String name, String humanName, String build, String source, String description, String version,
			String path, boolean mustOverlap, String[] machineNames, String[] humanNames) {
		this.name = name;
		this.humanName = humanName;
		this.build = build;
		this.source = source;
		this.description = description;
		this.version = version;
		this.path = path;
		this.mustOverlap = mustOverlap;
		this.machineNames = machineNames;
		this.humanNames = humanNames;
	}

	/** The ShortUniqueName. */
	public String getName() { return name; }

	/** The HumanName, or the names file's entry for the ShortUniqueName; null without either. */
	public String getHumanName() { return humanName; }

	/** The Build, cut at the first '.' or ' '. */
	public String getBuild() { return build; }

	public String getSource() { return source; }

	public String getDescription() { return description; }

	public String getVersion() { return version; }

	public String getPath() { return path; }

	/** Whether the catalog is searched by overlap (columns.tsv's bior type is bior_overlap). */
	public boolean isMustOverlap() { return mustOverlap; }

	/** The JSON keys of columns.tsv. */
	public String[] getMachineNames() { return machineNames; }

	/** Their human readable names, in the same order. */
	public String[] getHumanNames() { return humanNames; }
}
