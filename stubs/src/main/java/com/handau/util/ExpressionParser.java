// Stand-in for the in-house framework's com.handau.util.ExpressionParser: evaluates a fare expression
// (numbers, + - * / ( ), single-quoted strings, comparisons and ?:) with Apache Commons JEXL, limited
// to plain expressions. Division is decimal. A bad expression throws.
package com.handau.util;

import java.math.BigDecimal;
import java.math.MathContext;
import org.apache.commons.jexl3.JexlArithmetic;
import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlFeatures;
import org.apache.commons.jexl3.MapContext;

public class ExpressionParser {
	private static final JexlFeatures FEATURES = new JexlFeatures().localVar(false).loops(false)
			.lambda(false).methodCall(false).newInstance(false).structuredLiteral(false).annotation(false)
			.pragma(false).sideEffect(false).sideEffectGlobal(false).arrayReferenceExpr(false).register(false);
	private static final JexlEngine JEXL = new JexlBuilder().arithmetic(new DecimalArithmetic(true, null, Integer.MIN_VALUE))
			.features(FEATURES).strict(true).safe(false).silent(false).cache(256).create();

	public double evaluate(String exp) {
		Object v = JEXL.createExpression(exp).evaluate(new MapContext());
		if (v instanceof Number)
			return ((Number) v).doubleValue();
		if (v instanceof String)
			return Double.parseDouble(((String) v).trim());
		throw new IllegalArgumentException("not a number: " + exp);
	}

	/** The value formatted by a DecimalFormat pattern, rounded half-up. */
	public String evaluate(String exp, String pattern) {
		return ValueFormat.formatNumber(evaluate(exp), pattern);
	}

	/** JEXL arithmetic whose division is decimal (7/2 is 3.5, not 3). */
	public static class DecimalArithmetic extends JexlArithmetic {
		public DecimalArithmetic(boolean strict, MathContext context, int scale) {
			super(strict, context, scale);
		}

		protected JexlArithmetic createWithOptions(boolean strict, MathContext context, int scale) {
			return new DecimalArithmetic(strict, context, scale);
		}

		public Object divide(Object left, Object right) {
			if (!(left instanceof Number || left instanceof String) || !(right instanceof Number || right instanceof String))
				return super.divide(left, right);
			BigDecimal r = toBigDecimal(right);
			if (r.signum() == 0)
				throw new ArithmeticException("division by zero");
			return toBigDecimal(left).divide(r, MathContext.DECIMAL64);
		}
	}
}
