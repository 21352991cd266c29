/* Stand-in for the maker's genomic utilities (edu.fenmeno.genomicutils): a small working replacement, see README. */
package edu.fenmeno.genomicutils.refassembly;

/** There is no reference sequence for the build asked for. */
public class AssemblyNotSupportedException extends Exception {

	public AssemblyNotSupportedException(String message) {
		super(message);
	}
}
