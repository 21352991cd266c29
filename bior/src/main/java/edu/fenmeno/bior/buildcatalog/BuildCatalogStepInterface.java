package edu.fenmeno.bior.buildcatalog;

/**
 * One step of a catalog build.
 */
public interface BuildCatalogStepInterface {

	void execute() throws BuildCatalogStepExecuteException;
}
