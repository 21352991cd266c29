package edu.fenmeno.bior.catalogvalidator;

/**
 * @code VerifierExecutionException This exception should be thrown by any
 *       Verifier when an error occurs while executing the verification
 * 
 */
public class VerifierExecutionException extends Exception {

	/**
	 * Constructor
	 * 
	 * @param message
	 *            Message that should be written to an output report
	 */
	public VerifierExecutionException(String message) {
		// The message is kept as the exception message for the report.
		super(message);
	}
}
