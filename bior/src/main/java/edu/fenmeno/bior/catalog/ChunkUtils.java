package edu.fenmeno.bior.catalog;

/**
 * A chunk of a catalog's data rows: numbered from 1, starting at startLine, numLines long (0 or
 * Long.MAX_VALUE: to the end).
 */
public class ChunkUtils {

	public static boolean inTargetChunk(long lineNo, long startLine, long numLines) {
		return lineNo >= startLine && !beyondTargetChunk(lineNo, startLine, numLines);
	}

	public static boolean beyondTargetChunk(long lineNo, long startLine, long numLines) {
		return numLines != 0 && lineNo - startLine >= numLines;
	}
}
