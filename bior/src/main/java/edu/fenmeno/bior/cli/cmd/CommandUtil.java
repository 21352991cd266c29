package edu.fenmeno.bior.cli.cmd;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;

import org.apache.commons.cli.CommandLine;

/**
 * This class provide utilities to facilitate common reading of command line
 * options and arguments.
 */
public class CommandUtil {

    /**
     * Callers pass a set of these to handleFile, and each member present adds one check. Leaving
     * EXISTS out still rejects a missing path, because the isFile check below fails for it.
     */
    enum FileAttributes {
        EXISTS,
        READABLE,
        WRITEABLE,
        EXECUTEABLE      
    }

    /**
     * Mirrors FileAttributes so that handleDirectory takes its own type. The two enums are not
     * interchangeable.
     */
    enum DirectoryAttributes {
        EXISTS,
        READABLE,
        WRITEABLE,
        EXECUTEABLE      
    }

    /**
     * This is a simple method to get and verify a file that's passed in from
     * the command line. If the file is required to exist and isn't there, a
     * FileNotFoundException is thrown.
     * @param cl
     * @param option
     * @param attrs
     * @return File found on the path stored in the given option
     * @throws Exception 
     */
    public static File handleFile(CommandLine cl, String option, Collection<FileAttributes> attrs) throws Exception {
        // A missing option is reported with an unchecked RuntimeException, while every failed
        // check throws a checked exception.
        if (cl.hasOption(option)) {

            File file = new File(cl.getOptionValue(option));

            // Should it exist?
            if (attrs.contains(FileAttributes.EXISTS)) {
                // This runs before isFile so that a missing path gets a FileNotFoundException
                // rather than the generic "not a file" IOException.
                if (!file.exists()) {
                    throw new FileNotFoundException(String.format("%s does not exist", file.getAbsolutePath()));
                }
            }

            // Is it a file?
            if (!file.isFile()) {
                throw new IOException(String.format("%s is not a file", file.getAbsolutePath()));
            }
            
            // The permission checks run in a fixed order (read, write, execute), and only the
            // first failure is reported.
            if (attrs.contains(FileAttributes.READABLE) && !file.canRead()) {
                throw new Exception(String.format("%s permissions issue (not readable)", file.getAbsolutePath()));
            }
            if (attrs.contains(FileAttributes.WRITEABLE) && !file.canWrite()) {
                throw new Exception(String.format("%s permissions issue (not writeable)", file.getAbsolutePath()));
            }
            if (attrs.contains(FileAttributes.EXECUTEABLE) && !file.canExecute()) {
                throw new Exception(String.format("%s permissions issue (not executeable)", file.getAbsolutePath()));
            }

            return file;
        }
        else {
            throw new RuntimeException(String.format("Missing option: %s", option));
        }
    }

    /**
     * This is a simple method to get and verify a directory that's passed in
     * from the command line. If it's not an actual directory, an
     * IOException is thrown.
     * @param cl
     * @param option
     * @param attrs
     * @return File found on the path stored in the given option
     * @throws Exception 
     */
    public static File handleDirectory(CommandLine cl, String option, Collection<DirectoryAttributes> attrs) throws Exception {
        if (cl.hasOption(option)) {
            
            File dir = new File(cl.getOptionValue(option));

            // Should it exist?
            if (attrs.contains(DirectoryAttributes.EXISTS)) {
                // Same ordering as handleFile: existence is checked first, so a missing path is
                // reported as not found.
                if (!dir.exists()) {
                    throw new FileNotFoundException(String.format("%s does not exist", dir.getAbsolutePath()));
                }
            }

            // Is it a directory?
            if (!dir.isDirectory()) {
                throw new IOException(String.format("%s is not a directory", dir.getAbsolutePath()));
            }
            
            if (attrs.contains(DirectoryAttributes.READABLE) && !dir.canRead()) {
                throw new Exception(String.format("%s permissions issue (not readable)", dir.getAbsolutePath()));
            }
            if (attrs.contains(DirectoryAttributes.WRITEABLE) && !dir.canWrite()) {
                throw new Exception(String.format("%s permissions issue (not writeable)", dir.getAbsolutePath()));
            }
            if (attrs.contains(DirectoryAttributes.EXECUTEABLE) && !dir.canExecute()) {
                throw new Exception(String.format("%s permissions issue (not executeable)", dir.getAbsolutePath()));
            }
            
            return dir;
            
        } else {
            throw new RuntimeException(String.format("Missing option: %s", option));
        }
    }

    /**
     * Get a simple integer option
     * @param cl
     * @param option
     * @param min inclusive lower limit, null if no limit
     * @param max inclusive upper limit, null if no limit
     * @return the parsed integer value
     * @throws Exception 
     */
    static public int handleInteger(CommandLine cl, String option, Integer min, Integer max) throws Exception {
        if (cl.hasOption(option)) {
            
            // If the option was given more than once, only its first value is read.
            String value = cl.getOptionValue(option);
            
            // Check if it's an integer
            int integer;
            try {
                // parseInt accepts a leading sign, so "-5" and "+5" pass. "3.0" and values beyond
                // the int range, such as "3000000000", are rejected here.
                integer = Integer.parseInt(value);
            } catch (NumberFormatException nfe) {
                throw new Exception(String.format("Option '%s' must be an integer. %s was supplied.", option, value));
            }

            // Check for value being in range
            if (min != null && integer < min) {
                throw new Exception(String.format("Option '%s' must be %d or higher. %d was supplied.", option, min, integer));
            }
            if (max != null && integer > max) {
                throw new Exception(String.format("Option '%s' must be %d or lower. %d was supplied.", option, max, integer));
            }
            return integer;
            
        } else {
            throw new RuntimeException(String.format("Missing option '%s'", option));
        }
    }
    /**
     * Works like handleInteger but parses a long. min and max are inclusive and may be null for no
     * limit.
     */
    static public long handleLong(CommandLine cl, String option, Long min, Long max) throws Exception {
        if (cl.hasOption(option)) {
            
            String value = cl.getOptionValue(option);
            
            // Check if it's an integer
            long longValue;
            try {
                // Values outside the long range, or with a decimal point, fail here with the "must
                // be an integer" message.
                longValue = Long.parseLong(value);
            } catch (NumberFormatException nfe) {
                throw new Exception(String.format("Option '%s' must be an integer. %s was supplied.", option, value));
            }

            // Check for value being in range
            if (min != null && longValue < min) {
                throw new Exception(String.format("Option '%s' must be %d or higher. %d was supplied.", option, min, longValue));
            }
            if (max != null && longValue > max) {
                throw new Exception(String.format("Option '%s' must be %d or lower. %d was supplied.", option, max, longValue));
            }
            return longValue;
            
        } else {
            throw new RuntimeException(String.format("Missing option '%s'", option));
        }
    }
}
