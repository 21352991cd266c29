/* Stand-in for the maker's messaging library (edu.fenmeno.mq): a small working replacement, see README. */
package edu.fenmeno.mq.sender;

import java.io.PrintStream;

/** Writes each message as a line to System.err ("stderr") or System.out (anything else). */
public class SystemOutSender implements Sender {

	private final PrintStream out;

	public SystemOutSender(String stream) {
		this.out = "stderr".equals(stream) ? System.err : System.out;
	}

	@Override
	public void write(String message) {
		out.println(message);
	}
}
