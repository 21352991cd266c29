package edu.fenmeno.bior.catalogvalidator;

/**
 * @code VerifierInputException This exception should be thrown by any Verifier when
 *       the file to be verified does not adhere to the the file name rules
 *       specified for the given type of file
 * 
 */
public class VerifierInputException extends Exception {

	/**
	 * Constructor
	 * 
	 * @param message
	 *            Message that should be written to an output report
	 */
	public VerifierInputException(String message) {
		// The message is kept as the exception message, written to the output report.
		super(message);
	}
}
