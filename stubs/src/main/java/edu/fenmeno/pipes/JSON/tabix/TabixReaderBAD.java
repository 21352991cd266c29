/* Stand-in for the maker's pipes library (edu.fenmeno.pipes): the old Java tabix reader in picard 1.86.0, see README. */
package edu.fenmeno.pipes.JSON.tabix;

import java.io.IOException;

/** The old tabix reader, kept to count the rows it misses against htsjdk's. */
public class TabixReaderBAD extends org.broad.tribble.readers.TabixReader {

	public TabixReaderBAD(String bgzipPath) throws IOException {
		super(bgzipPath);
	}
}
