/* Stand-in for the maker's pipes library (edu.fenmeno.pipes): a small working replacement, see README. */
package edu.fenmeno.pipes.JSON.lookup;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.NoSuchElementException;

import com.tinkerpop.pipes.AbstractPipe;

import edu.fenmeno.pipes.history.History;
import htsjdk.samtools.util.BlockCompressedInputStream;

/**
 * Finds catalog rows by a key through the catalog's key index. Each row in gets one row out per
 * matching catalog row, with that row's JSON (its last column, unchanged) appended; without a match,
 * one row with "{}". As a pipe the key is the row's last column, and the index is closed when the
 * input ends.
 * <p>
 * The key index is an H2 1.4 database file {@code index/<prefix>.<key>.idx.h2.db} (page store)
 * holding one table, {@value #TABLE}: {@code Key VARCHAR} (a string value unquoted, any other value
 * as its JSON text) and {@code FilePos BIGINT} (the bgzip virtual file offset of the catalog row).
 */
public class LookupPipe extends AbstractPipe<History, History> {

	public static final String TABLE = "Indexer";
	public static final String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE + " (Key VARCHAR NOT NULL, FilePos BIGINT NOT NULL)";
	public static final String CREATE_INDEX_SQL = "CREATE INDEX " + TABLE + "Key ON " + TABLE + " (Key)";
	public static final String INSERT_SQL = "INSERT INTO " + TABLE + " (Key, FilePos) VALUES (?, ?)";
	private static final String SELECT_SQL = "SELECT FilePos FROM " + TABLE + " WHERE Key = ? ORDER BY FilePos";

	private final Connection connection;
	private final BlockCompressedInputStream catalog;
	private final Deque<History> pending = new ArrayDeque<History>();

	public LookupPipe(String catalogBgz, String indexPath) throws IOException, SQLException {
		if (!new File(indexPath).exists())
			throw new IOException("Index file does not exist: " + indexPath);
		connection = DriverManager.getConnection(getJdbcUrl(indexPath) + ";IFEXISTS=TRUE;ACCESS_MODE_DATA=r");
		catalog = new BlockCompressedInputStream(new File(catalogBgz));
	}

	/** The JDBC URL of an index file ending in ".h2.db". */
	public static String getJdbcUrl(String indexPath) {
		String base = new File(indexPath).getAbsolutePath().replaceFirst("\\.h2\\.db$", "");
		return "jdbc:h2:file:" + base + ";MV_STORE=FALSE";
	}

	/** Copies of the row, each with the JSON of a catalog row whose key equals column col. */
	public List<History> processHistory(History row, int col) {
		List<History> results = new ArrayList<History>();
		try (PreparedStatement select = connection.prepareStatement(SELECT_SQL)) {
			select.setString(1, row.get(col));
			ResultSet rs = select.executeQuery();
			while (rs.next()) {
				catalog.seek(rs.getLong(1));
				String line = catalog.readLine();
				History match = row.clone();
				match.add(line.substring(line.lastIndexOf('\t') + 1));
				results.add(match);
			}
		} catch (SQLException e) {
			throw new IllegalStateException("Index lookup failed: " + e.getMessage(), e);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		if (results.isEmpty()) {
			History none = row.clone();
			none.add("{}");
			results.add(none);
		}
		return results;
	}

	@Override
	protected History processNextStart() throws NoSuchElementException {
		if (pending.isEmpty()) {
			History row;
			try {
				row = starts.next();
			} catch (NoSuchElementException end) {
				try {
					connection.close();
					catalog.close();
				} catch (SQLException | IOException e) {
					// closing a read-only index
				}
				throw end;
			}
			pending.addAll(processHistory(row, row.size() - 1));
		}
		return pending.poll();
	}
}
