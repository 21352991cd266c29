package edu.fenmeno.bior.catalog.verification;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * Collects a verification's messages, one line each, written as they come:
 * "INFO: msg", "WARNING: msg" or "ERROR <code>: msg"; counts the warnings and errors.
 */
public class MessageLogger {

	private final PrintWriter out;
	private final File logFile;
	private long numErrors = 0;
	private long numWarnings = 0;

	public MessageLogger(String logFilePath) throws IOException {
		this.logFile = new File(logFilePath);
		this.out = new PrintWriter(new FileWriter(logFile), true);
	}

	public MessageLogger(Writer writer) {
		this.logFile = null;
		this.out = new PrintWriter(writer, true);
	}

	public void logInfo(String msg) {
		write("INFO: " + msg);
	}

	public void logWarning(String msg) {
		numWarnings++;
		write("WARNING: " + msg);
	}

	public void logError(String msg, int code) {
		numErrors++;
		write("ERROR " + code + ": " + msg);
	}

	private synchronized void write(String line) {
		out.println(line);
	}

	public boolean hasErrors() { return numErrors > 0; }

	public boolean hasWarnings() { return numWarnings > 0; }

	public long numErrors() { return numErrors; }

	public long numWarnings() { return numWarnings; }

	/** The log file, or null when writing to a caller's Writer. */
	public File getLogFile() { return logFile; }
}
