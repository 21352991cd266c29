package edu.fenmeno.bior.autocatalogbuild;

/**
 * Service main entry point to build commons catalogs.
 */
public class CatalogBuilderService {

    /**
     * This loop runs until the thread is interrupted: isRunning is never cleared, but an
     * InterruptedException from the sleep is thrown on to the caller.
     */
    public void serviceMain() throws InterruptedException {
        boolean isRunning = true;
        // 60 * 60 * 1000 = 3,600,000 ms, which is the pause between passes.
        int sleepOneHour = 60 * 60 * 1000;
        while (isRunning)
        {
            try {
                setupBuildsForNewMessages();
                buildCatalogsForNewSourceVersions();
                verifyNewlyBuiltCatalogs();
                diffNewlyBuiltCatalogs();
                publishNewlyBuiltCatalogs();
                // The sleep is inside the try. If a stage throws, the sleep is skipped and the
                // next pass starts at once.
                Thread.sleep(sleepOneHour);
            }
            catch (InterruptedException ie) {
                throw ie;
            }
            catch (Exception e) {
                // TODO: log to an error log file in case this is being run in background
                e.printStackTrace();
            }
        }
    }

    /**
     * Initiate builds for NEW refdata source messages not already represented in the build db.
     */
    private void setupBuildsForNewMessages() {

    }

    /**
     * Cycle through all catalogs and trigger creation of new catalogs if new source versions exist.
     */
    private void buildCatalogsForNewSourceVersions() {

    }

    /**
     * Verify all newly built catalogs. Won't verify previously verified catalogs.
     */
    private void verifyNewlyBuiltCatalogs() {

    }

    /**
     * Diff all newly built verified catalogs. Diff will run against the previous catalog version.
     * Won't diff an already diffed catalog. Won't run against a newly built catalog unless it's diffed.
     */
    private void diffNewlyBuiltCatalogs() {

    }

    /**
     * Publish all verified and diffed catalogs that haven't been published before
     */
    private void publishNewlyBuiltCatalogs() {

    }
}
