/* Stand-in for the maker's genomic utilities (edu.fenmeno.genomicutils): a small working replacement, see README. */
package edu.fenmeno.genomicutils.refassembly;

/**
 * Where the reference assemblies are: {@code $BIOR_CATALOG/ref_assembly}, holding one FASTA per
 * build, {@code <build>.fa} (GRCh37.fa, GRCh38.fa).
 */
public class RefAssemblyFinder {

	/** The reference directory, or "" when BIOR_CATALOG is not set. */
	public String getBaseDirForRefAssemblyCatalogs() {
		String catalogRoot = System.getenv("BIOR_CATALOG");
		return catalogRoot == null ? "" : catalogRoot + "/ref_assembly";
	}
}
