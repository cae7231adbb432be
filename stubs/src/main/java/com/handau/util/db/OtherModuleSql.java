package com.handau.util.db;

import com.handau.util.UserException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stands in for no class of the application. It is the small JDBC helper shared by the stand-ins for
 * the application's other modules (com.handau.ctms.*) and the sign-in: it runs their own SQL on a connection from
 * DBTools, binds every value as a parameter, and closes the connection. SQL errors become
 * UserException("err001", cause), as they do in DBTools.
 */
public final class OtherModuleSql {

	private OtherModuleSql() {
	}

	/** The rows of a query as a DBSets, loaded as DBTools loads them (cursor before the first row). */
	public static DBSets query(String sql, Object... args) throws UserException {
		Connection conn = DBTools.getConnection();
		try {
			return DBTools.query(conn, sql, 0, -1, args);
		} finally {
			DBTools.close(conn);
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
}
