package edu.fenmeno.bior.pipeline.createcatalog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Turns rows of JSON (the catalog build's JSON step output) into catalog rows.
 */
public class TjsonToCatalog {

	/** Whether the file starts with the gzip magic bytes 1f 8b (bgzip too). */
	public static boolean isFileGzip(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			return in.read() == 0x1f && in.read() == 0x8b;
		}
	}
}
