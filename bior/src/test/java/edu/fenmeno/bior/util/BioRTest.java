/*
 * Tests BioR.annotate and the catalog utilities against small catalogs written once per class
 * under BIOR_CATALOG/annotate. The @BeforeClass method writes a reference assembly, a dbSNP
 * catalog with an ID index, and two catalogs, clin and genes. The catalog helper writes each one
 * with its tabix index, datasource.properties and columns.tsv. Inputs are passed column by column
 * (data[col][row]), built by columns and read back one row at a time by row.
 */
package edu.fenmeno.bior.util;

import static edu.fenmeno.bior.TestCatalogs.BIOR_CATALOG;
import static edu.fenmeno.bior.TestCatalogs.variant;
import static edu.fenmeno.bior.TestCatalogs.write;
import static edu.fenmeno.bior.TestCatalogs.writeBgzip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import edu.fenmeno.bior.TestCatalogs;
import edu.fenmeno.bior.buildcatalog.IndexesStep;

public class BioRTest {

	/**
	 * Every catalog, properties and category file these tests write lives in this directory.
	 */
	static final File DIR = new File(BIOR_CATALOG, "annotate");
	static String clin;
	static String genes;

	/**
	 * Writes the bgzip rows, builds their tabix index, and then writes the properties file and the
	 * columns file. The properties file's ShortUniqueName is prefix + "_1". Returns the catalog
	 * path.
	 */
	static String catalog(String prefix, String rows, String build, String columns) throws Exception {
		File bgz = writeBgzip(DIR, prefix + ".tsv.bgz", rows);
		edu.fenmeno.bior.pipeline.createcatalog.TabixCmd.createTabixIndex(bgz.getPath());
		write(DIR, prefix + ".datasource.properties", "ShortUniqueName=" + prefix + "_1\nSource=" + prefix + "\nVersion=1\nBuild=" + build
				+ "\nDescription=The " + prefix + " catalog\n");
		write(DIR, prefix + ".columns.tsv", "#ColumnName\tType\tCount\tDescription\tHumanReadableName\n" + columns);
		return bgz.getPath();
	}

	@BeforeClass
	public static void catalogs() throws Exception {
		TestCatalogs.writeReference();
		File dbsnp = writeBgzip(BIOR_CATALOG, "dbSNP/142/00-All_GRCh37.tsv.bgz",
				variant("1", 3, "G", "A", ",\"CHROM\":\"1\",\"POS\":\"3\",\"ID\":\"rs1\",\"INFO\":{\"RS\":1}")
				+ variant("2", 5, "C", "G\",\"T", ",\"CHROM\":\"2\",\"POS\":\"5\",\"ID\":\"rs3\",\"INFO\":{\"RS\":3}"));
		// Indexes the dbSNP catalog by its ID field, which lets an rs number with no position be
		// looked up.
		IndexesStep.createIndex(dbsnp, "ID", new File(BIOR_CATALOG, "dbSNP/142/index/00-All_GRCh37.ID.idx.h2.db"));
		clin = catalog("clin", variant("1", 3, "G", "A", ",\"sig\":\"benign\",\"AF\":[0.1,0.2]")
				+ variant("1", 10, "T", "C", ",\"sig\":\"pathogenic\",\"AF\":[0.5]"), "GRCh37.p13",
				"_landmark\tString\t1\tChr\tChr\n_minBP\tInteger\t1\tStart\tStart\n_refAllele\tString\t1\tRef\tRef\n"
				+ "sig\tString\t1\tClinical significance\tClinical Significance\nAF\tFloat\t.\tFrequencies\tAF\n");
		genes = catalog("genes", TestCatalogs.row("1", 1, 12, "{\"_landmark\":\"1\",\"_minBP\":1,\"_maxBP\":12,\"gene\":\"GENEA\"}")
				+ TestCatalogs.row("2", 2, 8, "{\"_landmark\":\"2\",\"_minBP\":2,\"_maxBP\":8,\"gene\":\"GENEB\"}"), "GRCh37",
				"_landmark\tString\t1\tChr\tChr\n_minBP\tInteger\t1\tStart\tStart\n_maxBP\tInteger\t1\tEnd\tEnd\ngene\tString\t1\tSymbol\tGene Symbol\n");
	}

	/** data[col][row] from rows of cells. */
	static String[][] columns(String... rows) {
		// The limit -1 keeps trailing empty cells, so "rs3\t\t" yields two empty allele cells. A
		// row with fewer cells than the first throws when copied.
		String[][] cells = new String[rows.length][];
		for (int i = 0; i < rows.length; i++)
			cells[i] = rows[i].split("\t", -1);
		String[][] data = new String[cells[0].length][rows.length];
		for (int r = 0; r < rows.length; r++)
			for (int c = 0; c < cells[0].length; c++)
				data[c][r] = cells[r][c];
		return data;
	}

	/**
	 * Joins one row's cells across all columns with TAB, the inverse of columns for a single row.
	 */
	static String row(String[][] results, int row) {
		StringBuilder line = new StringBuilder();
		for (String[] col : results)
			line.append(line.length() > 0 ? "\t" : "").append(col[row]);
		return line.toString();
	}

	static final Catalog[] CATALOGS = { new Catalog("clin", clinPath(), false), new Catalog("genes", genesPath(), true) };

	static String clinPath() { return new File(DIR, "clin.tsv.bgz").getPath(); }

	static String genesPath() { return new File(DIR, "genes.tsv.bgz").getPath(); }

	@Test
	public void annotatesByPositionAndRsIdWithEachCatalogsFields() {
		String[][] results = BioR.annotate(columns("CHROM\tPOS\tID\tALLELE1\tALLELE2", "1\t3\t.\tG\tA", "1\t10\t.\tT\tC", ".\t.\trs3\t\t", "2\t9\t.\tA\tG"),
				"GRCh37", CATALOGS, new String[][] { { "clin", "Clinical.Significance", "AF" }, { "genes", "gene" } });
		// The header gains "#" and the columns bior.chrom, bior.startPos, Ref and Alt, followed by
		// each asked-for field prefixed with its catalog name. sig is asked for through the dotted
		// form of its human-readable name.
		assertEquals("#CHROM\tPOS\tID\tALLELE1\tALLELE2\tbior.chrom\tbior.startPos\tRef\tAlt\tclin.Clinical.Significance\tclin.AF\tgenes.gene", row(results, 0));
		assertEquals("1\t3\t.\tG\tA\t1\t3\tG\tA\tbenign\t[0.1,0.2]\tGENEA", row(results, 1));
		assertEquals("1\t10\t.\tT\tC\t1\t10\tT\tC\tpathogenic\t[0.5]\tGENEA", row(results, 2));
		// rs3 has no position, so it is found through the dbSNP ID index at 2:5. Its two
		// alternates are joined as "G:T", and its empty alleles are printed as ".".
		assertEquals(".\t.\trs3\t.\t.\t2\t5\tC\tG:T\t.\t.\tGENEB", row(results, 3));
		// Position 9 lies outside GENEB's span of 2 to 8 and has no clin row, so every catalog
		// field is ".".
		assertEquals("2\t9\t.\tA\tG\t2\t9\tA\tG\t.\t.\t.", row(results, 4));
	}

	@Test
	public void referenceBasesAndStrandComeFromTheAssembly() {
		String[][] results = BioR.annotate(columns("CHROM\tPOS\tALLELE1\tALLELE2", "1\t3\t\t", "1\t10\tg\ta"),
				"GRCh37.p13", CATALOGS, new String[][] { { "clin", "sig" } });
		// The empty alleles at 1:3 give three rows (1 to 3), one per alternate. Only alternate A
		// matches the clin row, so only that row is "benign".
		assertEquals("1\t3\t.\t.\t1\t3\tG\tA\tbenign", row(results, 1));
		assertEquals("1\t3\t.\t.\t1\t3\tG\tC\t.", row(results, 2));
		// The result has five rows in all: the header, three rows for 1:3, and one for 1:10.
		assertEquals(5, results[0].length);
		// The reference base at 1:10 is T, which neither g nor a matches. Their complements c and
		// t do, so the alleles are read on the other strand, giving Ref T, Alt C, and the row
		// matches the pathogenic clin row.
		assertEquals("1\t10\tg\ta\t1\t10\tT\tC\tpathogenic", row(results, 4));
	}

	@Test
	public void failuresComeBackAsTheFailureArray() {
		String[][] header = BioR.annotate(columns("CHROM\tID", "1\trs1"), "GRCh37", CATALOGS, new String[][] { { "clin", "sig" } });
		// A failure returns an array whose first column's header is "Exception", with the message
		// under it. Here the input has a chromosome but no position.
		assertEquals("Exception", header[0][0]);
		assertTrue(header[1][0], header[1][0].contains("only the chromosome or only the position"));
		String[][] build = BioR.annotate(columns("CHROM\tPOS", "1\t3"), "GRCh38", CATALOGS, new String[][] { { "clin", "sig" } });
		// GRCh38 does not match the catalogs' GRCh37, and that is reported in the first cell.
		assertEquals("Builds don't match", build[0][0]);
	}

	@Test
	public void catalogUtilitiesDescribeCatalogs() throws Exception {
		CatalogInfo info = BioR.getCatalogInfo(genesPath());
		// The name comes from ShortUniqueName in genes.datasource.properties.
		assertEquals("genes_1", info.getName());
		assertEquals("GRCh37", info.getBuild());
		assertTrue(info.isMustOverlap());
		// The first array holds the catalog's human-readable column names, in the order of the
		// columns file.
		assertArrayEquals(new String[] { "Chr", "Start", "End", "Gene Symbol" }, CatalogUtils.getCatalogKeywords(genesPath(), true)[0]);
		// clin's properties say GRCh37.p13, but the build comes back as GRCh37.
		assertEquals("GRCh37", CatalogUtils.getCatalogBuild(clinPath()));

		// Each list line is a status and then a catalog path, so genes is marked DEPRECATED. The
		// categories file maps a short name to a colon-separated path, and the names file maps it
		// to a display name.
		File list = write(DIR, "catalogs.txt", "ok\t" + clinPath() + "\nDEPRECATED\t" + genesPath() + "\n");
		File categories = write(DIR, "categories.txt", "clin_1\tVariants:Clinical\n");
		File names = write(DIR, "names.txt", "clin_1\tClinical Catalog\n");
		Map<String, List<Category>> tree = CatalogUtils.getTheCategories(list.getPath(), categories.getPath(), names.getPath());
		List<Category> grch37 = tree.get("GRCh37");
		// Categories are grouped by build, and the catalog's own entry is expected last in the
		// list. Its parents follow the colon path Variants:Clinical upward.
		Category clinical = grch37.get(grch37.size() - 1);
		assertEquals("Clinical Catalog", clinical.getName());
		assertEquals("Clinical", clinical.getParent().getName());
		assertEquals("Variants", clinical.getParent().getParent().getName());
		assertEquals(2, clinical.getKeywords().size()); // without a blacklist file the golden keys are left out
		assertEquals("clin_1:sig", clinical.getKeywords().get(0).getUniqueName());

		File both = write(DIR, "both.txt", "ok\t" + clinPath() + "\nok\t" + genesPath() + "\n");
		File paths = write(DIR, "paths.txt", "clin_1\tVariants:Clinical:Genes\ngenes_1\tVariants:Genes\n");
		File twoNames = write(DIR, "twoNames.txt", "clin_1\tClinical Catalog\ngenes_1\tGene Catalog\n");
		List<Category> two = CatalogUtils.getTheCategories(both.getPath(), paths.getPath(), twoNames.getPath()).get("GRCh37");
		// Both catalogs are listed here, with paths of different depths. The last entry is
		// expected to sit two levels below Variants.
		assertEquals("Variants", two.get(two.size() - 1).getParent().getParent().getName());
	}
}
