package edu.fenmeno.bior.autocatalogbuild;

/**
 * Listener for messages placed on the message queue
 *
 */
public class MessageListener {

    /**
     * Holds one refdata source message: unique and common source names, source path, catalog
     * prefix, version and assembly.
     */
    private class Message {
        public String REFDATA_UNIQUE_SRC_NAME;
        public String REFDATA_SRC_PATH;
        public String CatalogPrefix;
        public String REFDATA_COMMON_SRC_NAME;
        public String REFDATA_SRC_VERSION;
        public String REDATA_ASSEMBLY;
    }

    public void onMessage() {
        // TODO: write message to console if we're running
        // TODO: else write a persistent message on disk so that service knows what refdata's were updated
    }
}
