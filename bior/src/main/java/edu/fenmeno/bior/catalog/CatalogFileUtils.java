package edu.fenmeno.bior.catalog;

import edu.fenmeno.bior.catalogvalidator.FileUtils;

import java.io.BufferedReader;
import java.io.File;

public class CatalogFileUtils {

	/**
	 * The directory holding the file, also for a bare file name (the working directory then).
	 */
	public static File getParent(File file) {
		return file.getAbsoluteFile().getParentFile();
	}

	/**
	 * Reader for a catalog (bgzip when the name ends in ".bgz") or a plain text file; null when the
	 * file is missing, empty or cannot be opened.
	 */
	public static BufferedReader getBufferedReader(String path) {
		return FileUtils.getBufferedReader(path);
	}
}
