package edu.fenmeno.bior.buildcatalog;

/**
 * The steps of a catalog build, in the order they run. AUTO resumes after the last step that
 * succeeded.
 */
public enum BuildStepKey {
	AUTO,
	MAKE_JSON,
	MAKE_CATALOG,
	MAKE_PROP_FILES,
	MERGE_PROP_FILES,
	MAKE_INDEXES,
	VERIFY;

	/** The name of the step's log and success files. */
	public String getDisplayName() {
		return name();
	}

	/** Whether this step runs in a build that starts at startStep. */
	public boolean isExecuteStep(BuildStepKey startStep) {
		return this != AUTO && ordinal() >= startStep.ordinal();
	}
}
