/*
 * Runs full catalog builds in a temporary folder from a tiny raw JSON file and a shell converter.
 * It then checks the files produced, resuming after the last finished step, carrying hand edits
 * from a previous release, and a failing converter. rawData prepares the raw data and the
 * converter before every test, and buildInfo writes the build_info.txt that points the build at
 * both. Each test then calls BuildCatalog.build on that file with BuildStepKey.AUTO and inspects
 * the target folder.
 */
package edu.fenmeno.bior.buildcatalog;

import static edu.fenmeno.bior.TestCatalogs.read;
import static edu.fenmeno.bior.TestCatalogs.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.fenmeno.pipes.JSON.lookup.LookupPipe;
import edu.fenmeno.pipes.history.History;

public class BuildCatalogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File raw;
	private File converter;

	@Before
	public void rawData() throws Exception {
		// The rows are out of chromosome and position order (2:5, then 1:10, then 1:3). AF mixes
		// 0.5, 1 and 0.25, which the first test expects to end up typed Float.
		raw = tmp.newFolder("raw");
		write(raw, "data.json", "{\"_landmark\":\"2\",\"_minBP\":5,\"_maxBP\":5,\"ID\":\"rs3\",\"AF\":0.5}\n"
				+ "{\"_landmark\":\"1\",\"_minBP\":10,\"_maxBP\":12,\"ID\":\"rs2\",\"AF\":1,\"INFO\":{\"N\":[1,2]}}\n"
				+ "{\"_landmark\":\"1\",\"_minBP\":3,\"_maxBP\":3,\"ID\":\"rs1\",\"AF\":0.25}\n");
		// The converter only prints data.json from the folder given as its first argument;
		// MAKE_JSON_ARGS in buildInfo supplies the raw folder.
		converter = write(tmp.getRoot(), "convert.sh", "#!/bin/sh\ncat \"$1/data.json\"\n");
		// Without the execute bit the build could not start the script.
		converter.setExecutable(true);
	}

	/**
	 * Writes <target>/build/build_info.txt, so each target folder gets its own build. Extra lines
	 * are appended after the fixed keys, and INDEXES=ID requests the ID index that the tests look
	 * up.
	 */
	private File buildInfo(String target, String prefix, String extra) throws Exception {
		return write(new File(tmp.getRoot(), target), "build/build_info.txt", "CATALOG_PREFIX=" + prefix + "\nDATA_SOURCE=Test\n"
				+ "DATA_SOURCE_VERSION=1.0\nDATA_SOURCE_BUILD=GRCh37.p13\nMAKE_JSON_SCRIPT_PATH=" + converter.getPath()
				+ "\nMAKE_JSON_ARGS=" + raw.getPath() + "\nINDEXES=ID\n" + extra);
	}

	@Test
	public void buildsAVerifiedCatalogWithItsMetadataAndIndex() throws Exception {
		// DATA_SOURCE_DESCRIPTION must reach the Description line of the datasource properties
		// with its comma intact.
		File info = buildInfo("cat", "test_v1", "DATA_SOURCE_DESCRIPTION=Test data, small\n");
		new BuildCatalog().build(info.getPath(), BuildStepKey.AUTO);
		File cat = new File(tmp.getRoot(), "cat");
		// Tabix index, both blacklists, the ID index and the VERIFY success marker must all exist
		// after one AUTO build.
		for (String name : new String[] { "test_v1.tsv.bgz.tbi", "test_v1.columns.tsv.blacklist", "test_v1.columns.tsv.blacklist.biorweb",
				"index/test_v1.ID.idx.h2.db", "build/progress/VERIFY.successful" })
			assertTrue(name, new File(cat, name).exists());
		assertTrue(read(new File(cat, "test_v1.datasource.properties")).contains("\nDescription=Test data, small\n"));
		String columns = read(new File(cat, "test_v1.columns.tsv"));
		// AF holds 0.5, 1 and 0.25 and is expected as Float with count 1; INFO.N holds the array
		// [1,2] and is expected as Integer with count '.'.
		assertTrue(columns, columns.contains("AF\tFloat\t1\t\tAF\n") && columns.contains("INFO.N\tInteger\t.\t\tINFO.N\n"));

		// Looks up rs2 through the ID index; only the row 1:10-12 carries it.
		List<History> found = new LookupPipe(new File(cat, "test_v1.tsv.bgz").getPath(), new File(cat, "index/test_v1.ID.idx.h2.db").getPath())
				.processHistory(new History("rs2"), 0);
		assertEquals(1, found.size());
		assertTrue(found.get(0).get(1).contains("\"_minBP\":10"));
	}

	/**
	 * Marker files in build/progress record finished steps. Removing the MAKE_INDEXES and VERIFY
	 * markers makes the second run redo MAKE_INDEXES but not MAKE_JSON. summary.txt keeps both
	 * runs, so MAKE_JSON shows one start and MAKE_INDEXES two.
	 */
	@Test
	public void resumesAfterTheLastSuccessfulStep() throws Exception {
		File info = buildInfo("cat", "test_v1", "");
		new BuildCatalog().build(info.getPath(), BuildStepKey.AUTO);
		File progress = new File(tmp.getRoot(), "cat/build/progress");
		new File(progress, "MAKE_INDEXES.successful").delete();
		new File(progress, "VERIFY.successful").delete();
		new BuildCatalog().build(info.getPath(), BuildStepKey.AUTO);
		String summary = read(new File(progress, "summary.txt"));
		assertEquals(1, StringUtils.countMatches(summary, "Step MAKE_JSON STARTED"));
		assertEquals(2, StringUtils.countMatches(summary, "Step MAKE_INDEXES STARTED"));
		assertTrue(new File(progress, "VERIFY.successful").exists());
	}

	/**
	 * v1 is built and its ID column row and Description are edited by hand. v2 is then built with
	 * PREVIOUS_CATALOG_PATH pointing at v1's catalog, and both edits are expected in v2's files.
	 */
	@Test
	public void mergeKeepsThePreviousReleasesEdits() throws Exception {
		new BuildCatalog().build(buildInfo("v1", "test_v1", "").getPath(), BuildStepKey.AUTO);
		File v1 = new File(tmp.getRoot(), "v1");
		File columns = new File(v1, "test_v1.columns.tsv");
		write(v1, columns.getName(), read(columns).replace("ID\tString\t1\t\tID", "ID\tString\t1\tdbSNP id, edited\tRS ID"));
		File props = new File(v1, "test_v1.datasource.properties");
		// The Description edit below expects the generated file, whose Description line is empty.
		assertTrue(read(props).startsWith("### Datasource properties file for Catalog - test_v1."));
		write(v1, props.getName(), read(props).replace("\nDescription=\n", "\nDescription=Edited, with a comma\n"));

		new BuildCatalog().build(buildInfo("v2", "test_v2", "PREVIOUS_CATALOG_PATH=" + new File(v1, "test_v1.tsv.bgz") + "\n").getPath(), BuildStepKey.AUTO);
		File v2 = new File(tmp.getRoot(), "v2");
		assertTrue(read(new File(v2, "test_v2.columns.tsv")).contains("ID\tString\t1\tdbSNP id, edited\tRS ID\n"));
		String v2Props = read(new File(v2, "test_v2.datasource.properties"));
		assertTrue(v2Props, v2Props.contains("\nDescription=Edited, with a comma\n"));
	}

	@Test
	public void aFailingConverterStopsTheBuild() throws Exception {
		// Overwrites the converter in place, keeping its execute bit, with one that writes to
		// stderr and exits with code 3.
		write(tmp.getRoot(), "convert.sh", "#!/bin/sh\necho 'no raw data here' >&2\nexit 3\n");
		File info = buildInfo("cat", "test_v1", "");
		try {
			new BuildCatalog().build(info.getPath(), BuildStepKey.AUTO);
			fail("the build should fail");
		} catch (Exception expected) {
			// The converter's exit code must show in the exception message.
			assertTrue(expected.getMessage(), expected.getMessage().contains("exit code 3"));
		}
		File progress = new File(tmp.getRoot(), "cat/build/progress");
		// The converter's stderr lands in MAKE_JSON.log. No success marker and no MAKE_CATALOG log
		// means the build stopped at the first step.
		assertTrue(read(new File(progress, "MAKE_JSON.log")).contains("no raw data here"));
		assertFalse(new File(progress, "MAKE_JSON.successful").exists() || new File(progress, "MAKE_CATALOG.log").exists());
	}
}
