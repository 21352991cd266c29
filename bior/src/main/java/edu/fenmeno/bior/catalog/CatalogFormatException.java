package edu.fenmeno.bior.catalog;

/**
 * A catalog or one of its metadata files does not have the expected form.
 */
public class CatalogFormatException extends Exception {

	public CatalogFormatException(String message) {
		super(message);
	}

	public CatalogFormatException(String message, Throwable cause) {
		super(message, cause);
	}
}
