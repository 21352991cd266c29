package edu.fenmeno.bior.catalog.verification;

import edu.fenmeno.bior.catalog.HumanBuildAssembly;
import edu.fenmeno.genomicutils.refassembly.RefAssemblyFinder;

import htsjdk.samtools.reference.FastaSequenceIndex;
import htsjdk.samtools.reference.FastaSequenceIndexCreator;
import htsjdk.samtools.reference.FastaSequenceIndexEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a human catalog is checked against: the expected chromosome order and sizes of its assembly
 * (resource /reference/&lt;assembly&gt;.chrom.sizes; "UNKNOWN" may follow the last chromosome) and the
 * reference sequence, &lt;assembly&gt;.fa in the reference directory that RefAssemblyFinder names
 * ($BIOR_CATALOG/ref_assembly). Without an assembly nothing is known and nothing is checked.
 */
public class HumanReferenceInfo {

	private List<String> mExpectedChrOrder = null;
	private Map<String, Long> mChrSizeMap = null;
	private File mReferenceFasta = null;
	private Map<String, Integer> mReferenceSequenceSizes = null;
	private MessageLogger mLogger = null;

	public HumanReferenceInfo(HumanBuildAssembly assembly, MessageLogger logger) {
		if (assembly == null)
			return;
		try (BufferedReader rdr = new BufferedReader(new InputStreamReader(
				getClass().getResourceAsStream("/reference/" + assembly.name() + ".chrom.sizes"), StandardCharsets.UTF_8))) {
			mExpectedChrOrder = new ArrayList<String>();
			mChrSizeMap = new LinkedHashMap<String, Long>();
			String line;
			while ((line = rdr.readLine()) != null) {
				if (line.startsWith("#"))
					continue;
				String[] fields = line.split("\t");
				mExpectedChrOrder.add(fields[0]);
				mChrSizeMap.put(fields[0], Long.valueOf(fields[1]));
			}
			mExpectedChrOrder.add(CatalogOrderVerifier.UNKNOWN_CHR);
		} catch (IOException e) {
			throw new IllegalStateException("Chromosome sizes of " + assembly + " are missing from the jar", e);
		}

		File fasta = new File(new RefAssemblyFinder().getBaseDirForRefAssemblyCatalogs(), assembly.name() + ".fa");
		if (!fasta.canRead()) {
			logger.logInfo("No reference sequence at '" + fasta.getPath() + "' (set BIOR_CATALOG): _refAllele checks against the reference are skipped");
			return;
		}
		mReferenceFasta = fasta;
		mLogger = logger;
	}

	/** Chromosomes in their expected order, or null when the assembly is not known. */
	public List<String> getExpectedChrOrderList() {
		return mExpectedChrOrder;
	}

	/** Chromosome sizes, or null when the assembly is not known. */
	public Map<String, Long> getChrSizeMap() {
		return mChrSizeMap;
	}

	/** Whether positions can be checked against the chromosome sizes. */
	public boolean canCheck() {
		return mChrSizeMap != null;
	}

	/** The reference FASTA, or null when there is none. */
	public File getReferenceFasta() {
		return mReferenceFasta;
	}

	/**
	 * Sequence lengths in the reference FASTA, by chromosome name without "chr"; read on first use
	 * (from its .fai, else from the FASTA itself), empty when there is no FASTA or it can't be read.
	 */
	public Map<String, Integer> getReferenceSequenceSizes() {
		if (mReferenceSequenceSizes == null) {
			mReferenceSequenceSizes = new HashMap<String, Integer>();
			if (mReferenceFasta == null)
				return mReferenceSequenceSizes;
			try {
				File fai = new File(mReferenceFasta.getPath() + ".fai");
				FastaSequenceIndex index = fai.exists() ? new FastaSequenceIndex(fai) : FastaSequenceIndexCreator.buildFromFasta(mReferenceFasta.toPath());
				for (FastaSequenceIndexEntry entry : index)
					mReferenceSequenceSizes.put(entry.getContig().replace("chr", ""), (int) entry.getSize());
			} catch (IOException | RuntimeException e) {
				mLogger.logWarning("Could not read reference sequence '" + mReferenceFasta.getPath() + "': " + e.getMessage() + ". _refAllele checks are skipped");
			}
		}
		return mReferenceSequenceSizes;
	}
}
