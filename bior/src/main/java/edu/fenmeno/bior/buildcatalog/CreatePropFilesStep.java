package edu.fenmeno.bior.buildcatalog;

import edu.fenmeno.bior.catalog.CatalogMetadataConstant;
import edu.fenmeno.bior.catalog.DataSourceKey;
import edu.fenmeno.bior.catalog.stats.CatalogStats;
import edu.fenmeno.bior.catalog.stats.StatsBuilder;
import edu.fenmeno.pipes.history.ColumnMetaData;
import edu.fenmeno.pipes.history.ColumnMetaDataOperations;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringEscapeUtils;

/**
 * Writes the default metadata files under &lt;target&gt;/build/ that the merge step reads:
 * &lt;prefix&gt;.columns.tsv.default (each JSON key in the catalog, with the type and count of its
 * values), &lt;prefix&gt;.datasource.properties.default (from build_info.txt, Format 1.1.2) and the two
 * blacklists (.columns.tsv.blacklist[.biorweb].default: a comment line, no keys). Copies the
 * default columns.tsv and datasource.properties to the catalog where it has none yet.
 */
public class CreatePropFilesStep implements BuildCatalogStepInterface {

	private static final String FORMAT = "1.1.2";

	private final BuildInfo mBuildInfo;
	private final StepLogger mStepLogger;

	public CreatePropFilesStep(BuildInfo buildInfo, StepLogger logger) {
		mBuildInfo = buildInfo;
		mStepLogger = logger;
	}

	@Override
	public void execute() throws BuildCatalogStepExecuteException {
		try {
			File target = mBuildInfo.getTargetDirectoryFile();
			String prefix = mBuildInfo.getCatalogPrefix();
			File buildDir = new File(target, BuildCatalog.BUILD_SUBDIR);

			CatalogStats stats = new StatsBuilder().build(new File(target, prefix + CatalogMetadataConstant.CATALOG_FILE_SUFFIX), 0, 1, 1, 0);
			List<ColumnMetaData> columns = new ArrayList<ColumnMetaData>();
			for (String name : stats.getColumns()) {
				ColumnMetaData col = new ColumnMetaData(name);
				col.setType(stats.getColumnStats(name).getType());
				col.setCount(stats.getColumnStats(name).isArray() ? "." : "1");
				col.setHumanReadableName(name);
				columns.add(col);
			}
			File columnsDefault = new File(buildDir, prefix + CatalogMetadataConstant.COLUMN_INFO_SUFFIX + ".default");
			new ColumnMetaDataOperations(columnsDefault).save(columns, true);

			Map<DataSourceKey, String> values = new EnumMap<DataSourceKey, String>(DataSourceKey.class);
			values.put(DataSourceKey.Description, mBuildInfo.getDataSourceDescription());
			values.put(DataSourceKey.Source, mBuildInfo.getDataSourceName());
			values.put(DataSourceKey.Dataset, mBuildInfo.getDataSourceDataset());
			values.put(DataSourceKey.Version, mBuildInfo.getDataSourceVersion());
			values.put(DataSourceKey.Build, mBuildInfo.getDataSourceBuild());
			values.put(DataSourceKey.Format, FORMAT);
			values.put(DataSourceKey.DataSourceReleaseDate, mBuildInfo.getDataSourceReleaseDate());
			// Values are escaped as PropertiesConfiguration reads them (ISO-8859-1, Java escapes), so any text reads back unchanged
			StringBuilder props = new StringBuilder();
			for (DataSourceKey key : DataSourceKey.values()) // ShortUniqueName is made by the merge
				props.append(key).append('=').append(StringEscapeUtils.escapeJava(values.getOrDefault(key, ""))).append('\n');
			File propsDefault = new File(buildDir, prefix + CatalogMetadataConstant.DATASRC_PROPS_SUFFIX + ".default");
			FileUtils.write(propsDefault, props.toString());

			String blacklist = "# JSON keys to hide, one a line\n";
			FileUtils.write(new File(buildDir, prefix + CatalogMetadataConstant.BLACKLIST_SUFFIX + ".default"), blacklist);
			FileUtils.write(new File(buildDir, prefix + CatalogMetadataConstant.BLACKLIST_BIORWEB_SUFFIX + ".default"), blacklist);
			mStepLogger.logAndSummary("Made the default metadata files in '" + buildDir.getPath() + "'");

			for (File def : new File[] { columnsDefault, propsDefault }) {
				File current = new File(target, def.getName().replace(".default", ""));
				if (!current.exists()) {
					FileUtils.copyFile(def, current);
					mStepLogger.logAndSummary("Made '" + current.getPath() + "' from the default");
				}
			}
		} catch (Exception e) {
			throw new BuildCatalogStepExecuteException(e);
		}
	}
}
