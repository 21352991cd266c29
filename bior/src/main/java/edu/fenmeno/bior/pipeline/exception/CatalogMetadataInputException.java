package edu.fenmeno.bior.pipeline.exception;

/**
 * A catalog's metadata files cannot be used as input.
 */
public class CatalogMetadataInputException extends Exception {

	public CatalogMetadataInputException(String message) {
		super(message);
	}
}
