package edu.fenmeno.bior.buildcatalog;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Catalog Builder
 *
 * Executes a series of build steps to ultimately generate a catalog.
 */
public class BuildCatalog {

    public static final String BUILD_SUBDIR = "build";
    public static final String STEP_SEPARATOR_LINE = "-------------------------------------";

    /**
     * Builds a catalog: {@code BuildCatalog <build_info.txt> [startStep [endStep]]}, steps as named
     * by BuildStepKey (default AUTO: resume after the last step that succeeded). Exits 1 when a
     * step fails.
     */
    public static void main(String[] args) {
        if (args.length == 0 || args.length > 3) {
            System.err.println("USAGE: BuildCatalog <build_info.txt> [startStep [endStep]]   steps: " + java.util.Arrays.toString(BuildStepKey.values()));
            System.exit(1);
        }
        try {
            BuildStepKey start = args.length > 1 ? BuildStepKey.valueOf(args[1]) : BuildStepKey.AUTO;
            BuildStepKey end = args.length > 2 ? BuildStepKey.valueOf(args[2]) : BuildStepKey.values()[BuildStepKey.values().length - 1];
            new BuildCatalog().build(args[0], start, end);
        } catch (Exception e) {
            System.err.println("Catalog build failed: " + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * @param canonicalPath The build_info.txt file's canonical path (the target directory is computed from this FYI)
     */
    public void build(String canonicalPath, BuildStepKey startStep) throws Exception {
        // The last enum constant is the default end step, so the build runs through to the final
        // step.
        BuildStepKey lastStep = BuildStepKey.values()[BuildStepKey.values().length - 1];
        build(canonicalPath, startStep, lastStep);
    }

    /**
     * @param buildInfoPath The build_info.txt file's canonical path (the target directory is computed from this FYI)
     */
    public void build(String buildInfoPath, BuildStepKey startStep, BuildStepKey endStep) throws Exception {
        BuildInfo buildInfo = new BuildInfo(buildInfoPath);
        printBuildInfoVariables(buildInfo);
        File targetDir = new File(buildInfo.getTargetDirectory());

        // AUTO determines the step to resume at
        if (startStep.equals(BuildStepKey.AUTO)) {
            // AUTO is resolved before any success files are deleted, so the deletion starts from a
            // real step.
            startStep = determineAutoResumeStep(targetDir);
        }

        // Delete the ".successful" files of all steps >= startStep
        deleteAllSuccessFilesOnAndAfterStep(startStep, targetDir);

        // If endStep comes before startStep in enum order, this list is empty and no step runs.
        // The success files are still deleted.
        List<BuildStepKey> stepsToExecute = getStepsToExecute(startStep, endStep);
        for (BuildStepKey stepKey : stepsToExecute) {
            String stepDisplayName = stepKey.getDisplayName();
            StepLogger logger = new StepLogger(stepDisplayName, targetDir);
            // A new logger is made for each step. The finally block closes its writers whether the
            // step succeeds or throws.
            try {
                BuildCatalogStepInterface buildStep = createStepForKey(stepKey, buildInfo, logger);
                logger.logAndSummary("Step " + stepDisplayName + " STARTED");
                buildStep.execute();
                // The success file is written only after execute returns, so a failed step has
                // none and AUTO resumes at it.
                markStepSuccessful(stepDisplayName, targetDir);
                logger.logAndSummary("Step " + stepDisplayName + " SUCCEEDED");
                logger.summary(STEP_SEPARATOR_LINE);
            }
            catch (Exception e) {
                logger.log(ExceptionUtils.getStackTrace(e));
                System.err.println("Unexpected error executing step " + stepDisplayName + ".\n" + e.getMessage());
                // Rethrowing stops the loop, so the remaining steps do not run.
                throw e;
            }
            finally {
                logger.closeLogWriters();
            }
           // TODO: tar up the progress dir when done
        }
    }

    /**
     * Collects the steps from startStep up to and including endStep, in enum order.
     */
    private List<BuildStepKey> getStepsToExecute(BuildStepKey startStep, BuildStepKey endStep) {
        boolean isAdd = false;
        List<BuildStepKey> steps = new ArrayList<BuildStepKey>();
        for (BuildStepKey step : BuildStepKey.values()) {
            // The start check runs before the end check, so when startStep equals endStep exactly
            // one step is returned.
            if (step.equals(startStep)) {
                isAdd = true;
            }
            if (isAdd) {
                steps.add(step);
            }
            if (step.equals(endStep)) {
                break;
            }
        }
        return steps;
    }

    private void printBuildInfoVariables(BuildInfo buildInfo) {
        // Add some system info to print
        Map<String, String> keyValPairs = buildInfo.getMap();
        keyValPairs.put("BIOR_LITE_HOME", System.getenv("BIOR_LITE_HOME"));
        keyValPairs.put("JAVA_HOME", System.getenv("JAVA_HOME"));
        keyValPairs.put("PATH", System.getenv("PATH"));
        try {
            // If the hostname lookup fails, only a message is printed and the HOSTNAME key is left
            // out.
            keyValPairs.put("HOSTNAME", InetAddress.getLocalHost().getHostName());
        }
        catch (Exception e) {
            System.err.println("Could not determine the hostname");
        }

        // Pad the keys to the longest key so the values line up in the console printout
        int longestKeyLen = getLongestKeyLength(new ArrayList<String>(keyValPairs.keySet()));

        // Print it out
        System.out.println();
        System.out.println("-------------------------------------------------------------------------------------");
        System.out.println("Variables from build_info.txt (as well as BIOR_LITE_HOME, JAVA_HOME, and PATH)");
        System.out.println("-------------------------------------------------------------------------------------");
        for (String key : keyValPairs.keySet()) {
            // Values start two columns past the longest key. For example, "BIOR_LITE_HOME" is 14
            // characters, so values begin at column 16.
            System.out.println(StringUtils.rightPad(key, longestKeyLen + 2) + keyValPairs.get(key));
        }
        System.out.println("-------------------------------------------------------------------------------------");
        System.out.println();
    }

    /**
     * Returns 0 for an empty key list.
     */
    private int getLongestKeyLength(ArrayList<String> keys) {
        int longestLen = 0;
        for (String key : keys) {
            if (key.length() > longestLen) {
                longestLen = key.length();
            }
        }
        return longestLen;
    }

    private void deleteAllSuccessFilesOnAndAfterStep(BuildStepKey stepToStartFrom, File targetDir) {
        for (BuildStepKey stepKey : BuildStepKey.values()) {
            if (stepKey.isExecuteStep(stepToStartFrom)) {
                // The result of delete is ignored, so a step with no success file is not an error.
                getStepSuccessfulFile(stepKey.getDisplayName(), targetDir).delete();
            }
        }
    }

    private void markStepSuccessful(String stepDisplayName, File targetDir) throws IOException {
        File successFile = getStepSuccessfulFile(stepDisplayName, targetDir);
        // createNewFile throws IOException if build/progress does not exist, which fails the step.
        // An existing file is left as it is and still counts as success.
        successFile.createNewFile();
    }

    private File getStepSuccessfulFile(String stepDisplayName, File targetDir) {
        // The path is <targetDir>/build/progress/<display name>.successful.
        File dir = new File(targetDir, BUILD_SUBDIR + "/progress");
        return new File(dir, stepDisplayName + ".successful");
    }

    private BuildCatalogStepInterface createStepForKey(
            BuildStepKey step,
            BuildInfo buildInfo,
            StepLogger logger) throws
            BuildCatalogStepInputException,
            IOException {

        if (step.equals(BuildStepKey.MAKE_JSON)) {
            return new MakeJsonStep(buildInfo, logger);
        }
        else if (step.equals(BuildStepKey.MAKE_CATALOG)) {
            return new CreateStep(buildInfo, logger);
        }
        else if (step.equals(BuildStepKey.MAKE_PROP_FILES)) {
            return new CreatePropFilesStep(buildInfo, logger);
        }
        else if (step.equals(BuildStepKey.MERGE_PROP_FILES)) {
            return new MergeMetadataStep(buildInfo, logger);
        }
        else if (step.equals(BuildStepKey.MAKE_INDEXES)) {
            return new IndexesStep(buildInfo, logger);
        }
        else if (step.equals(BuildStepKey.VERIFY)) {
            return new VerifyStep(buildInfo, logger);
        }
        else {
            // Any key without a branch above, including AUTO, ends up here and fails the build.
            throw new BuildCatalogStepInputException("Step not valid: " + step.toString());
        }
    }

    /**
     * Determine where to resume from by looking at the ".successful" status files.
     * If all steps have been executed successfully, then this value will be the first step in the list (
     * which could be a problem waiting to happen if someone see's the success and says 'done').
     */
    private BuildStepKey determineAutoResumeStep(File targetDir) throws IOException {
        BuildStepKey[] steps = BuildStepKey.values();
        // The loop starts at index 1, so the first constant's success file is never checked.
        for (int i = 1; i < steps.length; i++) {
            File successFile = getStepSuccessfulFile(steps[i].getDisplayName(), targetDir);
            if (!successFile.exists()) {
                return steps[i];
            }
        }
        // When every checked step has its success file, the build restarts at MAKE_JSON and reruns
        // everything.
        return BuildStepKey.MAKE_JSON;
    }
}
