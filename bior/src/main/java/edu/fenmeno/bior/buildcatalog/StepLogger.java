/*
 * Opens append-mode writers for a step's log and the shared summary.txt under
 * <target>/build/progress. Summary lines are also echoed to stdout. closeLogWriters closes both
 * writers.
 */
package edu.fenmeno.bior.buildcatalog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * A build step's log, &lt;target&gt;/build/progress/&lt;step&gt;.log, and the build's summary,
 * &lt;target&gt;/build/progress/summary.txt (also printed on stdout). Both are appended to.
 */
public class StepLogger {

	private final PrintWriter mLog;
	private final PrintWriter mSummary;

	public StepLogger(String stepDisplayName, File targetDir) throws IOException {
		File progressDir = new File(targetDir, BuildCatalog.BUILD_SUBDIR + "/progress");
		progressDir.mkdirs();
		// The second true turns on autoflush, so each println reaches the file immediately.
		mLog = new PrintWriter(new FileWriter(new File(progressDir, stepDisplayName + ".log"), true), true);
		mSummary = new PrintWriter(new FileWriter(new File(progressDir, "summary.txt"), true), true);
	}

	public void log(String msg) {
		mLog.println(msg);
	}

	public void summary(String msg) {
		mSummary.println(msg);
		System.out.println(msg);
	}

	public void logAndSummary(String msg) {
		log(msg);
		summary(msg);
	}

	public void closeLogWriters() {
		mLog.close();
		mSummary.close();
	}
}
