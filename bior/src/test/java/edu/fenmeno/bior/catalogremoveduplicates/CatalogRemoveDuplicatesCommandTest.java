/*
 * Tests a command that removes duplicate catalog rows. It is run through CommandRunner, which
 * takes the command's class name as its first argument. Input comes either from a file in a
 * temporary folder or from stdin through run, and the rows that survive are compared against the
 * fixed rows A to D. Across the cases, the -p, -a and -s options change which rows count as
 * duplicates.
 */
package edu.fenmeno.bior.catalogremoveduplicates;

import static edu.fenmeno.bior.TestCatalogs.row;
import static edu.fenmeno.bior.TestCatalogs.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.fenmeno.bior.cli.cmd.CatalogRemoveDuplicatesCommand;
import edu.fenmeno.cli.CommandRunner;
import htsjdk.tribble.readers.TabixReader;

public class CatalogRemoveDuplicatesCommandTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A and B share chromosome 1, position 100 but differ in ID, and their ALT arrays share only
	 * "G"; C and D each have a position of their own.
	 */
	private static final String A = row("1", 100, 100, "{\"ID\":\"a\",\"ALT\":[\"A\",\"G\"]}");
	private static final String B = row("1", 100, 100, "{\"ID\":\"b\",\"ALT\":[\"G\",\"T\"]}");
	private static final String C = row("1", 200, 200, "{\"ID\":\"c\",\"ALT\":[\"C\"]}");
	private static final String D = row("2", 5, 5, "{\"ID\":\"d\",\"ALT\":[\"C\"]}");
	/**
	 * The catalog body is A, A, B, C, D, D after the header, so plain repeats and a same-position
	 * pair both occur.
	 */
	private static final String CATALOG = "#CHROM\tMIN\tMAX\tJSON\n" + A + A + B + C + D + D;

	/** Runs the command with the input on stdin; returns what it prints. */
	private String run(String input, String... args) {
		// Both streams are saved so the finally block restores them even when the exit-code
		// assertion fails.
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
			// Autoflush makes sure everything the command printed is in the buffer before it is
			// read.
			System.setOut(new PrintStream(printed, true));
			// The command's class name is put in front of the caller's arguments because
			// CommandRunner expects it first.
			String[] all = new String[args.length + 1];
			all[0] = CatalogRemoveDuplicatesCommand.class.getName();
			System.arraycopy(args, 0, all, 1, args.length);
			assertEquals(0, CommandRunner.run(all));
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return new String(printed.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	public void writesAnIndexedCatalogWithOneRowPerDuplicateGroup() throws Exception {
		File input = write(tmp.getRoot(), "in.tsv", CATALOG);
		File out = new File(tmp.getRoot(), "out.tsv.bgz");
		assertEquals(0, CommandRunner.run(CatalogRemoveDuplicatesCommand.class.getName(), "-i", input.getPath(), "-o", out.getPath()));
		// The tabix index is expected next to the output, as out.tsv.bgz.tbi.
		assertTrue(new File(out.getPath() + ".tbi").exists());
		List<String> hits = new ArrayList<>();
		TabixReader.Iterator it = new TabixReader(out.getPath()).query("1:1-1000");
		for (String line; (line = it.next()) != null;)
			hits.add(line + "\n");
		// Each line gets its "\n" back before comparing, since A and C end in one. A query over
		// 1:1-1000 finds A once and C, so B counts as a duplicate of A.
		assertEquals(List.of(A, C), hits);

		// C comes before A here, so the input is out of order. The run must exit with 1, and the
		// index from the first run must no longer exist.
		File unsorted = write(tmp.getRoot(), "unsorted.tsv", C + A);
		assertEquals(1, CommandRunner.run(CatalogRemoveDuplicatesCommand.class.getName(), "-i", unsorted.getPath(), "-o", out.getPath()));
		assertFalse(new File(out.getPath() + ".tbi").exists());
	}

	@Test
	public void keysArraysAndRegionsDecideWhatIsADuplicate() {
		// With no options, A, A, B collapse to A and D, D to D, giving A, C, D.
		assertEquals(A + C + D, run(CATALOG));
		// Keyed on ID, A and B differ ("a" vs "b"), so both stay.
		assertEquals(A + B + C + D, run(CATALOG, "-p", "ID"));
		// With -a, ALT arrays that share an element ("G") count as equal, so B is dropped.
		assertEquals(A + C + D, run(CATALOG, "-p", "ALT", "-a"));
		// Without -a, the whole arrays ["A","G"] and ["G","T"] are compared and differ, so B
		// stays.
		assertEquals(A + B + C + D, run(CATALOG, "-p", "ALT"));
		// With the region 2:1-10, both copies of D (chromosome 2, position 5) stay, while A is
		// still collapsed.
		assertEquals(A + C + D + D, run(CATALOG, "-s", "2:1-10"));
		// A blank line in the input is not echoed.
		assertEquals(A + C + D, run(A + "\n" + C + D));
	}

	@Test
	public void readsGzipInputAndRejectsBadRegions() throws Exception {
		File gz = new File(tmp.getRoot(), "in.bgz");
		edu.fenmeno.bior.TestCatalogs.writeBgzip(tmp.getRoot(), "in.bgz", CATALOG);
		// Stdin is empty, so all rows come from the bgzip file given with -i.
		assertEquals(A + C + D, run("", "-i", gz.getPath()));
		// A non-numeric start in the region ("x") makes the run fail with exit code 1.
		assertEquals(1, CommandRunner.run(CatalogRemoveDuplicatesCommand.class.getName(), "-s", "1:x-2"));
	}
}
