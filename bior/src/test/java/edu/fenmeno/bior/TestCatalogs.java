package edu.fenmeno.bior;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import htsjdk.samtools.util.BlockCompressedOutputStream;

/** Writes small catalogs and their companion files for the tests. */
public class TestCatalogs {

	public static File write(File dir, String name, String text) throws IOException {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	public static File writeBgzip(File dir, String name, String text) throws IOException {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		try (BlockCompressedOutputStream out = new BlockCompressedOutputStream(f)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return f;
	}

	public static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** $BIOR_CATALOG, as the build sets it for the tests. */
	public static final File BIOR_CATALOG = new File(System.getenv("BIOR_CATALOG"));

	/** Writes $BIOR_CATALOG/ref_assembly/GRCh37.fa: chromosome 1 of 20 bases, 2 of 10. */
	public static void writeReference() throws IOException {
		write(BIOR_CATALOG, "ref_assembly/GRCh37.fa", ">1\nAAGAAAAAATACAAAAAAAA\n>2\nAAAACAAAAA\n");
	}

	/**
	 * A variant row on chromosome 1 or 2 of the reference: golden keys, then the extra JSON.
	 */
	public static String variant(String chr, long pos, String ref, String alt, String extra) {
		String json = String.format("{\"_landmark\":\"%s\",\"_minBP\":%d,\"_maxBP\":%d,\"_refAllele\":\"%s\",\"_altAlleles\":[\"%s\"]%s}",
				chr, pos, pos + ref.length() - 1, ref, alt, extra);
		return row(chr, pos, pos + ref.length() - 1, json);
	}

	/** A catalog row: chromosome, min, max and the JSON. */
	public static String row(String chr, long min, long max, String json) {
		return chr + "\t" + min + "\t" + max + "\t" + json + "\n";
	}
}
