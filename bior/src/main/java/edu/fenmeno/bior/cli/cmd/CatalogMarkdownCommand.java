/*
 * Builds a Markdown page for a bgzipped catalog from the files beside it and writes it to an
 * output directory. execute resolves the catalog, output directory, previous-markdown path and
 * optional comparison JSON. createMarkdown then fills a classpath template by swapping each
 * placeholder name for text gathered into a MarkdownInfo: a datasource properties table, a columns
 * table, deprecation notes, and the catalog and refdata paths. The filled text passes through a
 * list of transformers, here only comparison statistics, and is written under the catalog name
 * with ".tsv.bgz" changed to ".md". Sibling files are found by the same suffix swap.
 */
package edu.fenmeno.bior.cli.cmd;

import edu.fenmeno.bior.buildcatalog.BuildInfoKey;
import edu.fenmeno.bior.catalog.CatalogDataSource;
import edu.fenmeno.bior.catalog.CatalogFormatException;
import edu.fenmeno.bior.catalog.markdown.MarkdownInfo;
import edu.fenmeno.bior.catalog.markdown.MarkdownUtils;
import edu.fenmeno.bior.catalog.markdown.transformer.MarkdownTransformer;
import edu.fenmeno.bior.catalog.markdown.transformer.TransformException;
import edu.fenmeno.bior.catalog.markdown.transformer.comparison.ComparisonStatsImpl;
import edu.fenmeno.cli.CommandPlugin;
import edu.fenmeno.pipes.history.ColumnMetaData;
import edu.fenmeno.pipes.history.ColumnMetaDataOperations;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;

public class CatalogMarkdownCommand implements CommandPlugin {

	private static final String OPTION_CATALOG_BGZ_FILE = "d";
	private static final String OPTION_PREVIOUS_MARKDOWN_FILE = "p";
	private static final String OPTION_OUTPUT_DIR = "o";
	private static final String OPTION_COMPARISON_JSON_FILE = "c";

	/**
	 * Relative, so it resolves against the process working directory.
	 */
	private File defaultOutputDir = new File(".");

	//Placeholders in the markdown template
	enum MarkdownTemplateKeys {
		/**
		 * Each constant's name is the literal text searched for in the template, so renaming a
		 * constant changes which placeholder gets filled.
		 */
		CATALOG_NAME,
		DEPRECATION_NOTICE,
		DATASOURCE_PROPERTIES,
		COLUMNSTSV_PROPERTIES,
		FAQ_PROPERTIES,
		CATALOG_PATH,
		REFDATA_PATH
	}

	//------------------------------------------------------------------
	// INIT 
	//------------------------------------------------------------------
	@Override
	public void init(Properties properties) throws Exception {
	}

	@Override
	public void execute(CommandLine cl, Options options) throws Exception {
		File catalogFile = getCatalogFile(cl);
		File outputDir = getOutputDir(cl);
		File previousMarkdown = getPreviousMarkdown(cl);
		File comparisonJsonFile = getComparisonJsonFile(cl);
		createMarkdown(catalogFile, outputDir, previousMarkdown, comparisonJsonFile);
	}

	//------------------------------------------------------------------
	// PROCESS CMDLINE OPTIONS AND ARGUMENTS 
	//------------------------------------------------------------------
	private File getCatalogFile(CommandLine cl) throws Exception {
		List<CommandUtil.FileAttributes> catalogFileAttrs = Arrays.asList(CommandUtil.FileAttributes.EXISTS, CommandUtil.FileAttributes.READABLE);
		File catalogFile = CommandUtil.handleFile(cl, OPTION_CATALOG_BGZ_FILE, catalogFileAttrs);
		return catalogFile;
	}

	/**
	 * Returns the -p path, or the default output directory when -p is absent; a path that does not
	 * exist yet is created as a directory.
	 */
	private File getPreviousMarkdown(CommandLine cl) {
		File outputDir = (cl.hasOption(OPTION_PREVIOUS_MARKDOWN_FILE)) ? new File(cl.getOptionValue(OPTION_PREVIOUS_MARKDOWN_FILE)) : defaultOutputDir;
		if (!outputDir.exists()) {
			outputDir.mkdirs();
		}
		return outputDir;
	}

	/**
	 * Missing directories are created first, then read, write and execute access is required, so
	 * an unusable location fails with a RuntimeException before any template work begins.
	 */
	private File getOutputDir(CommandLine cl) throws Exception {
		File outputDir = (cl.hasOption(OPTION_OUTPUT_DIR)) ? new File(cl.getOptionValue(OPTION_OUTPUT_DIR)) : defaultOutputDir;
		if (!outputDir.exists()) {
			outputDir.mkdirs();
		}
		if (!outputDir.canRead() || !outputDir.canExecute() || !outputDir.canWrite()) {
			throw new RuntimeException("Markdown output directory must be readable, writeable, and executable");
		}
		return outputDir;
	}

	/**
	 * Returns null when -c is absent, and that null is handed straight to ComparisonStatsImpl.
	 */
	private File getComparisonJsonFile(CommandLine cl) throws Exception {
		if (cl.hasOption(OPTION_COMPARISON_JSON_FILE)) {
			return CommandUtil.handleFile(cl, OPTION_COMPARISON_JSON_FILE, Arrays.asList(CommandUtil.FileAttributes.EXISTS, CommandUtil.FileAttributes.READABLE));
		}
		return null;
	}

	//------------------------------------------------------------------
	// CREATE MARKDOWN 
	//------------------------------------------------------------------
	public MarkdownInfo createMarkdown(File catalogFile, File outputDir, File previousMarkdownFile, File comparisonJsonFile) throws IOException, CatalogFormatException, TransformException {
		String catalogMarkdownTemplate = loadCatalogMarkdownTemplate();
		MarkdownInfo markdownInfo = loadMarkdownInfo(catalogFile);
		// String.replace swaps every occurrence, and the steps run in order, so text inserted by
		// an earlier step that contains a later placeholder name, such as a description containing
		// CATALOG_PATH, is also replaced.
		markdownInfo.markdownOutputStr = catalogMarkdownTemplate.
				replace(MarkdownTemplateKeys.CATALOG_NAME.toString(), MarkdownUtils.escapeChrs(markdownInfo.datasourceProperties.getShortUniqueName())).
				replace(MarkdownTemplateKeys.DEPRECATION_NOTICE.toString(), markdownInfo.deprecationNotes).
				replace(MarkdownTemplateKeys.DATASOURCE_PROPERTIES.toString(), getDatasourcePropertiesMarkdown(markdownInfo)).
				replace(MarkdownTemplateKeys.COLUMNSTSV_PROPERTIES.toString(), getColumnsTsvMarkdown(markdownInfo)).
				replace(MarkdownTemplateKeys.CATALOG_PATH.toString(), MarkdownUtils.escapeChrs(catalogFile.getCanonicalPath())).
				replace(MarkdownTemplateKeys.REFDATA_PATH.toString(), isExistsAndReadable(markdownInfo.refdataSourceDir) ? MarkdownUtils.escapeChrs(markdownInfo.refdataSourceDir.getCanonicalPath()) : "");

		//-------- Transform markdown --------
		List<MarkdownTransformer> transformers = new ArrayList<MarkdownTransformer>();

		//Comparison statistics
		transformers.add(new ComparisonStatsImpl(comparisonJsonFile));

		// Each transformer receives the previous one's output, so list order decides the order of
		// changes.
		for (MarkdownTransformer transformer : transformers) {
			markdownInfo.markdownOutputStr = transformer.transform(markdownInfo.markdownOutputStr);
		}

		//---------- Write file to system --------
		outputDir.mkdirs();
		// For example "dbsnp.tsv.bgz" gives "dbsnp.md"; a name without ".tsv.bgz" is used
		// unchanged.
		markdownInfo.markdownOutputFile = new File(outputDir, catalogFile.getName().replace(".tsv.bgz", ".md"));
		// This FileUtils.write overload encodes with the platform default charset.
		FileUtils.write(markdownInfo.markdownOutputFile, markdownInfo.markdownOutputStr);
		return markdownInfo;
	}

	//------------------------------------------------------------------
	// HELPER METHODS 
	//------------------------------------------------------------------
	private String loadCatalogMarkdownTemplate() throws IOException {
		// The template is read from the classpath, so it is found inside the jar too.
		try (InputStream in = this.getClass().getResourceAsStream("/catalogMarkdownTemplate.md")) {
			return IOUtils.toString(in, "UTF-8");
		}
	}

	/**
	 * All sibling names come from swapping ".tsv.bgz": "x.tsv.bgz" leads to
	 * "x.datasource.properties" and "x.columns.tsv" in the same directory.
	 */
	private MarkdownInfo loadMarkdownInfo(File catalogFile) throws CatalogFormatException, IOException {
		MarkdownInfo markdownInfo = new MarkdownInfo();
		markdownInfo.catalogTsvBgzFile = catalogFile;
		markdownInfo.refdataSourceDir = getRefDataSourceFromBuildInfoTxt(catalogFile);

		File datasourcePropsPath = new File(catalogFile.getParentFile(), catalogFile.getName().replace(".tsv.bgz", ".datasource.properties"));
		markdownInfo.datasourceProperties = new CatalogDataSource(datasourcePropsPath);

		File columnsTsv = new File(catalogFile.getParentFile(), catalogFile.getName().replace(".tsv.bgz", ".columns.tsv"));
		markdownInfo.columns = new ColumnMetaDataOperations(columnsTsv).loadAsList();
		markdownInfo.deprecationNotes = loadDeprecationNotes(catalogFile);
		return markdownInfo;
	}

	private File getRefDataSourceFromBuildInfoTxt(File catalogFile) throws IOException {
		// The file is looked for in a "build" subdirectory of the catalog's directory, so
		// /cat/x.tsv.bgz leads to /cat/build/build_info.txt; when it is missing or unreadable the
		// result is null.
		File buildInfoTxtFile = new File(catalogFile.getAbsoluteFile().getParentFile().getCanonicalPath() + "/build", "build_info.txt");
		if (!isExistsAndReadable(buildInfoTxtFile)) {
			return null;
		}

		//Get refdata directory that was used to build this catalog
		Properties datasrcProps = new Properties();
		FileInputStream fin = new FileInputStream(buildInfoTxtFile);
		datasrcProps.load(fin);
		if (fin != null) {
			fin.close();
		}
		// Only the first space-separated token of MAKE_JSON_ARGS is taken as the refdata
		// directory. For example "/data/src -x" gives "/data/src". A missing key reads as blank.
		String makeJsonArgs = datasrcProps.getProperty(BuildInfoKey.MAKE_JSON_ARGS.toString(), "").trim();
		String[] args = makeJsonArgs.split(" ");
		// A blank value splits into a single empty token, which the length check turns into null.
		if (args.length == 0 || args[0].trim().length() == 0) {
			return null; //job ran, but refdata not specified
		}
		File refDataDir = new File(args[0].trim());
		// A path that no longer exists or cannot be read also gives null, so REFDATA_PATH ends up
		// empty.
		if (!isExistsAndReadable(refDataDir)) {
			return null; //refdata does not exist
		}
		return refDataDir;
	}

	/**
	 * Output a Markdown-formatted table of properties
	 */
	protected String getDatasourcePropertiesMarkdown(MarkdownInfo markdownInfo) {
		// Produces a two-column pipe table with one row per property; commons-lang
		// ObjectUtils.toString turns a null build/assembly into an empty string before escaping.
		StringBuilder builder = new StringBuilder("Property | Values\n");
		builder.append("------------ | ------------\n");
		builder.append("ShortUniqueName | " + MarkdownUtils.escapeChrs(markdownInfo.datasourceProperties.getShortUniqueName()) + "\n");
		builder.append("Description | " + MarkdownUtils.escapeChrs(markdownInfo.datasourceProperties.getDescription()) + "\n");
		builder.append("Source | " + MarkdownUtils.escapeChrs(markdownInfo.datasourceProperties.getSource()) + "\n");
		builder.append("Dataset | " + MarkdownUtils.escapeChrs(markdownInfo.datasourceProperties.getDataset()) + "\n");
		builder.append("Version | " + MarkdownUtils.escapeChrs(markdownInfo.datasourceProperties.getVersion()) + "\n");
		builder.append("Build | " + MarkdownUtils.escapeChrs(markdownInfo.datasourceProperties.getBuild()) + "\n");
		builder.append("Format | " + MarkdownUtils.escapeChrs(markdownInfo.datasourceProperties.getFormat()) + "\n");
		builder.append("Human Build/Assembly | " + MarkdownUtils.escapeChrs(ObjectUtils.toString(markdownInfo.datasourceProperties.getHumanBuildAssembly())) + "\n");
		return builder.toString();
	}

	/**
	 * Output Markdown-formatted columns text
	 */
	protected String getColumnsTsvMarkdown(MarkdownInfo markdownInfo) {
		// One row per column, in the order loadAsList returns them, with the type written through
		// its toString.
		StringBuilder builder = new StringBuilder();
		builder.append("ColumnName | Type | Count | Description | HumanReadableName\n");
		builder.append("------------ | ------------ | ------------ | ------------ | ------------\n");
		for (ColumnMetaData colMeta : markdownInfo.columns) {
			builder.append(MarkdownUtils.escapeChrs(colMeta.getColumnName()) + " | "
					+ MarkdownUtils.escapeChrs(colMeta.getType().toString()) + " | "
					+ MarkdownUtils.escapeChrs(colMeta.getCount()) + " | "
					+ MarkdownUtils.escapeChrs(colMeta.getDescription()) + " | "
					+ MarkdownUtils.escapeChrs(colMeta.getHumanReadableName()) + "\n");
		}
		return builder.toString();
	}

	/**
	 * Warn the user if this catalog is deprecated, including the notes from its deprecation file
	 */
	private String loadDeprecationNotes(File catalogFile) throws IOException {
		// The notes file is named like "x.DEPRECATED.txt" next to "x.tsv.bgz"; without it the
		// DEPRECATION_NOTICE placeholder becomes empty.
		File deprecationFile = new File(catalogFile.getParentFile(), catalogFile.getName().replace(".tsv.bgz", ".DEPRECATED.txt"));
		if (!isExistsAndReadable(deprecationFile)) {
			return "";
		}

		//Read file
		String notes = "> " + MarkdownUtils.escapeChrs(FileUtils.readFileToString(deprecationFile)).replaceAll("\n", "\n\n> ");

		//Add warning message
		String warningMsg = "**[DEPRECATED](link \"A catalog may be deprecated if it contains errors, inconsistencies, or ambiguous fields that are fixed in a subsequent catalog\")\n"
				+ "This catalog is deprecated, and should no longer be used. Please see the latest version of this catalog.**\n\n";
		return warningMsg + notes;
	}

	/**
	 * Tolerates null, which getRefDataSourceFromBuildInfoTxt can store as the refdata directory.
	 */
	private boolean isExistsAndReadable(File f) {
		return f != null && f.exists() && f.canRead();
	}
}
