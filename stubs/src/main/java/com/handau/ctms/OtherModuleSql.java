package com.handau.ctms;

import com.handau.util.UserException;
import com.handau.util.db.DBSets;
import com.handau.util.db.DBTools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Stands in for no class of the application. It is the small JDBC helper shared by the stand-ins for
 * the application's other modules (com.handau.ctms.*): it runs their own SQL on a connection from
 * DBTools, binds every value as a parameter, and closes the connection. SQL errors become
 * UserException("err001", cause), as they do in DBTools.
 */
public final class OtherModuleSql {

	private OtherModuleSql() {
	}

	/** The rows of a query as a DBSets (lower-case field names, cursor before the first row). */
	public static DBSets query(String sql, Object... args) throws UserException {
		try (Connection conn = DBTools.getConnection();
				PreparedStatement ps = prepare(conn, sql, args);
				ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			int n = md.getColumnCount();
			String[] names = new String[n];
			int[] types = new int[n];
			DBSets db = new DBSets();
			for (int i = 0; i < n; i++) {
				names[i] = md.getColumnLabel(i + 1).toLowerCase();
				types[i] = typeCode(md.getColumnType(i + 1), md.getScale(i + 1));
				db.addField(names[i], types[i]);
			}
			while (rs.next()) {
				db.newRecord();
				for (int i = 0; i < n; i++)
					db.setValue(names[i], types[i] == 20 ? rs.getTimestamp(i + 1)
							: types[i] == 0 ? rs.getString(i + 1) : rs.getBigDecimal(i + 1));
			}
			db.isEmpty(); // back to before the first row, like a set from DBTools.getDBSets
			return db;
		} catch (SQLException e) {
			throw new UserException("err001", e);
		}
	}

	/**
	 * The non-null values of the query's first column joined with commas, each written between
	 * two quote strings (a quote inside a value doubled); "" when there is no row.
	 */
	public static String joined(String quote, String sql, Object... args) throws UserException {
		try (Connection conn = DBTools.getConnection();
				PreparedStatement ps = prepare(conn, sql, args);
				ResultSet rs = ps.executeQuery()) {
			StringBuilder sb = new StringBuilder();
			while (rs.next()) {
				String v = rs.getString(1);
				if (v == null)
					continue;
				if (sb.length() > 0)
					sb.append(',');
				sb.append(quote).append(quote.equals("") ? v : v.replace(quote, quote + quote)).append(quote);
			}
			return sb.toString();
		} catch (SQLException e) {
			throw new UserException("err001", e);
		}
	}

	/** Runs an UPDATE/INSERT/DELETE and commits it; returns the row count. */
	public static int update(String sql, Object... args) throws UserException {
		try (Connection conn = DBTools.getConnection(); PreparedStatement ps = prepare(conn, sql, args)) {
			int n = ps.executeUpdate();
			if (!conn.getAutoCommit())
				conn.commit();
			return n;
		} catch (SQLException e) {
			throw new UserException("err001", e);
		}
	}

	private static PreparedStatement prepare(Connection conn, String sql, Object[] args) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
		} catch (SQLException e) {
			ps.close();
			throw e;
		}
		return ps;
	}

	/** DBSets type code of a column: 20 date, 10 whole number, 11 decimal, 0 text. */
	private static int typeCode(int sqlType, int scale) {
		switch (sqlType) {
		case Types.DATE: case Types.TIME: case Types.TIMESTAMP:
		case Types.TIME_WITH_TIMEZONE: case Types.TIMESTAMP_WITH_TIMEZONE:
			return 20;
		case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
			return 10;
		case Types.NUMERIC: case Types.DECIMAL:
			return scale == 0 ? 10 : 11;
		case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
			return 11;
		default:
			return 0;
		}
	}
}
