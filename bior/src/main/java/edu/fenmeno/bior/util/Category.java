package edu.fenmeno.bior.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the catalog category tree (CatalogUtils.getTheCategories): a category from a path
 * "A:B:C", or a catalog under its category, with the catalog's keywords.
 */
public class Category {

	private final String name;
	private final String uniqueName;
	private final String sourceDesc;
	private final Category parent;
	private final List<Keyword> keywords = new ArrayList<Keyword>();

	public Category(String name, String uniqueName, String sourceDesc, Category parent) {
		this.name = name;
		this.uniqueName = uniqueName;
		this.sourceDesc = sourceDesc;
		this.parent = parent;
	}

	public String getName() { return name; }

	public String getUniqueName() { return uniqueName; }

	/** For a catalog, "source - description"; "" for a category. */
	public String getSourceDesc() { return sourceDesc; }

	/** The parent category, or null at the top. */
	public Category getParent() { return parent; }

	public void addKeyword(Keyword keyword) { keywords.add(keyword); }

	public List<Keyword> getKeywords() { return keywords; }
}
