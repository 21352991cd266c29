/*
 * Counts and logs variants whose _refAllele differs from the reference bases at _minBP. verify
 * does nothing until loadReferenceSequence has built a SeqLookup, which it builds at most once per
 * verifier. The mismatch count accumulates across calls for the caller to read.
 */
package edu.fenmeno.bior.catalog.verification;

import edu.fenmeno.bior.catalogvalidator.SeqLookup;

import com.google.gson.JsonObject;

/**
 * Checks the variants of one chromosome: each _refAllele (of bases A, C, G, T, N) must equal the
 * reference sequence from _minBP on. The chromosome's sequence is loaded on the first check.
 */
public class CatalogVariantVerifier {

	private final HumanReferenceInfo mReferenceInfo;
	private final String mChr;
	private final MessageLogger mLogger;
	private SeqLookup mSeqLookup = null;
	private boolean mTriedToLoad = false;
	private long mNumRefAllelesNotMatching = 0;

	public CatalogVariantVerifier(HumanReferenceInfo referenceInfo, String chr, MessageLogger logger) {
		mReferenceInfo = referenceInfo;
		mChr = chr;
		mLogger = logger;
	}

	public void verify(JsonObject rowJson, CatalogEntryGoldenJson golden) {
		String refAllele = golden.getRefAllele();
		// Alleles such as "-" or symbolic ones fail the base pattern and are skipped, not counted.
		if (refAllele == null || golden.getMinBP() == null || !refAllele.matches("[ACGTNacgtn]+") || !loadReferenceSequence())
			return;
		int minBP = golden.getMinBP().intValue();
		String reference;
		try {
			// The range is inclusive: _minBP 100 with ACG asks for bases 100 to 102.
			reference = mSeqLookup.lookup(minBP, minBP + refAllele.length() - 1);
		} catch (Exception e) {
			reference = null; // position outside the sequence
		}
		// A failed lookup leaves null, which equalsIgnoreCase never matches, so it counts as a
		// mismatch.
		if (!refAllele.equalsIgnoreCase(reference)) {
			mNumRefAllelesNotMatching++;
			mLogger.logInfo(String.format("_refAllele [%s] at %s:%d does not match the reference sequence [%s]", refAllele, mChr, minBP, reference));
		}
	}

	private boolean loadReferenceSequence() {
		if (!mTriedToLoad && mChr != null && mReferenceInfo.getReferenceFasta() != null) {
			// This is set before loading, so a missing chromosome or a failed load is logged once
			// and not retried.
			mTriedToLoad = true;
			// "chr1" becomes "1", the form getReferenceSequenceSizes uses for its keys.
			String chr = mChr.replace("chr", "");
			if (!mReferenceInfo.getReferenceSequenceSizes().containsKey(chr)) {
				mLogger.logInfo("No reference sequence for chromosome " + mChr + ": its _refAllele values are not checked");
				return false;
			}
			try {
				mSeqLookup = new SeqLookup(chr, mReferenceInfo.getReferenceFasta().getPath(), mReferenceInfo.getReferenceSequenceSizes());
			} catch (Exception e) {
				mLogger.logWarning("Could not load the reference sequence of chromosome " + mChr + ": " + e.getMessage());
			}
		}
		return mSeqLookup != null;
	}

	public long getNumberRefAllelesNotMatchReferenceSequence() {
		return mNumRefAllelesNotMatching;
	}
}
