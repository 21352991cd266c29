/* Stand-in for the maker's pipes library (edu.fenmeno.pipes): a small working replacement, see README. */
package edu.fenmeno.pipes.iterators;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

/**
 * Opens a file to read, plain or compressed (gzip or bgzip, told by its first bytes), and a file to
 * write, plain.
 */
public class Compressor {

	private final File in;
	private final File out;
	private final boolean append;

	public Compressor(File in, File out) {
		this(in, out, false);
	}

	/** @param append whether writing adds to the end of the out file */
	public Compressor(File in, File out, boolean append) {
		this.in = in;
		this.out = out;
		this.append = append;
	}

	public BufferedReader getReader() throws IOException {
		return readFile(in);
	}

	public BufferedWriter getWriter() throws IOException {
		return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(out, append), StandardCharsets.UTF_8));
	}

	/** A reader of the file, plain or compressed; a missing file throws FileNotFoundException. */
	public static BufferedReader readFile(File file) throws IOException {
		InputStream stream = new BufferedInputStream(new FileInputStream(file));
		stream.mark(2);
		boolean isGzip = stream.read() == 0x1f && stream.read() == 0x8b;
		stream.reset();
		return new BufferedReader(new InputStreamReader(isGzip ? new GZIPInputStream(stream) : stream, StandardCharsets.UTF_8));
	}
}
