package edu.fenmeno.bior.catalogvalidator;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * SeqLookup.java Component for looking up one or more specified base pairs in
 * specified chromosome
 * 
 * 
 */
public class SeqLookup {

	/**
	 * Constructor
	 * 
	 * @param chrRefSeqToLoad
	 *            The chromosome for which we want to load the reference
	 *            sequence
	 * @param fastaFilename
	 *            Full path to the fasta filename we'll pull the sequence out of
	 * @param chromSizeFilename
	 *            Flie name specifying the chromomsomes (1 per line) and each
	 *            chromosome's length
	 * @throws Exception
	 *             If anything goes wrong
	 */
	public SeqLookup(String chrRefSeqToLoad, String fastaFilename,
			String chromSizeFilename) throws Exception {
		// The size map must be filled first, because readFasta looks up the expected length there;
		// a chromosome absent from the size file makes the constructor throw.
		readInChromSizeMap(chromSizeFilename);
		if (!readFasta(chrRefSeqToLoad, fastaFilename)) {
			throw new IOException(
					"SeqLooking constructor: unable to read in sequence for chr requestiong: "
							+ chrRefSeqToLoad);
		}
		// Recorded only after the sequence was read with exactly the expected length.
		mChromosomeSequenceLoaded = chrRefSeqToLoad;
	}

	/**
	 * Constructor
	 * 
	 * @param chrRefSeqToLoad
	 *            The chromosome for which we want to load the reference
	 *            sequence
	 * @param fastaFilename
	 *            Full path to the fasta filename we'll pull the sequence out of
	 * @param chromSizeMap
	 *            Map of chromosome sizes where key is chromosome and value is
	 *            size
	 * @throws Exception
	 *             If anything goes wrong
	 */
	public SeqLookup(String chrRefSeqToLoad, String fastaFilename,
			Map<String, Integer> chromSizeMap) throws Exception {

		// The caller's map is used as given, not copied; its keys must have no "chr", since FASTA
		// names are compared after that prefix is stripped.
		this.chromSizeMap = chromSizeMap;
		if (!readFasta(chrRefSeqToLoad, fastaFilename)) {
			throw new IOException(
					"SeqLooking constructor: unable to read in sequence for chr requestiong: "
							+ chrRefSeqToLoad);
		}
		mChromosomeSequenceLoaded = chrRefSeqToLoad;
	}

	/**
	 * 
	 * @return If there is a set chromosome sequence available for lookup,
	 *         returns the chromosome for which this calss has been loaded with
	 *         sequence, otherwise returns null
	 */
	public String getChrSequenceLoaded() {
		return mChromosomeSequenceLoaded;
	}

	/**
	 * 
	 * @param minBP
	 *            Starting base pair to lookup (INCLUSIVE)
	 * @param maxBP
	 *            Ending base pair to lookup (INCLUSIVE)
	 * @return Sequence for the specified base pair range for the chromosome this
	 *         class has been loaded with sequence, otherwise returns null
	 */
	public String lookup(int minBP, int maxBP) throws VerifierExecutionException {

		StringBuilder strForChr = mChromStringMap.get(mChromosomeSequenceLoaded);
		if (strForChr == null) {
			return null;
		}
		// Positions are 1-based and inclusive: minBP 10, maxBP 12 gives indices 9 to 11, three
		// bases; positions outside the sequence make substring throw
		// StringIndexOutOfBoundsException.
		return (strForChr.substring(minBP - 1, maxBP));
	}

	/**
	 * Load map with data read from chromosome size file
	 * 
	 * @param chromSizeFilename
	 *            File with one chromosome and its size (TAB separated) per line
	 * @throws IOException
	 *             If the file cannot be read or a line is badly formatted
	 */
	private void readInChromSizeMap(String chromSizeFilename) throws IOException {

		String line;
		String chr;
		String sizeAsStr;
		Integer size;
		String[] fields;
		BufferedReader reader = new BufferedReader(new FileReader(chromSizeFilename));

		while ((line = reader.readLine()) != null) {

			// Blank or whitespace-only lines are skipped, not rejected.
			if (line.trim().isEmpty()) {
				continue;
			}

			fields = line.split("\t");
			// Exactly two TAB-separated fields; a line with extra columns is rejected.
			if (fields.length != 2) {
				throw new IOException("Bad format for '" + line + "'. Expected 2 fields separated by TAB");
			}
			// Every "chr" in the name is removed, so "chr1" becomes "1", matching the keys built
			// from FASTA headers.
			chr = fields[0].replace(CHR_PREFIX, "");
			sizeAsStr = fields[1];
			size = null;

			try {
				size = new Integer(sizeAsStr);
			} catch (NumberFormatException e) {
				throw new IOException("Bad format for '" + line + "'. Expected second field to be an integer");
			}
			// A repeated chromosome overwrites its earlier size.
			chromSizeMap.put(chr, size);
		}
		reader.close();
	}

	/**
	 * Read in fasta file for given chromosome
	 * 
	 * @param chrRefSeqToLoad
	 *            Chromosome for which we want to pull out the sequenced
	 * @param fastaFilename
	 *            Full path to the fasta file containing the sequenced
	 * @return TRUE if the chromosome's sequence was read in with the expected
	 *         length, otherwise FALSE
	 */
	private boolean readFasta(String chrRefSeqToLoad, String fastaFilename) throws IOException {

		BufferedReader reader = null;
		String line;
		String chrReading = null;
		StringBuilder chrStr = new StringBuilder();
		Integer length;
		StringBuilder strForChr;
		try {
			reader = new BufferedReader(new FileReader(fastaFilename));

			while ((line = reader.readLine()) != null) {
				/*
				 * We have 3 cases we need to handle 1. We encounter a header
				 * line and our chromosome = NOT what we are looking for 2. We
				 * encounter our header line (we need to create storage and
				 * append to it) 3. We do NOT have a header line (we append to
				 * storage if we are reading our chromosome's sequence)
				 */
				if (line.startsWith(FASTA_HEADER_PREFIX)) {
					// We have a header parse out chromosome
					chrReading = parseChromosomeFromFastaHeader(line);
					// Case 1: Encountered header for non-matching chromosome
					if (!chrReading.equals(chrRefSeqToLoad)) {
						// chrReading now differs from the target, so following sequence lines are
						// skipped by the Case 3 check.
						continue;
					}
					System.out.println("Found chromosome FASTA header for our chr " + chrRefSeqToLoad + " header: "
							+ line);

					// Case 2: header for chromosome we care about
					// Prepare storage for reading sequence
					length = chromSizeMap.get(chrReading);
					if (length == null) {
						// The target has no size entry, so the load fails before any sequence is
						// read.
						return false;
					}
					// create the storage for this chromosome's sequence
					chrStr = new StringBuilder(length.intValue());
					// A second header for the same chromosome replaces the stored builder, so only
					// the sequence after the last such header is kept.
					mChromStringMap.put(chrReading, chrStr);
				} else {
					// Case 3 no header
					if (chrReading != null && chrReading.equals(chrRefSeqToLoad)) {
						// reading our chromosome
						chrStr.append(line.trim());
					}
				}
			}
		} catch (IOException io) {
			io.printStackTrace();
			// Only the message is carried over; the original exception is not attached as the
			// cause.
			throw new IOException("Error reading reference sequence file: " + io.getMessage());
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
			}
		}
		// Sanity check - make sure we read in our chromosome and we read it in
		// with the expected length
		strForChr = mChromStringMap.get(chrRefSeqToLoad);

		// Expected chromosome length; if the sequence read in is not that
		// length, then fail
		length = chromSizeMap.get(chrRefSeqToLoad);

		if (strForChr == null) {
			System.err.println("Unable to get stored sequenced for chromosome: " + chrRefSeqToLoad);
			return false;
		}
		if (length == null) {
			System.err.println("Unable to get stored chr size for chromosome: " + chrRefSeqToLoad);
			return false;
		}

		// Length must match exactly; lines are trimmed before appending, so the line width used in
		// the FASTA file does not matter.
		if (strForChr.length() != length.intValue()) {
			System.err.println("WARNING: Chromosome [" + chrRefSeqToLoad + "]: Length given by file: " + length
					+ " does not match length of string " + "read by fasta file: " + strForChr.length());
			return false;
		}
		System.out.println("Loaded reference sequence for chromosome [" + chrRefSeqToLoad
				+ "]. Reference sequence length: " + length);
		return true;
	}

	/**
	 * Quick method to extract the chromosome from header. TODO handle strange
	 * headers where the chromosome is obviously not the first 'token' after the
	 * '>'
	 * 
	 * @param line
	 *            Line of line of text where the first 'token' after the '>' is
	 *            considered to be the chromosome
	 * @return The chromosome with the '>' and 'chr' prefixes removed
	 */
	private String parseChromosomeFromFastaHeader(String line) throws IOException {

		// The first whitespace-separated token is the name: ">chr1 assembled" yields "1".
		String[] fields = line.split("\\s+");
		if (!fields[0].startsWith(FASTA_HEADER_PREFIX)) {
			throw new IOException("Bad format for '" + line + "'. Expected it to start with " + FASTA_HEADER_PREFIX);
		}
		// All ">" and "chr" occurrences in the token are removed, not only leading ones.
		return fields[0].replace(FASTA_HEADER_PREFIX, "").replace(CHR_PREFIX, "");
	}

	/** Maps chromosome string (as recorded in VCF) to chromosome size */
	private Map<String, Integer> chromSizeMap = new HashMap<String, Integer>();
	/** Maps Chromosome string (as recorded in VCF) to its string sequence */
	private Map<String, StringBuilder> mChromStringMap = new HashMap<String, StringBuilder>();
	/** Which chromosome sequence we have loaded */
	private String mChromosomeSequenceLoaded = null;

	private static final String FASTA_HEADER_PREFIX = ">";
	private static final String CHR_PREFIX = "chr";
}
