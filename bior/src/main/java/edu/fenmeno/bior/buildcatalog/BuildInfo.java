package edu.fenmeno.bior.buildcatalog;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * A catalog's build_info.txt: BuildInfoKey=value lines. The target directory is the one above the
 * "build" directory that holds the file (or the file's own directory when it is not named "build").
 */
public class BuildInfo {

	private final File mBuildInfoFile;
	private final Properties mProps = new Properties();

	public BuildInfo(String buildInfoPath) throws IOException {
		mBuildInfoFile = new File(buildInfoPath).getCanonicalFile();
		try (Reader in = new FileReader(mBuildInfoFile)) {
			mProps.load(in);
		}
	}

	/** A copy of the file's keys and values, sorted by key. */
	public Map<String, String> getMap() {
		Map<String, String> map = new TreeMap<String, String>();
		for (String key : mProps.stringPropertyNames())
			map.put(key, mProps.getProperty(key));
		return map;
	}

	/** The directory of build_info.txt; relative paths in it are read from there. */
	public File getBuildInfoDir() {
		return mBuildInfoFile.getParentFile();
	}

	public File getTargetDirectoryFile() {
		File dir = getBuildInfoDir();
		return dir.getName().equals(BuildCatalog.BUILD_SUBDIR) ? dir.getParentFile() : dir;
	}

	public String getTargetDirectory() {
		return getTargetDirectoryFile().getPath();
	}

	/** The value, trimmed; "" when absent. */
	public String get(BuildInfoKey key) {
		return mProps.getProperty(key.name(), "").trim();
	}

	public String getCatalogPrefix() { return get(BuildInfoKey.CATALOG_PREFIX); }

	public String getDataSourceName() { return get(BuildInfoKey.DATA_SOURCE); }

	public String getDataSourceVersion() { return get(BuildInfoKey.DATA_SOURCE_VERSION); }

	public String getDataSourceBuild() { return get(BuildInfoKey.DATA_SOURCE_BUILD); }

	public String getDataSourceDescription() { return get(BuildInfoKey.DATA_SOURCE_DESCRIPTION); }

	public String getDataSourceDataset() { return get(BuildInfoKey.DATA_SOURCE_DATASET); }

	public String getDataSourceReleaseDate() { return get(BuildInfoKey.DATA_SOURCE_RELEASE_DATE); }

	/** The previous catalog, or null when none is given. */
	public String getPreviousCatalogPath() {
		String path = get(BuildInfoKey.PREVIOUS_CATALOG_PATH);
		return path.isEmpty() ? null : path;
	}
}
