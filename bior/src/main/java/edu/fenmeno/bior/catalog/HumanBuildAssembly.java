package edu.fenmeno.bior.catalog;

/**
 * The human genome assemblies whose chromosomes, sizes and reference sequence the tools know.
 */
public enum HumanBuildAssembly {
	GRCh37,
	GRCh38;

	/**
	 * The assembly a datasource Build value names, ignoring case and anything after the first '.'
	 * or space ("GRCh37.p13" is GRCh37, as CatalogUtils.getBuild reads it); null for any other value.
	 */
	public static HumanBuildAssembly assemblyFromString(String build) {
		if (build == null)
			return null;
		String name = build.trim().split("[. ]")[0];
		for (HumanBuildAssembly assembly : values()) {
			if (assembly.name().equalsIgnoreCase(name))
				return assembly;
		}
		return null;
	}
}
