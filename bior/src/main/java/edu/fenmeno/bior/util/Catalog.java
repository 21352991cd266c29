package edu.fenmeno.bior.util;

/**
 * A catalog to annotate with: its name (as the fields file names it), path, and whether matches are
 * by overlap rather than same variant.
 */
public class Catalog {

	private final String name;
	private final String path;
	private final boolean overlap;

	public Catalog(String name, String path, boolean overlap) {
		this.name = name;
		this.path = path;
		this.overlap = overlap;
	}

	public String getName() { return name; }

	public String getPath() { return path; }

	public boolean isOverlap() { return overlap; }
}
