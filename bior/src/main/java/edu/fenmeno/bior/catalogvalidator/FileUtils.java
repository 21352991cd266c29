package edu.fenmeno.bior.catalogvalidator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

import net.sf.samtools.util.BlockCompressedInputStream;

/**
 * Collection of useful file related utility methods
 */
public class FileUtils {

    /**
     * @param f file to check check for existance
     * @return true if file exists and has some length
     */
    public static boolean fileExists(File f) {

        if (f == null) {
            return false;
        }
        // All four checks must pass, so a zero-length file counts as missing and getBufferedReader
        // returns null for it.
        if (f.exists() && f.isFile() && f.canRead() && (f.length() > 0L)) {
            return true;
        }
        return false;
    }


    /**
     * @param file path of the file to open
     * @return reader for the file, or null if the file is missing, empty or cannot be opened
     */
    public static BufferedReader getBufferedReader(String file) {

        File f = new File(file);
        if (!fileExists(f)) {
            return null;
        }

        BufferedReader r = null;
        try {
            // If it's block-compressed open it with a block compressed input stream
            if (f.getAbsoluteFile().getName().endsWith(".bgz")) {
                // Only the ".bgz" suffix selects BGZF decoding; a block-compressed file under any
                // other name is read as plain text.
                r = new BufferedReader(new InputStreamReader(new BlockCompressedInputStream(new FileInputStream(f))));
            } else {
                r = new BufferedReader(new FileReader(f));
            }
            return r;
        } catch (Exception e) {
            // Any failure while opening is reported the same way as a missing file: null, with no
            // exception.
            return null;
        }
    }


    /**
     * True whenever the canonical path resolves to a non-empty string; getCanonicalPath does not
     * require the target to exist.
     */
    public static boolean validSymLink(File f) {

        try {
            String resolvedFileNm = f.getCanonicalPath();
            if (resolvedFileNm == null || resolvedFileNm.length() == 0) {
                return false;
            }
            return true;
        } catch (IOException io) {
            return false;
        } catch (SecurityException s) {
            return false;
        }

    }
}
