/*
 * Tests the concat and merge commands by writing small VCF-like files, some of them gzipped, to a
 * temporary folder. Each command is run through CommandRunner, and the output file is read back as
 * gzip or as plain text depending on -n. The helpers share the temporary root: write and writeGz
 * create inputs, readGz decompresses outputs, and path names files that do not exist yet. A final
 * test checks the comparator that orders file names by their number.
 */
package edu.fenmeno.bior.cli.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.fenmeno.bior.util.FilenameComparatorByNumericPart;
import edu.fenmeno.cli.CommandRunner;

public class ConcatMergeCommandTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, String text) throws IOException {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private File writeGz(String name, String text) throws IOException {
		File f = new File(tmp.getRoot(), name);
		try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(f))) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return f;
	}

	private String readGz(File f) throws IOException {
		try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(f))) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}

	private String path(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	@Test
	public void concatJoinsPlainAndGzippedFilesKeepingTheFirstHeader() throws Exception {
		File a = write("a.vcf", "##fileformat=VCFv4.1\n#CHROM\tPOS\n1\t10\n");
		File b = writeGz("b.vcf.gz", "##fileformat=VCFv4.1\n#CHROM\tPOS\n2\t20\n");
		// The second file's "##" and "#CHROM" lines are dropped, and output goes out gzipped
		// because -n is not given.
		assertEquals(0, CommandRunner.run(ConcatCommand.class.getName(), "-o", path("out.gz"), a.getPath(), b.getPath()));
		assertEquals("##fileformat=VCFv4.1\n#CHROM\tPOS\n1\t10\n2\t20\n", readGz(new File(path("out.gz"))));
	}

	@Test
	public void concatSortsByNumberAndWritesPlainWithN() throws Exception {
		File f10 = write("f10.vcf", "#h\nten\n");
		File f2 = write("f2.vcf", "#h\ntwo\n");
		// With -s, f2 comes before f10 by its number rather than by text order. With -n, the
		// output is plain, so it is read without gunzip.
		assertEquals(0, CommandRunner.run(ConcatCommand.class.getName(), "-n", "-s", "-o", path("out.txt"), f10.getPath(), f2.getPath()));
		assertEquals("#h\ntwo\nten\n", new String(Files.readAllBytes(new File(path("out.txt")).toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void badCommandLinesFail() throws Exception {
		// With no input files the command fails; a missing input fails it too, while -h alone
		// succeeds.
		assertEquals(1, CommandRunner.run(ConcatCommand.class.getName(), "-o", path("out.gz")));
		assertEquals(1, CommandRunner.run(ConcatCommand.class.getName(), path("missing.vcf")));
		assertEquals(1, CommandRunner.run(MergeCommand.class.getName(), "-o", path("out.gz"), path("missing.vcf")));
		assertEquals(0, CommandRunner.run(MergeCommand.class.getName(), "-h"));
	}

	@Test
	public void mergeOrdersByChromosomeThenPositionAndDropsDuplicates() throws Exception {
		File a = write("a.vcf", "##fileformat=VCFv4.1\n##INFO=<ID=A>\n#CHROM\tPOS\tID\n2\t5\tx\n1\t100\ty\n1\t300\tz\n");
		File b = writeGz("b.vcf.gz", "##fileformat=VCFv4.1\n##INFO=<ID=B>\n#CHROM\tPOS\tID\n10\t1\tw\n1\t100\ty\n1\t200\tv\n");
		assertEquals(0, CommandRunner.run(MergeCommand.class.getName(), "-o", path("m.gz"), a.getPath(), b.getPath()));
		// The "##" lines of both inputs are kept in order and the duplicate "1\t100\ty" appears
		// once. Chromosomes sort by number, so 10 comes after 2, and rows within a chromosome sort
		// by position.
		assertEquals("##fileformat=VCFv4.1\n##INFO=<ID=A>\n##INFO=<ID=B>\n#CHROM\tPOS\tID\n"
				+ "1\t100\ty\n1\t200\tv\n1\t300\tz\n2\t5\tx\n10\t1\tw\n", readGz(new File(path("m.gz"))));

		// With -k, the duplicate is kept. The output has four header lines (##fileformat, two
		// ##INFO and #CHROM), so the first data rows are at indexes 4 to 6.
		assertEquals(0, CommandRunner.run(MergeCommand.class.getName(), "-n", "-k", "-o", path("m.txt"), a.getPath(), b.getPath()));
		List<String> lines = Files.readAllLines(new File(path("m.txt")).toPath());
		assertEquals(Arrays.asList("1\t100\ty", "1\t100\ty", "1\t200\tv"), lines.subList(4, 7));
	}

	@Test
	public void mergeReadsRangesAfterMultiByteCharactersAndLongLines() throws Exception {
		// The line is "1\t50\t" followed by 1,100,000 "A"s, so it is over a million characters
		// long. It sits after a header with multi-byte characters, which the merge must read past
		// to sort the rows.
		StringBuilder longLine = new StringBuilder("1\t50\t");
		for (int i = 0; i < 1100000; i++)
			longLine.append('A');
		File a = write("a.vcf", "##comment=é ü ñ\n#CHROM\tPOS\n2\t7\tafter\n1\t5\tfirst\n" + longLine + "\n");
		assertEquals(0, CommandRunner.run(MergeCommand.class.getName(), "-n", "-o", path("m.txt"), a.getPath()));
		List<String> lines = Files.readAllLines(new File(path("m.txt")).toPath());
		// The two header lines come first, so data starts at index 2. Position 50 sorts after 5 on
		// chromosome 1, and chromosome 2 comes last.
		assertEquals(Arrays.asList("1\t5\tfirst", longLine.toString(), "2\t7\tafter"), lines.subList(2, 5));
	}

	@Test
	public void fileNamesOrderByTheirNumbers() {
		// chrX has no number and sorts after the numbered names, and 10 sorts after 2 by value.
		List<String> names = new ArrayList<>(Arrays.asList("x.chr10.vcf", "x.chrX.vcf", "x.chr2.vcf", "x.chr1.vcf"));
		names.sort(new FilenameComparatorByNumericPart());
		assertEquals(Arrays.asList("x.chr1.vcf", "x.chr2.vcf", "x.chr10.vcf", "x.chrX.vcf"), names);
		assertTrue(new FilenameComparatorByNumericPart().compare("f2", "f10") < 0);
	}
}
