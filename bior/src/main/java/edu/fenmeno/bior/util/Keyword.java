package edu.fenmeno.bior.util;

/**
 * One JSON key of a catalog: "catalog:key", its human name and its description.
 */
public class Keyword {

	private final String uniqueName;
	private final String name;
	private final String description;

	public Keyword(String uniqueName, String name, String description) {
		this.uniqueName = uniqueName;
		this.name = name;
		this.description = description;
	}

	public String getUniqueName() { return uniqueName; }

	public String getName() { return name; }

	public String getDescription() { return description; }
}
