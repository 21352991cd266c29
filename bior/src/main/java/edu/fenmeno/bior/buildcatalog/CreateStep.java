/*
 * Builds the catalog from the converter's JSON rows, handing TjsonToCatalog the expected
 * chromosome order of the human assembly named by the build_info.txt Build value. When
 * TjsonToCatalog reports the catalog as positional, it is also tabix-indexed. Any exception
 * becomes a BuildCatalogStepExecuteException.
 */
package edu.fenmeno.bior.buildcatalog;

import edu.fenmeno.bior.catalog.CatalogMetadataConstant;
import edu.fenmeno.bior.catalog.HumanBuildAssembly;
import edu.fenmeno.bior.catalog.verification.HumanReferenceInfo;
import edu.fenmeno.bior.catalog.verification.MessageLogger;
import edu.fenmeno.bior.pipeline.createcatalog.TabixCmd;
import edu.fenmeno.bior.pipeline.createcatalog.TjsonToCatalog;

import java.io.File;
import java.io.StringWriter;
import java.util.Collections;
import java.util.List;

/**
 * Makes the catalog &lt;target&gt;/&lt;prefix&gt;.tsv.bgz from the JSON rows (human builds in their
 * chromosome order) and, when it is positional, its tabix index.
 */
public class CreateStep implements BuildCatalogStepInterface {

	private final BuildInfo mBuildInfo;
	private final StepLogger mStepLogger;

	public CreateStep(BuildInfo buildInfo, StepLogger logger) {
		mBuildInfo = buildInfo;
		mStepLogger = logger;
	}

	@Override
	public void execute() throws BuildCatalogStepExecuteException {
		try {
			File catalog = new File(mBuildInfo.getTargetDirectoryFile(), mBuildInfo.getCatalogPrefix() + CatalogMetadataConstant.CATALOG_FILE_SUFFIX);
			HumanBuildAssembly assembly = HumanBuildAssembly.assemblyFromString(mBuildInfo.getDataSourceBuild());
			// The MessageLogger writes into a StringWriter that is dropped, so
			// HumanReferenceInfo's messages are not kept anywhere.
			List<String> chrOrder = new HumanReferenceInfo(assembly, new MessageLogger(new StringWriter())).getExpectedChrOrderList();
			// A null chromosome order is passed on as an empty list, so createCatalog always gets
			// a list.
			boolean isPositional = TjsonToCatalog.createCatalog(MakeJsonStep.getJsonFile(mBuildInfo), catalog,
					chrOrder == null ? Collections.<String>emptyList() : chrOrder);
			mStepLogger.logAndSummary("Made catalog '" + catalog.getPath() + "'");
			// Only a catalog that createCatalog reports as positional gets a tabix index; a
			// non-positional catalog has none.
			if (isPositional)
				mStepLogger.logAndSummary("Made tabix index '" + TabixCmd.createTabixIndex(catalog.getPath()).getPath() + "'");
		} catch (Exception e) {
			throw new BuildCatalogStepExecuteException(e);
		}
	}
}
