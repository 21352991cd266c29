/* Stand-in for the maker's pipes library (edu.fenmeno.pipes): a small working replacement, see README. */
package edu.fenmeno.pipes.UNIX;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.NoSuchElementException;
import java.util.zip.GZIPInputStream;

import com.tinkerpop.pipes.AbstractPipe;

/**
 * File paths to their lines. Kind "gzip" reads gzip (and bgzip, which is multi-member gzip); any
 * other kind reads plain text.
 */
public class CatAnythingPipe extends AbstractPipe<String, String> {

	private final boolean gzip;
	private BufferedReader reader;

	public CatAnythingPipe(String kind) {
		this.gzip = "gzip".equals(kind);
	}

	@Override
	protected String processNextStart() throws NoSuchElementException {
		try {
			while (true) {
				if (reader == null) {
					InputStream in = new FileInputStream(starts.next());
					reader = new BufferedReader(new InputStreamReader(gzip ? new GZIPInputStream(in) : in, StandardCharsets.UTF_8));
				}
				String line = reader.readLine();
				if (line != null)
					return line;
				reader.close();
				reader = null;
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
