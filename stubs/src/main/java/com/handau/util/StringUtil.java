// Stand-in for the in-house framework's com.handau.util.StringUtil: empty-string check, literal
// replacement, and a Timestamp as an Oracle date literal in SQL text.
package com.handau.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class StringUtil {
	/** null for null or blank, otherwise the string. */
	public static String noEmptyString(String s) {
		return s == null || s.trim().isEmpty() ? null : s;
	}

	/** Replaces every occurrence of find, taken literally. */
	public static String replaceString(String src, String find, String repl) {
		return src == null || find == null || find.isEmpty() ? src : src.replace(find, repl == null ? "" : repl);
	}

	/** The day alone, TO_DATE('yyyy-MM-dd','YYYY-MM-DD'), as SQL text; "NULL" for null. */
	public static String toSQLdate(Timestamp ts) {
		if (ts == null)
			return "NULL";
		return "TO_DATE('" + new SimpleDateFormat("yyyy-MM-dd").format(ts) + "','YYYY-MM-DD')";
	}
}
