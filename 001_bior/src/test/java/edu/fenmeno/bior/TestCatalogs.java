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
		try (BlockCompressedOutputStream out = new BlockCompressedOutputStream(f)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return f;
	}

	public static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** A catalog row: chromosome, min, max and the JSON. */
	public static String row(String chr, long min, long max, String json) {
		return chr + "\t" + min + "\t" + max + "\t" + json + "\n";
	}
}
