package edu.fenmeno.bior.buildcatalog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Runs the data source's converter (MAKE_JSON_SCRIPT_PATH with MAKE_JSON_ARGS, from the directory
 * of build_info.txt) and keeps what it prints, one JSON object per line (after any TAB columns),
 * in &lt;target&gt;/build/&lt;prefix&gt;.tjson. Its error output goes to the step log.
 */
public class MakeJsonStep implements BuildCatalogStepInterface {

	private final BuildInfo mBuildInfo;
	private final StepLogger mStepLogger;

	public MakeJsonStep(BuildInfo buildInfo, StepLogger logger) throws BuildCatalogStepInputException {
		mBuildInfo = buildInfo;
		mStepLogger = logger;
		for (BuildInfoKey key : new BuildInfoKey[] { BuildInfoKey.MAKE_JSON_SCRIPT_PATH, BuildInfoKey.MAKE_JSON_ARGS }) {
			if (buildInfo.get(key).isEmpty())
				throw new BuildCatalogStepInputException(key + " is not set in build_info.txt");
		}
	}

	/** The converter's output: the input of the catalog step. */
	public static File getJsonFile(BuildInfo buildInfo) {
		return new File(buildInfo.getTargetDirectoryFile(), BuildCatalog.BUILD_SUBDIR + "/" + buildInfo.getCatalogPrefix() + ".tjson");
	}

	@Override
	public void execute() throws BuildCatalogStepExecuteException {
		try {
			File script = new File(mBuildInfo.get(BuildInfoKey.MAKE_JSON_SCRIPT_PATH));
			if (!script.isAbsolute())
				script = new File(mBuildInfo.getBuildInfoDir(), script.getPath());
			List<String> cmd = new ArrayList<String>(Arrays.asList(script.getPath()));
			cmd.addAll(Arrays.asList(mBuildInfo.get(BuildInfoKey.MAKE_JSON_ARGS).split("\\s+")));
			File jsonFile = getJsonFile(mBuildInfo);
			File errFile = new File(jsonFile.getPath() + ".stderr");
			jsonFile.getParentFile().mkdirs();
			mStepLogger.log("Running: " + String.join(" ", cmd));
			int exitCode = new ProcessBuilder(cmd).directory(mBuildInfo.getBuildInfoDir())
					.redirectOutput(jsonFile).redirectError(errFile).start().waitFor();
			mStepLogger.log(FileUtils.readFileToString(errFile));
			if (exitCode != 0)
				throw new IOException("The converter " + script + " failed with exit code " + exitCode + ": " + FileUtils.readFileToString(errFile).trim());
			long rows = countJsonRows(jsonFile);
			if (rows == 0)
				throw new IOException("The converter " + script + " produced no JSON rows in " + jsonFile);
			mStepLogger.logAndSummary(String.format("Made %d JSON rows in '%s'", rows, jsonFile.getPath()));
		} catch (Exception e) {
			throw new BuildCatalogStepExecuteException(e);
		}
	}

	/** Counts the data lines that end in a JSON object; a line that does not fails the step. */
	private long countJsonRows(File jsonFile) throws IOException {
		long rows = 0;
		try (BufferedReader in = new BufferedReader(new FileReader(jsonFile))) {
			for (String line; (line = in.readLine()) != null;) {
				if (line.startsWith("#") || line.trim().isEmpty())
					continue;
				String json = line.substring(line.lastIndexOf('\t') + 1).trim();
				if (!json.startsWith("{") || !json.endsWith("}"))
					throw new IOException("Line " + (rows + 1) + " of the converter's output does not end in a JSON object: " + line);
				rows++;
			}
		}
		return rows;
	}
}
