/* Stand-in for the maker's pipes library (edu.fenmeno.pipes): a small working replacement, see README. */
package edu.fenmeno.pipes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.NoSuchElementException;

import com.tinkerpop.pipes.AbstractPipe;

/** Input streams (such as System.in) to their lines. */
public class InputStreamPipe extends AbstractPipe<InputStream, String> {

	private BufferedReader reader;

	@Override
	protected String processNextStart() throws NoSuchElementException {
		try {
			while (true) {
				if (reader == null)
					reader = new BufferedReader(new InputStreamReader(starts.next(), StandardCharsets.UTF_8));
				String line = reader.readLine();
				if (line != null)
					return line;
				reader = null;
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
