package edu.fenmeno.cli;

/**
 * Thrown when input data does not have the expected form.
 */
public class InvalidDataException extends Exception {

	public InvalidDataException(String message) {
		super(message);
	}
}
