/*
 * Builds small bgzip catalogs with all companion files and an ID index, then runs CatalogVerifier
 * on them in STRICT mode with every phase. It checks the returned code and the messages logged,
 * and the last test runs the misses counter of TabixReaderTest. The reference is written once by
 * writeReference, and the _refAllele values of the rows are built to match its bases. verify
 * asserts the result before handing back the log text.
 */
package edu.fenmeno.bior.catalog.verification;

import static edu.fenmeno.bior.TestCatalogs.read;
import static edu.fenmeno.bior.TestCatalogs.variant;
import static edu.fenmeno.bior.TestCatalogs.write;
import static edu.fenmeno.bior.TestCatalogs.writeBgzip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.fenmeno.bior.TestCatalogs;
import edu.fenmeno.bior.buildcatalog.IndexesStep;
import edu.fenmeno.bior.catalog.misses.TabixReaderTest;
import edu.fenmeno.bior.pipeline.createcatalog.TabixCmd;

public class CatalogVerifierTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * On the reference, 1:3 is G, 1:10-12 reads TAC and 2:5 is C, so all three rows match; variant
	 * sets _maxBP to 12 for TAC.
	 */
	static final String ROW1 = variant("1", 3, "G", "A", ",\"ID\":\"rs1\",\"INFO\":{\"DP\":3}");
	static final String ROW2 = variant("1", 10, "TAC", "T", ",\"ID\":\"rs2\",\"INFO\":{\"DP\":4}");
	static final String ROW3 = variant("2", 5, "C", "G", ",\"ID\":\"rs3\",\"INFO\":{\"DP\":5}");
	static final String COLUMNS = "#ColumnName\tType\tCount\tDescription\tHumanReadableName\n"
			+ "_landmark\tString\t1\tChromosome\tChr\n_minBP\tInteger\t1\tStart\tStart\n_maxBP\tInteger\t1\tEnd\tEnd\n"
			+ "_refAllele\tString\t1\tRef\tRef\n_altAlleles\tString\t.\tAlts\tAlt\nID\tString\t1\tdbSNP id\tID\nINFO.DP\tInteger\t1\tDepth\tDepth\n";
	static final String DATASOURCE = "ShortUniqueName=test_1_GRCh37\nDescription=Test, small\nSource=TEST\nDataset=variants\n"
			+ "Version=1\nBuild=GRCh37.p13\nFormat=1.1.2\nDataSourceReleaseDate=2020-01-31\n";

	/**
	 * The reference goes into $BIOR_CATALOG once for the whole class, and every test reads it.
	 */
	@BeforeClass
	public static void reference() throws Exception {
		TestCatalogs.writeReference();
	}

	/** A catalog with all its companion files and an ID index; returns its path. */
	private String catalog(String rows, String columns, String datasource) throws Exception {
		// Each call gets a fresh folder, so one test can hold several catalogs.
		File dir = tmp.newFolder();
		File bgz = writeBgzip(dir, "cat.tsv.bgz", "#Chr\tMin\tMax\tJSON\n" + rows);
		try {
			TabixCmd.createTabixIndex(bgz.getPath());
		} catch (FileNotFoundException unsortedRows) {
			// tabix refuses them: the verifier reports the missing index too
		}
		write(dir, "cat.columns.tsv", columns);
		write(dir, "cat.datasource.properties", datasource);
		write(dir, "cat.columns.tsv.blacklist", "# none\n");
		write(dir, "cat.columns.tsv.blacklist.biorweb", "# none\nINFO.DP\n");
		// The ID index is built from the rows just written, so it matches them unless a test
		// replaces it.
		IndexesStep.createIndex(bgz, "ID", new File(dir, "index/cat.ID.idx.h2.db"));
		return bgz.getPath();
	}

	/**
	 * Logs to verify.txt in the temp root and asserts the result, using the log text as the
	 * failure message. oneInX, start and num pick which rows are checked.
	 */
	private String verify(String catalog, int expected, long oneInX, long start, long num) throws Exception {
		File log = new File(tmp.getRoot(), "verify.txt");
		int result = new CatalogVerifier().verify(catalog, CatalogVerifier.VAL_TYPE.STRICT, new MessageLogger(log.getPath()),
				oneInX, CatalogVerifier.getAllPhases(), start, num);
		String text = read(log);
		assertEquals(text, expected, result);
		return text;
	}

	private String verify(String catalog, int expected) throws Exception {
		// By default every row is checked, from row 1 with no count limit.
		return verify(catalog, expected, 1, 1, Long.MAX_VALUE);
	}

	@Test
	public void goodCatalogPassesAndBadOnesAreReported() throws Exception {
		// A matching catalog gives result 0 and a log without errors or warnings.
		String log = verify(catalog(ROW1 + ROW2 + ROW3, COLUMNS, DATASOURCE), 0);
		assertTrue(log, log.contains("Verify #ERROR: 0, #WARNING: 0"));

		// Each following case changes one thing: rows out of order (ERROR 301), key NEW absent
		// from columns.tsv (405), _refAllele A where the reference has C (504), and no Version
		// property (112).
		assertTrue(verify(catalog(ROW2 + ROW1 + ROW3, COLUMNS, DATASOURCE), 1).contains("ERROR 301:"));
		assertTrue(verify(catalog(ROW1 + ROW2 + ROW3.replace("\"ID\"", "\"NEW\":1,\"ID\""), COLUMNS, DATASOURCE), 1).contains("ERROR 405:"));
		assertTrue(verify(catalog(ROW1 + ROW2 + ROW3.replace("\"_refAllele\":\"C\"", "\"_refAllele\":\"A\""), COLUMNS, DATASOURCE), 1).contains("ERROR 504:"));
		assertTrue(verify(catalog(ROW1 + ROW2 + ROW3, COLUMNS, DATASOURCE.replace("Version=1\n", "")), 1).contains("ERROR 112:"));

		// Golden keys of the wrong JSON kind, and an array mixing a string with a number, are reported
		String odd = verify(catalog(ROW1.replace("\"ID\"", "\"_strand\":{},\"ID\"") + ROW2.replace("[\"T\"]", "[null]")
				+ ROW3.replace("\"_maxBP\":5", "\"_maxBP\":null").replace("\"ID\"", "\"X\":[\"x\",1],\"ID\""), COLUMNS, DATASOURCE), 1);
		assertTrue(odd, odd.contains("'_strand'") && odd.contains("'_altAlleles'") && odd.contains("'_maxBP'") && odd.contains("Verify #ERROR:"));

		// A stale tabix index: chromosome 2's offset now lands after the "1\t" of ROW2
		String stale = catalog(ROW1 + ROW2 + ROW3, COLUMNS, DATASOURCE);
		// ROW1 grows by ROW2.length() - 2 bytes while the old index is kept, so the stored
		// chromosome 2 offset moves 2 bytes into ROW2.
		String padded = ROW1.replace("rs1", "rs1" + "x".repeat(ROW2.length() - 2));
		writeBgzip(new File(stale).getParentFile(), "cat.tsv.bgz", "#Chr\tMin\tMax\tJSON\n" + padded + ROW2 + ROW3);
		assertTrue(verify(stale, 1).contains("ERROR 203: Failed to retrieve first tabix entry for chromosome 2"));
	}

	@Test
	public void keyIndexThatMissesARowIsAnError() throws Exception {
		String catalog = catalog(ROW1 + ROW2 + ROW3, COLUMNS, DATASOURCE);
		// other differs only in naming rs1 as rs9, and its index overwrites the catalog's, so rs1
		// cannot be found through the index.
		File other = writeBgzip(tmp.newFolder(), "other.tsv.bgz", ROW1.replace("rs1", "rs9") + ROW2 + ROW3);
		IndexesStep.createIndex(other, "ID", new File(new File(catalog).getParentFile(), "index/cat.ID.idx.h2.db"));
		assertTrue(verify(catalog, 1).contains("ERROR 206:"));
	}

	@Test
	public void checksAgainstTheAssemblyOnlyWhenThereIsReferenceData() throws Exception {
		// This row lies far past the 10 bases of chromosome 2 in the reference, and ERROR 216 is
		// expected.
		String beyondChr2 = variant("2", 243199374L, "A", "G", ",\"ID\":\"rs4\",\"INFO\":{\"DP\":1}");
		assertTrue(verify(catalog(ROW1 + ROW3 + beyondChr2, COLUMNS, DATASOURCE), 1).contains("ERROR 216:"));
		// Chromosome 2 ahead of 1 is only noted in the log; the result stays 0.
		assertTrue(verify(catalog(ROW3 + ROW1, COLUMNS, DATASOURCE), 0).contains("not in expected chromosome order"));

		// Only GRCh37.fa exists, so on GRCh38 the wrong _refAllele passes and the skip is logged.
		String grch38 = verify(catalog(ROW1 + ROW2 + ROW3.replace("\"_refAllele\":\"C\"", "\"_refAllele\":\"A\""), COLUMNS,
				DATASOURCE.replace("GRCh37.p13", "GRCh38")), 0);
		assertTrue(grch38, grch38.contains("_refAllele checks against the reference are skipped"));
	}

	@Test
	public void columnsTypesAndBlacklistsAreChecked() throws Exception {
		// A string value for the Integer column INFO.DP gives ERROR 406.
		String log = verify(catalog(ROW1 + ROW2 + ROW3.replace("\"DP\":5", "\"DP\":\"five\""), COLUMNS, DATASOURCE), 1);
		assertTrue(log, log.contains("ERROR 406:"));
		// INFO.DP is dropped from columns.tsv while the biorweb blacklist still lists it, and the
		// log must name both.
		String noDp = verify(catalog(ROW1 + ROW2 + ROW3, COLUMNS.replace("INFO.DP\tInteger\t1\tDepth\tDepth\n", ""), DATASOURCE), 1);
		assertTrue(noDp, noDp.contains("INFO.DP") && noDp.contains("blacklist"));
		// The unknown type name Int gives ERROR 103.
		String badType = verify(catalog(ROW1 + ROW2 + ROW3, COLUMNS.replace("INFO.DP\tInteger", "INFO.DP\tInt"), DATASOURCE), 1);
		assertTrue(badType, badType.contains("ERROR 103:") && badType.contains("Verify #ERROR:"));
	}

	@Test
	public void samplingAndChunksPickTheRowsChecked() throws Exception {
		// Row 2 claims GGG where the reference reads TAC.
		String badRow2 = ROW2.replace("\"_refAllele\":\"TAC\"", "\"_refAllele\":\"GGG\"");
		String catalog = catalog(ROW1 + badRow2 + ROW3, COLUMNS, DATASOURCE);
		// All rows find the bad row. One in two checks only rows 1 and 3, and starting at row 3
		// skips it. Starting at row 2 for one row checks only the bad row.
		verify(catalog, 1, 1, 1, Long.MAX_VALUE);
		assertTrue(verify(catalog, 0, 2, 1, Long.MAX_VALUE).contains("Verified 2 of total 3 rows"));
		verify(catalog, 0, 1, 3, 0);
		verify(catalog, 1, 1, 2, 1);
	}

	/** Runs the misses counter; returns the summary it prints on stderr. */
	private static String countMisses(String... args) {
		// The summary goes to stderr, so System.err is swapped for a buffer and restored in
		// finally.
		PrintStream err = System.err;
		ByteArrayOutputStream summary = new ByteArrayOutputStream();
		System.setErr(new PrintStream(summary, true));
		try {
			TabixReaderTest.main(args);
		} finally {
			System.setErr(err);
		}
		return summary.toString();
	}

	@Test
	public void missesCounterWritesItsReport() throws Exception {
		String catalog = catalog(ROW1 + ROW2 + ROW3, COLUMNS, DATASOURCE);
		File out = new File(tmp.getRoot(), "misses.txt");
		String summary = countMisses("--catalog", catalog, "-o", out.getPath());
		// No misses, and the catalog file holds four lines, header included. The report is empty,
		// and with -o given no cat.tsv.bgz_misses.txt appears beside the catalog.
		assertTrue(summary, summary.contains("# MISSES:  0") && summary.contains("# lines processed:        4"));
		assertEquals("", read(out));
		assertFalse(Arrays.asList(new File(catalog).getParentFile().list()).contains("cat.tsv.bgz_misses.txt"));

		// This VCF has one record on chromosome 7, which the catalog lacks, and one matching ROW3;
		// the two records after the header are processed.
		File vcf = write(tmp.getRoot(), "in.vcf", "#CHROM\tPOS\tID\tREF\tALT\n7\t5\t.\tC\tG\n2\t5\trs3\tC\tG\n");
		summary = countMisses("--catalog", catalog, "--vcf", vcf.getPath(), "-o", new File(tmp.getRoot(), "diff.txt").getPath());
		assertTrue(summary, summary.contains("# lines processed:        2"));
	}
}
