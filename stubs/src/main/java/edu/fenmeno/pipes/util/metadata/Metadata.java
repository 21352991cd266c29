/* Stand-in for the maker's pipes library (edu.fenmeno.pipes): a small working replacement, see README. */
package edu.fenmeno.pipes.util.metadata;

/**
 * Names the operation that adds a column to a stream (see HistoryInPipe).
 */
public class Metadata {

	private final String operation;

	public Metadata(String operation) {
		this.operation = operation;
	}

	public Metadata(String catalogPath, String operation) {
		this.operation = operation;
	}

	public String getOperation() {
		return operation;
	}
}
