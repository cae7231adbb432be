// Stand-in for the in-house framework's com.handau.util.StringSpliter: splits a string at a literal
// separator, keeping empty fields (";20;GP;0;4" gives "", "20", "GP", "0", "4").
package com.handau.util;

import java.util.NoSuchElementException;
import java.util.regex.Pattern;

public class StringSpliter {
	private final String[] parts;
	private int pos;

	public StringSpliter(String s, String sep) {
		parts = s == null ? new String[0] : s.split(Pattern.quote(sep), -1);
	}

	public boolean hasMore() {
		return pos < parts.length;
	}

	public String next() {
		if (!hasMore())
			throw new NoSuchElementException("no more fields");
		return parts[pos++];
	}
}
