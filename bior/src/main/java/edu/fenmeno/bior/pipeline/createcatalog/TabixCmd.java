package edu.fenmeno.bior.pipeline.createcatalog;

import edu.fenmeno.exec.Command;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle requests to find appropriate tabix command on the system.
 * Required to query bgzipped files and also to build the tabix indexes
 * for them
 */
public class TabixCmd
{
	private static Logger sLogger = LoggerFactory.getLogger(TabixCmd.class);

	/**
	 * Main entry point to test this class
	 */
	public static void main(String[] args)
	{
		try
		{
			// Any argument at all prints this help and exits.
			if (args.length > 0 || (args.length == 1 && args[0].equals("-h"))) {
				System.out.println("Find the preferred location of the tabix command from (in this order):\n"
						+"  $PATH\n"
						+"  $BIOR_LITE_HOME\n"
						+"  (relative project path - for tests)\n"
						+"  (resource path - for command line use)");
				System.exit(0);
			}

			File tabixInPath = getTabixFromPath();
			File tabixInBiorHome = getTabixFromBiorHome();
			File tabixFromRelPath = getTabixFromRelativePath();
			File tabixFromRscPath = getTabixFromResourcePath();
			System.out.println("Tabix in $PATH:                "+getAbsPath(tabixInPath)+".  exists?: "+isExist(tabixInPath));
			System.out.println("Tabix in $BIOR_LITE_HOME/bin:  "+getAbsPath(tabixInBiorHome)+".  exists?: "+isExist(tabixInBiorHome));
			System.out.println("Tabix in relative path:        "+getAbsPath(tabixFromRelPath)+".  exists?: "+isExist(tabixFromRelPath));
			System.out.println("Tabix in resource path:        "+getAbsPath(tabixFromRscPath)+".  exists?: "+isExist(tabixFromRscPath));
			String tabixPrefPath = getTabixPreferredPath();
			System.out.println("Tabix preferred path:          "+tabixPrefPath);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Find the preferred tabix command and execute it
	 * to create a tabix index on a bgzipped catalog file.
	 * @return tabix index
	 * @throws IOException
	 * @throws InterruptedException 
	 */
	public static File createTabixIndex(String bgzipCatalogPath) throws IOException, InterruptedException
	{
		// Search for tabix command and execute it against given catalog
		String tabixCmdPath = getTabixPreferredPath();
		// The tabix flags take the sequence name from column 1, the start from column 2 and the
		// end from column 3, so the catalog must be bgzipped, tab-separated and sorted by those
		// columns. -f replaces an index left from an earlier run, and that index is removed first so
		// that a failed run leaves none.
		File tabixIndexFile = new File(bgzipCatalogPath+".tbi");
		tabixIndexFile.delete();
		String[] cmdArgs = {tabixCmdPath, "-f", "-s", "1", "-b", "2", "-e", "3", bgzipCatalogPath};
		Map<String, String> sysEnvMap = System.getenv();
		Command cmd = new Command(cmdArgs, sysEnvMap, true);
		cmd.execute();

		String stderr = cmd.getStderr();
		String stdout = cmd.getStdout();
		sLogger.info("Info messages from building tabix index via command:");
		sLogger.info("StdOut: " + stdout);
		sLogger.warn("StdErr: " + stderr);
		
		// Return the index file that was hopefully generated
		if (! tabixIndexFile.exists()) 
		{
			throw new FileNotFoundException("Tabix index could not be created: "+tabixIndexFile.getCanonicalPath());
		}
		return tabixIndexFile;
	}
	
	
	/**
	 * Get tabix command from appropriate, preferred location.  If found the command does not necessarily
	 * work: found because file exists with correct name and its location has not yet tested to determine
	 * if execution has correct ownership and permissions.
	 * 
	 * @return path from which one may execute tabix
	 * @throws FileNotFoundException if the tabix command can't be found
	 */
	public static String getTabixPreferredPath() throws FileNotFoundException
	{
		// Search for tabix command on system via $PATH and $BIOR_LITE_HOME
		File tabixOnPath = getTabixFromPath();
		// The search order is $PATH, $BIOR_LITE_HOME/bin, the project-relative path, then the
		// resource path, and main reports them in the same order.
		if (isExist(tabixOnPath)) return tabixOnPath.getAbsolutePath();
		File tabixInBiorBin = getTabixFromBiorHome();
		if (isExist(tabixInBiorBin)) return tabixInBiorBin.getAbsolutePath();
		
		// If still not found, then probably running within local scope of project, and so
		// search for tabix relative to current project path
		File tabixInRelativePath = getTabixFromRelativePath();
		if (isExist(tabixInRelativePath)) return tabixInRelativePath.getAbsolutePath();

		// If still not found, then probably running from command line from somewhere within the jar, so search
		// for tabix relative to current resource path
		File tabixFromResourcePath = getTabixFromResourcePath();
		if (isExist(tabixFromResourcePath)) return tabixFromResourcePath.getAbsolutePath();

		// Found nothing
		throw new FileNotFoundException("Error: could not find tabix command");
	}
	
	
	/**
	 * True if tabix really does exist at given location
	 */
	protected static boolean isExist(File file)
	{
		// Accepts the null that getFromPath returns when nothing is found.
		return file != null  &&  file.exists();
	}
	
	protected static String getAbsPath(File file)
	{
		if (file == null) return "null";
		return file.getAbsolutePath();
	}
	
	/**
	 * Get a tabix command via $BIOR_LITE_HOME/bin
	 */
	public static File getTabixFromBiorHome()
	{
		// When $BIOR_LITE_HOME is unset, the concatenation gives the relative directory
		// "null/bin", which normally does not exist, so the search moves on.
		return new File(getBiorHomeDirSysVar()+"/bin", getSpecialTabixCmdName());
	}
	
	/**
	 * Get the tabix command via $PATH, or null if not found
	 */
	public static File getTabixFromPath()
	{
		return getFromPath("tabix");
	}
	
	/**
	 * Get the file location and check for file existence with given name,
	 * as defined in OS PATH sysvar.  Return null if not found
	 */
	public static File getFromPath(String cmd)
	{
		String pathVar = getPathSysVar();
		// The first PATH directory holding a file of this name wins, as in shell lookup. Only
		// existence is checked, not whether the file is executable.
		String[] paths = pathVar.split(File.pathSeparator);
		for (String path : paths)
		{
			File tabixCmd = new File(path, cmd);
			if (tabixCmd.exists())
			{
				return tabixCmd;
			}
		}
		
		return null;
	}
	
	
	/**
	 * Hard coded search for a command based on OS name and the generic location of the 
	 * bior-lite project
	 */
	public static File getTabixFromRelativePath()
	{
		// Any OS name without "mac" gets the Linux binary.
		String OS = System.getProperty("os.name").toLowerCase();
		boolean isMac = OS.contains("mac");
		// This resolves against the working directory, so it is only found when run from the
		// project root.
		File tabixCmdPath = new File("src/main/scripts/"+(isMac ? "tabixMac" : "tabixLinux"));
		return tabixCmdPath;
	}

	/**
	 * Get the OS specific tabix command from the bin directory next to the class path root
	 */
	public static File getTabixFromResourcePath()
	{
		// This is the class path root (the classes directory, or the directory of the jar), so the
		// bin directory is looked up as a sibling of that root.
		File root = new File(TabixCmd.class.getProtectionDomain().getCodeSource().getLocation().getPath());
		String pathToClass = (root.isFile() ? root.getParent() : root.getPath()) + "/";
		System.out.println("pathToClass: "+pathToClass);
		return new File(pathToClass + "../bin", getSpecialTabixCmdName());
	}

	
	/**
	 * Get $BIOR_LITE_HOME env variable, null if not set
	 */
	public static String getBiorHomeDirSysVar()
	{
		return System.getenv("BIOR_LITE_HOME");
	}
	
	public static String getPathSysVar()
	{
		return System.getenv("PATH");
	}

	
	/**
	 * Get the name of the special tabixMac or tabixLinux command as 
	 * appropriate for the current operating system
	 */
	private static String getSpecialTabixCmdName()
	{
		String OS = System.getProperty("os.name").toLowerCase();
		boolean isMac = OS.contains("mac");
		return (isMac ? "tabixMac" : "tabixLinux");
	}


}
