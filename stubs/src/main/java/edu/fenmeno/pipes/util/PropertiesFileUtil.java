/* Stand-in for the maker's pipes library (edu.fenmeno.pipes): a small working replacement, see README. */
package edu.fenmeno.pipes.util;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

/** The values of a properties file. */
public class PropertiesFileUtil {

	private final Properties props = new Properties();

	public PropertiesFileUtil(String path) throws IOException {
		try (Reader in = new FileReader(path)) {
			props.load(in);
		}
	}

	public String get(String key) {
		return props.getProperty(key);
	}
}
