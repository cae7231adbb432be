// Stand-in for the in-house framework's com.handau.gen.codeseq.CodeSeqUtil: a zero-padded counter of
// the given number of digits per key ("payNote_IMyyMM" and the like), kept in the table
// ctms_code_seq, which this class creates when it is missing.
package com.handau.gen.codeseq;

import com.handau.util.UserException;
import com.handau.util.db.DBTools;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

public class CodeSeqUtil {
	private static final Set<String> ready = new HashSet<>();

	/** The next value of the key's counter, on its own auto-commit connection. */
	public static String getPK(String key, int length) throws UserException {
		try (Connection conn = DBTools.getConnection()) {
			return getPK(key, length, conn, null);
		} catch (SQLException e) {
			throw new UserException("err001", e);
		}
	}

	/** The next value of the key's counter, drawn on the caller's connection (its transaction). */
	public static String getPK(String key, int length, Connection conn, Object unused) throws UserException {
		try {
			createTable(conn.getMetaData().getURL());
			if (update(conn, "UPDATE ctms_code_seq SET seq_value=seq_value+1 WHERE seq_key=?", key) == 0)
				try {
					update(conn, "INSERT INTO ctms_code_seq (seq_key,seq_value) VALUES (?,1)", key);
				} catch (SQLException taken) {
					update(conn, "UPDATE ctms_code_seq SET seq_value=seq_value+1 WHERE seq_key=?", key);
				}
			try (PreparedStatement ps = conn.prepareStatement("SELECT seq_value FROM ctms_code_seq WHERE seq_key=?")) {
				ps.setString(1, key);
				try (ResultSet rs = ps.executeQuery()) {
					rs.next();
					return String.format("%0" + length + "d", rs.getLong(1));
				}
			}
		} catch (SQLException e) {
			throw new UserException("err001", e);
		}
	}

	private static int update(Connection conn, String sql, String key) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, key);
			return ps.executeUpdate();
		}
	}

	/** On a connection of its own, so that the DDL does not end a caller's transaction. */
	private static synchronized void createTable(String url) throws SQLException, UserException {
		if (ready.contains(url))
			return;
		try (Connection conn = DBTools.getConnection(); Statement st = conn.createStatement()) {
			st.execute("CREATE TABLE IF NOT EXISTS ctms_code_seq (seq_key VARCHAR2(100) PRIMARY KEY,"
					+ " seq_value NUMBER(12) NOT NULL)");
		}
		ready.add(url);
	}
}
