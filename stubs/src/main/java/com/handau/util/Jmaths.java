// Stand-in for the in-house framework's com.handau.util.Jmaths: number formatting with grouping
// commas (default pattern "###,###,##0.00"), rounded half-up as ValueFormat does.
package com.handau.util;

public class Jmaths {
	public static String formatNumber(double v, String pattern) {
		return ValueFormat.formatNumber(v, pattern);
	}

	public static String formatNumber(double v) {
		return ValueFormat.formatNumber(v, "###,###,##0.00");
	}
}
