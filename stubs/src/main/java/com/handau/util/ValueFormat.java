// Stand-in for the in-house framework's com.handau.util.ValueFormat: numbers as text with a
// DecimalFormat pattern, rounded half-up (default pattern "#####0.00", for money fields).
package com.handau.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class ValueFormat {
	public static String formatNumber(double v, String pattern) {
		DecimalFormat f = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
		f.setRoundingMode(RoundingMode.HALF_UP);
		return f.format(BigDecimal.valueOf(v));
	}

	public static String formatNumber(double v) {
		return formatNumber(v, "#####0.00");
	}
}
