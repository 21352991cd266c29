package edu.fenmeno.bior.buildcatalog;

/**
 * A build step cannot be set up from what it was given.
 */
public class BuildCatalogStepInputException extends Exception {

	public BuildCatalogStepInputException(String message) {
		super(message);
	}
}
