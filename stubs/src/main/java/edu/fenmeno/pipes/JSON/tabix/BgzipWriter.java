/* Stand-in for the maker's pipes library (edu.fenmeno.pipes): a small working replacement, see README. */
package edu.fenmeno.pipes.JSON.tabix;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.NoSuchElementException;

import com.tinkerpop.pipes.AbstractPipe;

import edu.fenmeno.pipes.history.History;
import htsjdk.samtools.util.BlockCompressedOutputStream;

/**
 * Writes each row, joined by TAB, to a bgzip file and passes it on, after the header lines the
 * rows were read with. The file is finished (closed, with its end block) when the input runs out.
 */
public class BgzipWriter extends AbstractPipe<History, History> {

	private final String outPath;
	private BlockCompressedOutputStream out;
	private boolean done;

	public BgzipWriter(String outPath) {
		this.outPath = outPath;
	}

	@Override
	protected History processNextStart() throws NoSuchElementException {
		try {
			if (out == null)
				out = new BlockCompressedOutputStream(new File(outPath));
			History row;
			try {
				row = starts.next();
			} catch (NoSuchElementException end) {
				if (!done) {
					done = true;
					out.close();
				}
				throw end;
			}
			if (row.getMetaData() != null && out.getFilePointer() == 0) {
				for (String line : row.getMetaData().getOriginalHeader())
					write(line);
			}
			write(row.getMergedData("\t"));
			return row;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void write(String line) throws IOException {
		out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
	}
}
