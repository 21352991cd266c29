/*
 * Runs CatalogVerifier in STRICT mode on <target>/<prefix>.tsv.bgz and writes its messages to
 * <prefix>_verify.txt in the build directory. After reporting the log's path, it turns a nonzero
 * verifier result into a step failure.
 */
package edu.fenmeno.bior.buildcatalog;

import edu.fenmeno.bior.catalog.CatalogMetadataConstant;
import edu.fenmeno.bior.catalog.verification.CatalogVerifier;
import edu.fenmeno.bior.catalog.verification.MessageLogger;

import java.io.File;
import java.io.IOException;

/**
 * Verifies the new catalog; its log is &lt;target&gt;/build/&lt;prefix&gt;_verify.txt. Errors fail the step.
 */
public class VerifyStep implements BuildCatalogStepInterface {

	private final BuildInfo mBuildInfo;
	private final StepLogger mStepLogger;

	public VerifyStep(BuildInfo buildInfo, StepLogger logger) {
		mBuildInfo = buildInfo;
		mStepLogger = logger;
	}

	@Override
	public void execute() throws BuildCatalogStepExecuteException {
		try {
			File target = mBuildInfo.getTargetDirectoryFile();
			File log = new File(target, BuildCatalog.BUILD_SUBDIR + "/" + mBuildInfo.getCatalogPrefix() + "_verify.txt");
			File catalog = new File(target, mBuildInfo.getCatalogPrefix() + CatalogMetadataConstant.CATALOG_FILE_SUFFIX);
			int result = new CatalogVerifier().verify(catalog.getPath(), CatalogVerifier.VAL_TYPE.STRICT, new MessageLogger(log.getPath()));
			// The log path is reported before the result is checked, so the summary names the log
			// even when the step fails.
			mStepLogger.logAndSummary("Verification log: " + log.getPath());
			// Any nonzero result is treated as errors; only 0 lets the step succeed.
			if (result != 0)
				throw new IOException("Verification found errors in '" + catalog.getPath() + "': see " + log.getPath());
		} catch (Exception e) {
			throw new BuildCatalogStepExecuteException(e);
		}
	}
}
