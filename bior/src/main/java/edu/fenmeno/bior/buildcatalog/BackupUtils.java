package edu.fenmeno.bior.buildcatalog;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * One backup per metadata file, &lt;file&gt;.bak beside it, taken before a merge rewrites the file.
 * A file that does not exist yet has no backup.
 */
public class BackupUtils {

	public static void backupCurrentFile(File file) throws IOException {
		if (file.exists())
			FileUtils.copyFile(file, getBackup(file));
	}

	/** Whether the file has the same content as its backup (false without a backup). */
	public static boolean isCurrentSameAsLastBackup(File file) throws IOException {
		return getBackup(file).exists() && FileUtils.contentEquals(file, getBackup(file));
	}

	public static void removeLastBackup(File file) {
		getBackup(file).delete();
	}

	private static File getBackup(File file) {
		return new File(file.getPath() + ".bak");
	}
}
