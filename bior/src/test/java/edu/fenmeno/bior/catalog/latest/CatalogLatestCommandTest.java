/*
 * Builds a tree of catalog folders, each holding an empty .tsv.bgz and a datasource properties
 * file. It checks which catalog is picked as the latest for a source and assembly, both through
 * CommandRunner and by calling LatestCatalogFinder directly. run captures what the command prints,
 * so the exit code and the output can be compared as one string.
 */
package edu.fenmeno.bior.catalog.latest;

import static edu.fenmeno.bior.TestCatalogs.write;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import edu.fenmeno.bior.cli.cmd.CatalogLatestCommand;
import edu.fenmeno.cli.CommandRunner;

public class CatalogLatestCommandTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File root;

	/**
	 * Only the properties contents matter here; the catalog file itself stays empty.
	 */
	private void catalog(String dir, String prefix, String source, String version, String build, String date) throws IOException {
		File d = new File(root, dir);
		write(d, prefix + ".tsv.bgz", "");
		write(d, prefix + ".datasource.properties", "ShortUniqueName=" + prefix + "\nDescription=d\nSource=" + source + "\nDataset=v\nVersion="
				+ version + "\nBuild=" + build + "\nFormat=1.1.2\nDataSourceReleaseDate=" + date + "\n");
	}

	/**
	 * Source A has catalogs on GRCh37.p13, GRCh37 and GRCh38, plus a newer one marked by a
	 * DEPRECATED file. B is a second source with the newest date of all.
	 */
	@Before
	public void tree() throws IOException {
		root = tmp.newFolder("root");
		catalog("A/1", "a1", "A", "1", "GRCh37.p13", "2019-01-01");
		catalog("A/2", "a2", "A", "2", "GRCh37", "2020-06-01");
		catalog("A/38", "a38", "A", "3", "GRCh38", "2021-01-01");
		catalog("A/dep", "adep", "A", "9", "GRCh37", "2022-01-01");
		write(new File(root, "A/dep"), "adep.DEPRECATED.txt", "replaced\n");
		catalog("B/1", "b1", "B", "1", "GRCh37", "2023-01-01");
	}

	/**
	 * Redirects System.out to a buffer, puts the command class name first as CommandRunner
	 * expects, and returns "<exit code>:<printed text>". The finally block restores the real
	 * stream even if the run throws.
	 */
	private String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			String[] all = new String[args.length + 1];
			all[0] = CatalogLatestCommand.class.getName();
			System.arraycopy(args, 0, all, 1, args.length);
			return CommandRunner.run(all) + ":" + printed;
		} finally {
			System.setOut(out);
		}
	}

	@Test
	public void printsTheLatestCatalogOfTheSourceAndBuild() throws IOException {
		// adep (2022) and b1 (2023) are newer, yet a2 wins: adep is deprecated and b1 belongs to
		// another source.
		String out = run("-r", root.getPath(), "-s", "A", "-B", "GRCh37");
		// substring(2) drops the "0:" prefix.
		JsonObject json = new Gson().fromJson(out.substring(2), JsonObject.class);
		assertEquals(new File(root, "A/2/a2.tsv.bgz").getCanonicalPath(), json.get("path").getAsString());
		assertEquals("2020-06-01", json.get("dataSourceReleaseDate").getAsString());
		// Lower-case "a" and build GRCh37.p13 still find a2, and two -p paths print their values
		// tab-separated.
		assertEquals("0:a2\t2\n", run("-r", root.getPath(), "-s", "a", "-B", "GRCh37.p13", "-p", "$.shortUniqueName", "-p", "$.version"));
		// An unknown source or a missing root gives exit code 1 and prints nothing on stdout.
		assertEquals("1:", run("-r", root.getPath(), "-s", "C", "-B", "GRCh37"));
		assertEquals("1:", run("-r", new File(root, "none").getPath(), "-s", "A", "-B", "GRCh37"));
	}

	/**
	 * Restricted to A/1, the finder returns a1, and GRCh38.p2 matches a38's GRCh38. a2b ties a2 on
	 * date and wins with version 10 over 2. anodate has the highest version but no date and does
	 * not displace a2b.
	 */
	@Test
	public void choosesByDateThenVersionAmongMatchingCatalogs() throws IOException {
		LatestCatalogFinder finder = new LatestCatalogFinder();
		assertEquals("a1", finder.findLatestCatalog(root, "A", "GRCh37", "A/1").shortUniqueName);
		assertEquals("a38", finder.findLatestCatalog(root, "A", "GRCh38.p2", null).shortUniqueName);
		catalog("A/2b", "a2b", "A", "10", "GRCh37", "2020-06-01");
		assertEquals("a2b", finder.findLatestCatalog(root, "A", "GRCh37", null).shortUniqueName);
		catalog("A/nodate", "anodate", "A", "99", "GRCh37", "");
		assertEquals("a2b", finder.findLatestCatalog(root, "A", "GRCh37", null).shortUniqueName);
	}
}
