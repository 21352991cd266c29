/* Stand-in for the maker's pipes library (edu.fenmeno.pipes): htsjdk's tabix reader does the work, see README. */
package edu.fenmeno.pipes.JSON.tabix;

import java.io.IOException;

/** Reads a bgzip file through its tabix index: {@code query("chr:beg-end")}. */
public class TabixReader extends htsjdk.tribble.readers.TabixReader {

	public TabixReader(String bgzipPath) throws IOException {
		super(bgzipPath);
	}
}
