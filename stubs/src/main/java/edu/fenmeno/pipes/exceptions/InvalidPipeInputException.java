/* Stand-in for the maker's pipes library (edu.fenmeno.pipes): a small working replacement, see README. */
package edu.fenmeno.pipes.exceptions;

import com.tinkerpop.pipes.Pipe;

/** A pipe got input it cannot handle. */
public class InvalidPipeInputException extends RuntimeException {

	public InvalidPipeInputException(String message, Pipe<?, ?> pipe) {
		super(message + (pipe != null ? " (in " + pipe.getClass().getSimpleName() + ")" : ""));
	}
}
