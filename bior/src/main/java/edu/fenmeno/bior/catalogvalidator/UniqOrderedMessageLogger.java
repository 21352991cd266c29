package edu.fenmeno.bior.catalogvalidator;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.lf5.LogLevel;

/**
 * Simple component for logging messages at various log levels. - The first time
 * a message is issued that message is logged with the given log level - Any
 * other times a message is issued, no logging is done - Any messages logged are
 * stored in an ordered list in the order they are issued
 */
public class UniqOrderedMessageLogger {

    /**
     * Logs given message w/ given log level, if th message has NOT previously
     * been logged
     * 
     * @param logMsg
     *            Message to log
     */
    public void logMessage(LogMessage logMsg) {
        logMessage(logMsg.getMessage(), logMsg.getLogLevel());
    }


    /**
     * Logs given message w/ given log level, if th message has NOT previously
     * been logged
     * 
     * @param msg
     *            Message to log
     * @param lvl
     *            Log level to use to log this message
     */
    public void logMessage(String msg, LogLevel lvl) {

        // If we're logging an error, then keep track of this
        if (lvl == LogLevel.ERROR) {
            // Set before the duplicate check, so a repeated text logged as ERROR still sets the
            // flag even if it was first kept at another level.
            mErrorsAreLogged = true;
        }

        // An empty text makes no message to write
        if ((msg == null) || (msg.length() <= 0)) {
            return;
        }

        // If we previously logged this message, then don't log it again, allow
        // previous log status to stand
        if (mUniqMessages.indexOf(msg) >= 0) {
            // Duplicates are matched by exact text only; the level of the first occurrence is
            // kept, and each check scans the whole list.
            return;
        }
        // We haven't seen this before, add to list of previously seen messages
        mUniqMessages.add(msg);

        // Create a message object for this message and log level
        LogMessage newMsgToLog = new LogMessage(msg, lvl);
        // The lock covers only this list; the duplicate check and mUniqMessages are outside it.
        synchronized (mOrderedUniqLogMessages) {
            // Add it to the ordered output message list
            mOrderedUniqLogMessages.add(newMsgToLog);
        }
    }

    /**
     * @return True if errors have been logged, otherwise false
     */
    public boolean areErrorsLogged() {
        return mErrorsAreLogged;
    }

    /**
     * Write unique messages in order messages were logged to given writer
     * 
     * @param wtr
     *            Writer to write to
     * @throws IOException
     *             If error writing to writer
     */
    public void writeOrderedMessages(BufferedWriter wtr) throws IOException {
        // One line per message: level label, TAB, message text. The writer is flushed but not
        // closed; the caller owns it.
        for (LogMessage nextMsg : mOrderedUniqLogMessages) {
            wtr.write(nextMsg.getLogLevel().getLabel() + "\t" + nextMsg.getMessage() + "\n");
        }
        wtr.flush();

    }

    /** Ordered list of unique messages written by this logger */
    List<LogMessage> mOrderedUniqLogMessages = new ArrayList<LogMessage>();

    /**
     * Ordered list of unique messages by text, used to detect messages that
     * were already logged
     */
    List<String> mUniqMessages = new ArrayList<String>();
    /** true if any logged message was an ERROR */
    boolean mErrorsAreLogged = false;



    /**
     * Holds one message text with its level; the outer logger keeps these in issue order.
     */
    protected class LogMessage {

        /**
         * Constructor
         * 
         * @param msg
         *            Message to log
         * @param logLevel
         *            Log level to use for this message. If NULL, the default of
         *            WARNING is used
         */
        public LogMessage(String msg, LogLevel logLevel) {
            setMessage(msg, logLevel);
        }

        /**
         * @return The message to log, if there is one, otherwise NULL
         */
        public String getMessage() {
            return mMessage;
        }

        /**
         * @return The log level to use for this log message
         */
        public LogLevel getLogLevel() {
            return mLogLevel;
        }

        /**
         * Sets the message and log level for this log message
         * 
         * @param msg
         *            Message to log
         * @param logLevel
         *            Log level to use for this message. If NULL, the default of
         *            WARNING is used
         */
        public void setMessage(String msg, LogLevel logLevel) {

            // All we do is check for NULL or 0 length but don't throw exception
            if ((msg == null) || (msg.length() <= 0)) {
                // Null or empty text leaves both message and level null.
                return;
            }

            mMessage = msg;

            // If no log level specified, we use default of warning
            if (logLevel != null) {
                mLogLevel = logLevel;
            } else {
                // A null level becomes WARNING.
                mLogLevel = LogLevel.WARNING;
            }
        }

        /** Message to be logged */
        private String mMessage = null;

        /** Log level we want to using to log this message */
        private LogLevel mLogLevel = null;

    }
}
