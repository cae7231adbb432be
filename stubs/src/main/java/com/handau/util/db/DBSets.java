// Stand-in for the in-house framework's com.handau.util.db.DBSets: an in-memory record set with a
// cursor and per-field metadata (type code, key, read-only, raw SQL text), filled by a query or by
// newRecord/setValue, and written by DBTools/DBTranscation.
package com.handau.util.db;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DBSets implements Serializable {
	private static final long serialVersionUID = 1L;

	final List<String> names = new ArrayList<>();
	final List<Integer> types = new ArrayList<>();
	final List<Object[]> rows = new ArrayList<>();
	private final Map<String, Integer> index = new HashMap<>();
	private final Set<String> keys = new HashSet<>();
	private final Set<String> readOnlys = new HashSet<>();
	private final Map<String, String> sqlStrs = new HashMap<>();
	/** -1 before the first next(); reads there fall back to row 0. */
	private int cursor = -1;

	public DBSets() {
	}

	public void addField(String name, int type) {
		Integer i = index.get(name.toLowerCase());
		if (i != null) {
			types.set(i, type);
			return;
		}
		index.put(name.toLowerCase(), names.size());
		names.add(name);
		types.add(type);
		for (int r = 0; r < rows.size(); r++) {
			Object[] row = rows.get(r);
			Object[] wider = new Object[names.size()];
			System.arraycopy(row, 0, wider, 0, row.length);
			rows.set(r, wider);
		}
	}

	public void addPkField(String name, int type) {
		addField(name, type);
		isPK(name);
	}

	public void isPK(String name) {
		keys.add(name.toLowerCase());
	}

	public void readOnly(String name) {
		readOnlys.add(name.toLowerCase());
	}

	public void needUpdate(String name) {
		readOnlys.remove(name.toLowerCase());
	}

	public Enumeration<String> getFieldNames() {
		return Collections.enumeration(new ArrayList<>(names));
	}

	public void newRecord() {
		rows.add(new Object[names.size()]);
		cursor = rows.size() - 1;
	}

	public boolean next() {
		if (cursor < rows.size())
			cursor++;
		return cursor < rows.size();
	}

	public boolean isEmpty() {
		cursor = -1;
		return rows.isEmpty();
	}

	public boolean last() {
		cursor = rows.size() - 1;
		return !rows.isEmpty();
	}

	public Object getValue(String name) {
		Integer i = index.get(name.toLowerCase());
		Object[] row = currentRow();
		return i == null || row == null ? null : row[i];
	}

	public String getStringValue(String name) {
		Object v = getValue(name);
		if (v == null)
			return "";
		return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
	}

	/** Type 11 (money) gives the value with two decimals; other types as getStringValue(name). */
	public String getStringValue(String name, int type) {
		String s = getStringValue(name);
		if (type != 11 || s.equals(""))
			return s;
		return new BigDecimal(s.trim()).setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	public void setValue(String name, Object value) {
		Integer i = index.get(name.toLowerCase());
		Object[] row = currentRow();
		if (i != null && row != null)
			row[i] = value;
	}

	/** A raw SQL expression for the field in every row; on a key field it is the whole WHERE. */
	public void setSqlStr(String name, String sql) {
		sqlStrs.put(name.toLowerCase(), sql);
	}

	private Object[] currentRow() {
		int r = cursor < 0 ? 0 : cursor;
		return r < rows.size() ? rows.get(r) : null;
	}

	boolean isKey(int i) {
		return keys.contains(names.get(i).toLowerCase());
	}

	boolean isReadOnly(int i) {
		return readOnlys.contains(names.get(i).toLowerCase());
	}

	String sqlStr(int i) {
		return sqlStrs.get(names.get(i).toLowerCase());
	}

	/** Adds a field read from a query; a repeated label keeps one field (DBTools keeps its last non-null value). */
	int queryField(String label, int type) {
		addField(label, type);
		return index.get(label.toLowerCase());
	}
}
