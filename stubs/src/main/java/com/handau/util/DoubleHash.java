// Stand-in for the in-house framework's com.handau.util.DoubleHash: sums of doubles by key (kept in
// the order keys first appear) with its own iterator; Serializable since it is stored in a DBSets.
package com.handau.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class DoubleHash implements Serializable {
	private static final long serialVersionUID = 1L;
	private final LinkedHashMap<String, Double> values = new LinkedHashMap<>();
	private ArrayList<String> keys;
	private int pos = -1;

	public void valueSum(String key, double v) {
		values.merge(key, v, Double::sum);
	}

	public void put(String key, double v) {
		values.put(key, v);
	}

	public double get(String key) {
		Double v = values.get(key);
		return v == null ? 0 : v;
	}

	public int size() {
		return values.size();
	}

	/** Starts the iteration again, over the keys held now. */
	public void reFresh() {
		keys = null;
		pos = -1;
	}

	public boolean next() {
		if (keys == null)
			keys = new ArrayList<>(values.keySet());
		if (pos < keys.size())
			pos++;
		return pos < keys.size();
	}

	public String getCurKey() {
		return keys.get(pos);
	}

	public double getCurVal() {
		return get(getCurKey());
	}

	public String toString() {
		return values.toString();
	}
}
