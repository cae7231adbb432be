// Stand-in for the in-house framework's com.handau.util.db.DBTranscation (sic): a transaction on one
// connection (auto-commit off), or a wrapper of a caller's connection that it never closes. There is
// no close(): commit() and rollback() end the transaction and release the connection; a later
// rollback() does nothing.
package com.handau.util.db;

import com.handau.util.UserException;
import java.sql.Connection;
import java.sql.SQLException;

public class DBTranscation {
	private Connection conn;
	private final boolean owned;

	private DBTranscation(Connection conn, boolean owned) {
		this.conn = conn;
		this.owned = owned;
	}

	public static DBTranscation getInstance() throws UserException {
		Connection conn = DBTools.getConnection();
		try {
			conn.setAutoCommit(false);
		} catch (SQLException e) {
			DBTools.close(conn);
			throw new UserException("err120", e);
		}
		return new DBTranscation(conn, true);
	}

	public static DBTranscation getInstance(Connection conn) {
		return new DBTranscation(conn, false);
	}

	public Connection getConn() {
		return conn;
	}

	public DBSets getDBSets(String user, String sql, Object... args) throws UserException {
		return DBTools.query(open(), sql, 0, -1, args);
	}

	public void insertDB(DBSets set, String table, String user) throws UserException {
		DBTools.write(open(), 'I', set, table);
	}

	public void updateDB(DBSets set, String table, String user) throws UserException {
		DBTools.write(open(), 'U', set, table);
	}

	public void deleteDB(DBSets set, String table, String user) throws UserException {
		DBTools.write(open(), 'D', set, table);
	}

	public void commit() throws UserException {
		end(true);
	}

	public void rollback() throws UserException {
		end(false);
	}

	private Connection open() throws UserException {
		if (conn == null)
			throw new UserException("err120");
		return conn;
	}

	private void end(boolean commit) throws UserException {
		if (conn == null)
			return;
		try {
			if (!conn.getAutoCommit()) {
				if (commit)
					conn.commit();
				else
					conn.rollback();
			}
		} catch (SQLException e) {
			DBTools.LOG.severe((commit ? "commit" : "rollback") + " failed: " + e.getMessage());
			throw new UserException("err001", e);
		} finally {
			if (owned)
				DBTools.close(conn);
			conn = null;
		}
	}
}
