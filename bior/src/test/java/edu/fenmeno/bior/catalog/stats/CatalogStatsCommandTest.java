/*
 * Writes a three-row bgzip catalog with nested and array JSON, plus a columns.tsv that describes
 * only AF. It then checks the per-key stats files written by CatalogStatsCommand. It also checks
 * StatsBuilder's value counts, sampling, row range and value cap.
 */
package edu.fenmeno.bior.catalog.stats;

import static edu.fenmeno.bior.TestCatalogs.read;
import static edu.fenmeno.bior.TestCatalogs.row;
import static edu.fenmeno.bior.TestCatalogs.write;
import static edu.fenmeno.bior.TestCatalogs.writeBgzip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.fenmeno.bior.cli.cmd.CatalogStatsCommand;
import edu.fenmeno.cli.CommandRunner;

public class CatalogStatsCommandTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File catalog;

	@Before
	public void makeCatalog() throws Exception {
		// rs1 carries two ALT values and the only INFO.X.Y; AF is 0.5 twice and 0.25 once.
		catalog = writeBgzip(tmp.getRoot(), "cat.tsv.bgz", "#CHROM\tMIN\tMAX\tJSON\n"
				+ row("1", 10, 10, "{\"ID\":\"rs1\",\"AF\":0.5,\"ALT\":[\"A\",\"G\"],\"INFO\":{\"DP\":10,\"X\":{\"Y\":\"a\"}}}")
				+ row("1", 20, 20, "{\"ID\":\"rs2\",\"AF\":0.25,\"ALT\":[\"A\"],\"INFO\":{\"DP\":10}}")
				+ row("2", 5, 5, "{\"ID\":\"rs3\",\"AF\":0.5,\"ALT\":[\"T\"],\"INFO\":{\"DP\":20}}"));
		write(tmp.getRoot(), "cat.columns.tsv", "#ColumnName\tType\tCount\tDescription\tHumanReadableName\n"
				+ "AF\tFloat\t1\tAllele frequency\tAF\n");
	}

	@Test
	public void writesOneStatsFilePerKeyFromItsScript() throws Exception {
		File out = new File(tmp.getRoot(), "out");
		assertEquals(0, CommandRunner.run(CatalogStatsCommand.class.getName(), "-d", catalog.getPath(), "-o", out.getPath()));
		List<String> files = new ArrayList<>(Arrays.asList(out.list()));
		files.sort(null);
		// There is one file per leaf key, named by its dotted path; INFO itself gets none, as it
		// only holds an object.
		assertEquals(Arrays.asList("AF_stats.txt", "ALT_stats.txt", "ID_stats.txt", "INFO.DP_stats.txt", "INFO.X.Y_stats.txt"), files);
		String af = read(new File(out, "AF_stats.txt"));
		// AF takes its description from columns.tsv and lists 0.5 with count 2 ahead of 0.25 with
		// count 1.
		assertTrue(af, af.contains("Description:\tAllele frequency") && af.contains("0.5\t2\n0.25\t1"));
		// ID has no row in columns.tsv and is marked as such.
		assertTrue(read(new File(out, "ID_stats.txt")).contains("(not in columns.tsv)"));
		// A missing catalog gives exit code 1.
		assertEquals(1, CommandRunner.run(CatalogStatsCommand.class.getName(), "-d", new File(tmp.getRoot(), "none.tsv.bgz").getPath()));
	}

	@Test
	public void countsArrayElementsAndNestedKeys() throws Exception {
		// Reading every row, ALT counts 2 + 1 + 1 = 4 values over 3 lines. INFO, an object, has no
		// stats of its own.
		CatalogStats stats = new StatsBuilder().build(catalog, 100, 1, 1, 0);
		assertEquals(4, stats.getColumnStats("ALT").getNumValues());
		assertEquals(3, stats.getColumnStats("ALT").getLinesWithColumn());
		assertEquals(1, stats.getColumnStats("INFO.X.Y").getLinesWithColumn());
		assertEquals(null, stats.getColumnStats("INFO"));
	}

	@Test
	public void samplesChunksAndCapsValues() throws Exception {
		// Taking one row in two reads rs1 and rs3.
		CatalogStats sampled = new StatsBuilder().build(catalog, 100, 2, 1, 0);
		assertEquals(2, sampled.getLinesRead());
		assertEquals(Arrays.asList("rs1", "rs3"), new ArrayList<>(sampled.getColumnStats("ID").getValueCounts().keySet()));

		// The last two arguments pick a start row and a row count. 2 and 1 read only rs2, while 2
		// and 0 read the two rows from rs2 on.
		CatalogStats chunk = new StatsBuilder().build(catalog, 100, 1, 2, 1);
		assertEquals(Arrays.asList("rs2"), new ArrayList<>(chunk.getColumnStats("ID").getValueCounts().keySet()));
		assertEquals(2, new StatsBuilder().build(catalog, 100, 1, 2, 0).getLinesRead());

		// A cap of one distinct value keeps only rs1 and flags ID as capped, yet AF keeps counting
		// its first value, 0.5, up to 2. INFO.X.Y has just one value, so it is not capped.
		CatalogStats capped = new StatsBuilder().build(catalog, 1, 1, 1, 0);
		assertEquals(1, capped.getColumnStats("ID").getValueCounts().size());
		assertTrue(capped.getColumnStats("ID").isValuesCapped());
		assertEquals(2L, (long) capped.getColumnStats("AF").getValueCounts().get("0.5"));
		assertFalse(capped.getColumnStats("INFO.X.Y").isValuesCapped());
	}
}
