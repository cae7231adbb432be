// Stand-in for the in-house framework's com.handau.util.db.DBTools: static database access, each call
// on its own auto-commit connection. The database is H2 in Oracle mode (system property ctms.db.url);
// on first use of a URL it runs the classpath script ctms/schema.sql, then every script named in the
// comma-separated property ctms.db.data. OracleSql rewrites what H2 lacks before a statement runs.
package com.handau.util.db;

import com.handau.util.UserException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.h2.tools.RunScript;

public class DBTools {
	static final Logger LOG = Logger.getLogger("com.handau.util.db");
	static final int PAGE_SIZE = 15;
	private static final String DEFAULT_URL = "jdbc:h2:mem:ctms;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1";
	private static final Set<String> started = new HashSet<>();

	public static Connection getConnection() throws UserException {
		String url = System.getProperty("ctms.db.url", DEFAULT_URL);
		Connection conn = null;
		try {
			conn = DriverManager.getConnection(url, "sa", "");
			start(url, conn);
			return conn;
		} catch (Exception e) {
			if (conn != null)
				close(conn);
			LOG.log(Level.SEVERE, "no connection to " + url, e);
			throw new UserException("err120", e);
		}
	}

	/** Runs the schema and the data scripts once per database URL (not again after a failure). */
	private static synchronized void start(String url, Connection conn) throws Exception {
		if (!started.add(url))
			return;
		InputStream schema = DBTools.class.getClassLoader().getResourceAsStream("ctms/schema.sql");
		if (schema == null)
			LOG.warning("ctms/schema.sql not on the classpath");
		else
			try (Reader r = new InputStreamReader(schema, StandardCharsets.UTF_8)) {
				RunScript.execute(conn, r);
			}
		for (String path : System.getProperty("ctms.db.data", "").split(","))
			if (!path.trim().isEmpty())
				try (Reader r = Files.newBufferedReader(Paths.get(path.trim()), StandardCharsets.UTF_8)) {
					RunScript.execute(conn, r);
				}
	}

	/** The rows of a query, its values (args) bound to its ? marks. */
	public static DBSets getDBSets(String user, String sql, Object... args) throws UserException {
		Connection conn = getConnection();
		try {
			return query(conn, sql, 0, -1, args);
		} finally {
			close(conn);
		}
	}

	public static int getCounts(String sql, Object... args) throws UserException {
		DBSets count = getDBSets("SYSTEM", "SELECT COUNT(*) FROM (" + sql + ")", args);
		return ((BigDecimal) count.rows.get(0)[0]).intValue();
	}

	/** Page 1, 2, … of PAGE_SIZE rows (page null or below 1 gives page 1). */
	public static DBSets getPageSets(String user, String sql, Integer page, Object... args) throws UserException {
		int p = page == null || page < 1 ? 1 : page;
		Connection conn = getConnection();
		try {
			return query(conn, sql, (p - 1) * PAGE_SIZE, PAGE_SIZE, args);
		} finally {
			close(conn);
		}
	}

	/** As getPageSets; the caller has appended its ORDER BY. */
	public static DBSets getOrderPageSets(String user, String sql, Integer page, Object... args) throws UserException {
		return getPageSets(user, sql, page, args);
	}

	public static void insertDB(DBSets set, String table, String user) throws UserException {
		write('I', set, table);
	}

	public static void updateDB(DBSets set, String table, String user) throws UserException {
		write('U', set, table);
	}

	public static void deleteDB(DBSets set, String table, String user) throws UserException {
		write('D', set, table);
	}

	private static void write(char kind, DBSets set, String table) throws UserException {
		if (set.rows.isEmpty())
			return;
		Connection conn = getConnection();
		try {
			write(conn, kind, set, table);
		} finally {
			close(conn);
		}
	}

	/**
	 * Loads rows skip.. (at most max rows, max < 0 for all) of a query, its values (args) bound as
	 * parameters; the cursor stays before row 0.
	 * A label repeated in the select list (E.*,F.* or R.*,NVL(..) as payer) keeps its last non-null value.
	 */
	static DBSets query(Connection conn, String sql, int skip, int max, Object... args) throws UserException {
		String run = OracleSql.rewrite(sql);
		DBSets set = new DBSets();
		try (PreparedStatement st = conn.prepareStatement(run); ResultSet rs = bind(st, args).executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			int[] pos = new int[md.getColumnCount() + 1];
			for (int c = 1; c < pos.length; c++) {
				int t = md.getColumnType(c);
				pos[c] = set.queryField(md.getColumnLabel(c), t == Types.DATE || t == Types.TIMESTAMP ? 20
						: t == Types.NUMERIC || t == Types.DECIMAL || t == Types.DOUBLE || t == Types.INTEGER
								|| t == Types.BIGINT ? 11 : 0);
			}
			for (int r = 0; rs.next() && (max < 0 || r < skip + max); r++) {
				if (r < skip)
					continue;
				Object[] row = new Object[set.names.size()];
				for (int c = 1; c < pos.length; c++) {
					Object v = oracleValue(rs.getObject(c));
					if (v != null)
						row[pos[c]] = v;
				}
				set.rows.add(row);
			}
			return set;
		} catch (SQLException e) {
			throw failed(sql, run, e);
		}
	}

	private static PreparedStatement bind(PreparedStatement st, Object[] args) throws SQLException {
		for (int i = 0; i < args.length; i++)
			st.setObject(i + 1, args[i]);
		return st;
	}

	/** DATE as Timestamp and every NUMBER as a BigDecimal without trailing zeros, as from Oracle. */
	private static Object oracleValue(Object v) {
		if (v instanceof java.util.Date && !(v instanceof Timestamp))
			return new Timestamp(((java.util.Date) v).getTime());
		if (!(v instanceof Number))
			return v;
		BigDecimal n = new BigDecimal(v.toString()).stripTrailingZeros();
		return n.scale() < 0 ? n.setScale(0) : n;
	}

	/**
	 * One INSERT, UPDATE or DELETE per row. Values set with setValue are bound as parameters ("" as
	 * NULL), setSqlStr text is written into the statement, and a key field's text is its WHERE
	 * condition. UPDATE sets the fields that are neither key nor read-only.
	 */
	static void write(Connection conn, char kind, DBSets set, String table) throws UserException {
		if (set.rows.isEmpty())
			return;
		List<Integer> bound = new ArrayList<>();
		StringBuilder cols = new StringBuilder(), vals = new StringBuilder(), where = new StringBuilder();
		for (int i = 0; i < set.names.size(); i++) {
			if (set.types.get(i) == 33)
				continue;
			String name = set.names.get(i), raw = set.sqlStr(i);
			if (kind == 'I') {
				cols.append(cols.length() > 0 ? "," : "").append(name);
				vals.append(vals.length() > 0 ? "," : "").append(raw != null ? raw : "?");
			} else if (kind == 'U' && !set.isKey(i) && !set.isReadOnly(i))
				cols.append(cols.length() > 0 ? "," : "").append(name).append('=').append(raw != null ? raw : "?");
			else
				continue;
			if (raw == null)
				bound.add(i);
		}
		for (int i = 0; i < set.names.size(); i++)
			if (kind != 'I' && set.isKey(i)) {
				String raw = set.sqlStr(i);
				where.append(where.length() > 0 ? " AND " : "").append(raw != null ? "(" + raw + ")" : set.names.get(i) + "=?");
				if (raw == null)
					bound.add(i);
			}
		if (kind == 'U' && cols.length() == 0)
			return;
		String sql = kind == 'I' ? "INSERT INTO " + table + " (" + cols + ") VALUES (" + vals + ")"
				: kind == 'U' ? "UPDATE " + table + " SET " + cols + " WHERE " + where
				: "DELETE FROM " + table + " WHERE " + where;
		if (kind != 'I' && where.length() == 0)
			throw failed(sql, sql, new SQLException("no key field for " + table));
		String run = OracleSql.rewrite(sql);
		try (PreparedStatement ps = conn.prepareStatement(run)) {
			for (Object[] row : set.rows) {
				for (int p = 0; p < bound.size(); p++) {
					Object v = row[bound.get(p)];
					ps.setObject(p + 1, "".equals(v) ? null : v);
				}
				ps.executeUpdate();
			}
		} catch (SQLException e) {
			throw failed(sql, run, e);
		}
	}

	static UserException failed(String sql, String run, SQLException e) {
		LOG.log(Level.SEVERE, e.getMessage() + "\nSQL: " + sql + (run.equals(sql) ? "" : "\nrun as: " + run));
		return new UserException("err001", e);
	}

	static void close(Connection conn) {
		try {
			conn.close();
		} catch (SQLException e) {
			LOG.log(Level.WARNING, "close failed", e);
		}
	}
}
