/*
 * Reads each comma- or space-separated key from INDEXES and builds one H2 index file per key. For
 * every data row of the bgzipped catalog, it stores the row's value for that key together with the
 * file pointer where the row starts, using LookupPipe's table, insert and index SQL. The index is
 * written in one transaction and indexed after all inserts.
 */
package edu.fenmeno.bior.buildcatalog;

import edu.fenmeno.bior.catalog.CatalogMetadataConstant;
import edu.fenmeno.pipes.JSON.lookup.LookupPipe;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import htsjdk.samtools.util.BlockCompressedInputStream;

/**
 * Makes the key indexes named by INDEXES in build_info.txt: &lt;target&gt;/index/&lt;prefix&gt;.&lt;key&gt;.idx.h2.db,
 * in the table layout LookupPipe reads.
 */
public class IndexesStep implements BuildCatalogStepInterface {

	private final BuildInfo mBuildInfo;
	private final StepLogger mStepLogger;

	public IndexesStep(BuildInfo buildInfo, StepLogger logger) {
		mBuildInfo = buildInfo;
		mStepLogger = logger;
	}

	@Override
	public void execute() throws BuildCatalogStepExecuteException {
		try {
			File target = mBuildInfo.getTargetDirectoryFile();
			File catalog = new File(target, mBuildInfo.getCatalogPrefix() + CatalogMetadataConstant.CATALOG_FILE_SUFFIX);
			// Keys are split on runs of commas and whitespace, so "rsId, gene" gives rsId and
			// gene. An unset INDEXES or a leading separator yields an empty key, which the check
			// below skips.
			for (String key : mBuildInfo.get(BuildInfoKey.INDEXES).split("[,\\s]+")) {
				if (key.isEmpty())
					continue;
				File index = new File(target, CatalogMetadataConstant.INDEX_DIR + "/" + mBuildInfo.getCatalogPrefix() + "." + key + CatalogMetadataConstant.INDEX_SUFFIX);
				long keys = createIndex(catalog, key, index);
				mStepLogger.logAndSummary(String.format("Made index '%s' of %d keys", index.getPath(), keys));
			}
		} catch (Exception e) {
			throw new BuildCatalogStepExecuteException(e);
		}
	}

	/**
	 * Indexes each catalog row by its value of the JSON key (a dotted path for nested keys; each
	 * element of an array), replacing any earlier index file.
	 * @return how many keys were indexed
	 */
	public static long createIndex(File catalog, String key, File indexFile) throws IOException, SQLException {
		// Any old index file is deleted so the table is created fresh on each run.
		indexFile.getParentFile().mkdirs();
		indexFile.delete();
		long numKeys = 0;
		try (Connection db = DriverManager.getConnection(LookupPipe.getJdbcUrl(indexFile.getPath()));
				BlockCompressedInputStream in = new BlockCompressedInputStream(catalog)) {
			// With autocommit off, all inserts and the index creation are committed together at
			// the end.
			db.setAutoCommit(false);
			try (Statement create = db.createStatement()) {
				create.execute(LookupPipe.CREATE_TABLE_SQL);
			}
			try (PreparedStatement insert = db.prepareStatement(LookupPipe.INSERT_SQL)) {
				// filePos is the reader's pointer before the line is read. The loop's update
				// clause refreshes it after each row, so each stored position marks the start of
				// its own row.
				long filePos = in.getFilePointer();
				for (String line; (line = in.readLine()) != null; filePos = in.getFilePointer()) {
					if (line.startsWith("#"))
						continue;
					// The JSON is taken from the last TAB field, which works for both 4-field and
					// 1-field rows.
					JsonElement value = JsonParser.parseString(line.substring(line.lastIndexOf('\t') + 1));
					// The path is walked one part at a time. For "INFO.RS" it reads the INFO
					// object, then its RS member. A missing part or a non-object value gives null,
					// and the row is skipped.
					for (String part : key.split("\\."))
						value = value != null && value.isJsonObject() ? ((JsonObject) value).get(part) : null;
					if (value == null || value.isJsonNull())
						continue;
					// Each element of an array becomes its own key, so a row with a 3-element
					// array adds 3 entries and 3 to numKeys.
					for (JsonElement element : value.isJsonArray() ? value.getAsJsonArray() : java.util.Collections.singletonList(value)) {
						// Strings are stored unquoted, other values as their JSON text
						insert.setString(1, element.isJsonPrimitive() && element.getAsJsonPrimitive().isString() ? element.getAsString() : element.toString());
						insert.setLong(2, filePos);
						insert.addBatch();
						// Batches are sent every 10000 keys to bound memory, and the executeBatch
						// after the loop flushes the remainder.
						if (++numKeys % 10000 == 0)
							insert.executeBatch();
					}
				}
				insert.executeBatch();
			}
			try (Statement index = db.createStatement()) {
				// The lookup index is built only after every row has been inserted.
				index.execute(LookupPipe.CREATE_INDEX_SQL);
			}
			db.commit();
		}
		return numKeys;
	}
}
