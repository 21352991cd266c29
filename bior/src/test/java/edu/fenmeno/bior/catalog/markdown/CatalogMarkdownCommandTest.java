/*
 * Renders the Markdown page of a one-column catalog through CommandRunner, changing the
 * deprecation file, the comparison statistics and build_info.txt between runs. The comparison
 * tables are also checked directly with ComparisonStatsImpl. The catalog folder is rebuilt before
 * each test, and markdown runs the command into that same folder and returns cat.md.
 */
package edu.fenmeno.bior.catalog.markdown;

import static edu.fenmeno.bior.TestCatalogs.read;
import static edu.fenmeno.bior.TestCatalogs.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.fenmeno.bior.catalog.markdown.transformer.comparison.ComparisonStatsImpl;
import edu.fenmeno.bior.cli.cmd.CatalogMarkdownCommand;
import edu.fenmeno.cli.CommandRunner;

public class CatalogMarkdownCommandTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File dir;

	/**
	 * Compares an old catalog of 1000 rows with a new one of 1020. ID changes in part, OLD loses
	 * all 1000 values, and NEW_COL gains all 1020.
	 */
	static final String COMPARISON = "{\"summaryStats\":{\"catalogOldEntries\":1000,\"catalogNewEntries\":1020,\"catalogEntriesRemoved\":10,"
			+ "\"catalogEntriesAdded\":30,\"catalogEntriesChanged\":140,\"catalogColumnRemoved\":10,\"catalogColumnAdded\":30,"
			+ "\"catalogColumnValueChanged\":60,\"catalogColumnDataTypeChange\":0,\"catalogColumnValueUnchanged\":1900},"
			+ "\"columnStats\":[{\"name\":\"ID\",\"removed\":10,\"added\":30,\"valueChanged\":60,\"datatypeChanged\":0,\"valueUnchanged\":900},"
			+ "{\"name\":\"OLD\",\"removed\":1000,\"added\":0,\"valueChanged\":0,\"datatypeChanged\":0,\"valueUnchanged\":0},"
			+ "{\"name\":\"NEW_COL\",\"removed\":0,\"added\":1020,\"valueChanged\":0,\"datatypeChanged\":0,\"valueUnchanged\":0}]}";

	@Before
	public void catalog() throws Exception {
		dir = tmp.newFolder("cat");
		write(dir, "cat.tsv.bgz", "");
		// The underscores in the short name and the pipe in the description exercise Markdown
		// escaping.
		write(dir, "cat.datasource.properties", "ShortUniqueName=my_cat_1\nDescription=A | B\nSource=S\nDataset=v\nVersion=1\n"
				+ "Build=GRCh37\nFormat=1.1.2\nDataSourceReleaseDate=2020-01-01\n");
		write(dir, "cat.columns.tsv", "#ColumnName\tType\tCount\tDescription\tHumanReadableName\nID\tString\t1\tThe id\tID\n");
		// The first word of MAKE_JSON_ARGS is the folder the page reports as the raw data source.
		write(dir, "build/build_info.txt", "MAKE_JSON_ARGS=" + dir.getPath() + " -x\n");
	}

	/**
	 * Puts -d and -o ahead of the extra arguments, requires exit code 0, and returns cat.md from
	 * the catalog folder.
	 */
	private String markdown(String... extra) throws Exception {
		String[] args = new String[] { CatalogMarkdownCommand.class.getName(), "-d", new File(dir, "cat.tsv.bgz").getPath(), "-o", dir.getPath() };
		String[] all = new String[args.length + extra.length];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(extra, 0, all, args.length, extra.length);
		assertEquals(0, CommandRunner.run(all));
		return read(new File(dir, "cat.md"));
	}

	@Test
	public void writesThePageWithEverySectionFilled() throws Exception {
		String md = markdown();
		// Underscores and the pipe come out backslash-escaped, so they do not break Markdown
		// emphasis or table cells.
		assertTrue(md, md.startsWith("# my\\_cat\\_1\n"));
		assertTrue(md.contains("Description | A \\| B\n") && md.contains("Human Build/Assembly | GRCh37\n"));
		assertTrue(md.contains("ID | String | 1 | The id | ID\n"));
		// The raw data path is printed canonical, with its underscores escaped too.
		assertTrue(md.contains("Raw data it was built from | " + dir.getCanonicalPath().replace("_", "\\_")));
		// With no deprecation file and no comparison file, neither the optional sections nor any
		// placeholder name may remain. The comparison tables then read "Information is not
		// available".
		assertFalse(md.contains("DEPRECATED") || md.contains("COMPARISON_STATISTICS") || md.contains("CATALOG_PATH"));
		assertTrue(md.contains("Information is not available"));

		write(dir, "cat.DEPRECATED.txt", "Use cat2.\n");
		File comparison = write(dir, "cmp.json", COMPARISON);
		md = markdown("-c", comparison.getPath());
		// With cat.DEPRECATED.txt present, the page warns and quotes the file's text; the net row
		// difference is 1020 - 1000 = +20.
		assertTrue(md, md.contains("This catalog is deprecated") && md.contains("> Use cat2."));
		assertTrue(md, md.contains("Net Difference | Difference between Previous Rows and Current Rows | +20"));
		assertFalse(md.contains("Information is not available"));

		write(dir, "build/build_info.txt", "MAKE_JSON_SCRIPT_PATH=make.sh\n");
		// Without MAKE_JSON_ARGS, the raw data cell is left empty.
		assertTrue(markdown().contains("Raw data it was built from | \n"));

		new File(dir, "cat.datasource.properties").delete();
		// Without the datasource properties, the command fails with exit code 1.
		assertEquals(1, CommandRunner.run(CatalogMarkdownCommand.class.getName(), "-d", new File(dir, "cat.tsv.bgz").getPath()));
	}

	@Test
	public void comparisonTablesRankAndRelateTheCounts() throws Exception {
		// Feeds the three table placeholders straight to the transformer.
		String md = new ComparisonStatsImpl(write(dir, "cmp.json", COMPARISON)).transform(
				"COMPARISON_STATISTICS_COL_CHANGES_TABLE\nCOMPARISON_STATISTICS_CONTENT_CHANGES_TABLE\nCOMPARISON_STATISTICS_TOP5_COL_UPDATE_TABLE");
		// Only OLD has all 1000 old values removed, and the page shows one removed column as -1.
		assertTrue(md, md.contains("Removed Columns | # of columns removed from the previous catalog | -1"));
		// Each ID count is set against the 1000 old rows: 10 is 1.000%, 30 is 3.000%, 60 is 6.000%
		// and 900 is 90.000%.
		assertTrue(md, md.contains("ID | 10 (1.000%) | 30 (3.000%) | 60 (6.000%) | 0 (0.000%) | 900 (90.000%)"));
		// The top-five table ranks OLD and NEW_COL, then ID with its 60 updated values, and pads
		// the remaining places with empty rows.
		assertTrue(md, md.contains("1 | OLD | Column Removed | 990 | 990.0%\n2 | NEW\\_COL | Column Added | 990 | 990.0%\n3 | ID | Column Value Updated | 60 | 60.0%\n4 | | | | \n"));
		// With no comparison file, a table placeholder becomes the fallback text.
		assertEquals("Information is not available", new ComparisonStatsImpl(null).transform("COMPARISON_STATISTICS_VOLUME_TABLE"));
	}
}
