/*
 * Wraps any exception a build step throws, reusing the cause's message.
 */
package edu.fenmeno.bior.buildcatalog;

/**
 * A build step failed.
 */
public class BuildCatalogStepExecuteException extends Exception {

	public BuildCatalogStepExecuteException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
