/* Stand-in for the maker's genomic utilities (edu.fenmeno.genomicutils): htsjdk reads the FASTA, see README. */
package edu.fenmeno.genomicutils.refassembly;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import htsjdk.samtools.reference.FastaSequenceIndex;
import htsjdk.samtools.reference.FastaSequenceIndexCreator;
import htsjdk.samtools.reference.IndexedFastaSequenceFile;

/**
 * Reference bases of one build, from {@code <baseDir>/<build>.fa} (build cut at the first '.':
 * GRCh37.p13 reads GRCh37.fa), through its {@code .fai} index, or an index built in memory when
 * there is none.
 */
public class RefBasePairLookup {

	private final IndexedFastaSequenceFile fasta;

	public RefBasePairLookup(String baseDir, String build) throws IOException, AssemblyNotSupportedException {
		Path fastaPath = Paths.get(baseDir, build.split("[. ]")[0] + ".fa");
		if (!Files.isReadable(fastaPath))
			throw new AssemblyNotSupportedException("No reference sequence for build " + build + ": " + fastaPath);
		Path fai = Paths.get(fastaPath + ".fai");
		FastaSequenceIndex index = Files.exists(fai) ? new FastaSequenceIndex(fai) : FastaSequenceIndexCreator.buildFromFasta(fastaPath);
		fasta = new IndexedFastaSequenceFile(fastaPath, index);
	}

	/**
	 * The upper-case bases from start to end (1-based, inclusive) on the chromosome, named as in the
	 * FASTA or without its "chr" ("MT" reads "M"); null when the chromosome or range is not there.
	 */
	public String getBasePairAtPosition(String chrom, String start, String end) throws IOException {
		String bare = chrom.replaceFirst("(?i)^chr", "");
		if (bare.equalsIgnoreCase("MT"))
			bare = "M";
		for (String name : new String[] { chrom, bare, bare.toUpperCase(), "chr" + bare.toUpperCase() }) {
			if (!fasta.getIndex().hasIndexEntry(name))
				continue;
			long from = Long.parseLong(start);
			long to = Long.parseLong(end);
			if (from < 1 || to < from || to > fasta.getIndex().getIndexEntry(name).getSize())
				return null;
			return new String(fasta.getSubsequenceAt(name, from, to).getBases()).toUpperCase();
		}
		return null;
	}
}
