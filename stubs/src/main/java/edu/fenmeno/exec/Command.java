/* Stand-in for the maker's exec library (edu.fenmeno.exec): a small working replacement, see README. */
package edu.fenmeno.exec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Runs a program and captures its standard output and error, both read while it runs. A non-zero
 * exit is not an error here: the caller checks what the program made.
 */
public class Command {

	private final String[] argv;
	private final Map<String, String> env;
	private final boolean useEnv;
	private String stdout = "";
	private String stderr = "";

	/**
	 * @param useEnv whether the program gets {@code env} as its whole environment (else it inherits
	 *        this process's)
	 */
	public Command(String[] argv, Map<String, String> env, boolean useEnv) {
		this.argv = argv;
		this.env = env;
		this.useEnv = useEnv;
	}

	public void execute() throws IOException, InterruptedException {
		ProcessBuilder pb = new ProcessBuilder(argv);
		if (useEnv && env != null) {
			pb.environment().clear();
			pb.environment().putAll(env);
		}
		Process p = pb.start();
		p.getOutputStream().close();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		Thread errReader = new Thread(() -> copy(p.getErrorStream(), err));
		errReader.start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(p.getInputStream(), out);
		errReader.join();
		p.waitFor();
		stdout = out.toString(StandardCharsets.UTF_8.name());
		stderr = err.toString(StandardCharsets.UTF_8.name());
	}

	private static void copy(InputStream in, ByteArrayOutputStream out) {
		try {
			in.transferTo(out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String getStdout() { return stdout; }

	public String getStderr() { return stderr; }
}
