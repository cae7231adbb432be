// Stand-in for the in-house framework's com.handau.util.DateUtil: current time, form dates
// (yyyy-MM-dd) to Timestamp, and whole-day differences.
package com.handau.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
	public static Timestamp getNowTimestamp() {
		return new Timestamp(System.currentTimeMillis());
	}

	/** A form date "yyyy-MM-dd" (or "yyyy-MM-dd HH:mm:ss") as a Timestamp; null for null or blank. */
	public static Timestamp strToTimestamp(String s) {
		if (s == null || s.trim().isEmpty())
			return null;
		s = s.trim();
		return s.length() <= 10 ? Timestamp.valueOf(LocalDate.parse(s).atStartOfDay()) : Timestamp.valueOf(s);
	}

	/** The current time in a SimpleDateFormat pattern. */
	public static String getNowStr(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/** The current time moved by monthOffset months, in a SimpleDateFormat pattern. */
	public static String getAnotherMonthStr(String pattern, int monthOffset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, monthOffset);
		return new SimpleDateFormat(pattern).format(c.getTime());
	}

	/** Calendar days from b to a (a - b); 0 on the same day. */
	public static int compareDays(Timestamp a, Timestamp b) {
		return (int) ChronoUnit.DAYS.between(b.toLocalDateTime().toLocalDate(), a.toLocalDateTime().toLocalDate());
	}
}
