// Part of the stand-in for the in-house framework's database layer (com.handau.util.db) on H2: rewrites,
// just before a statement runs, the Oracle forms H2 lacks. Oracle outer joins "a.x=b.y(+)" become
// "LEFT JOIN b ON a.x=b.y" in every SELECT block (subqueries, derived tables, UNION branches): the
// tables without (+) come first, joined with CROSS JOIN, then each (+) table with the conditions that
// carry its (+) as ON; every other condition stays in WHERE. "trunc(a)-trunc(b)" (Oracle: a number of
// days) becomes DATEDIFF(DAY,trunc(b),trunc(a)). A statement it cannot rewrite is returned unchanged.
package com.handau.util.db;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OracleSql {
	private static final Pattern NEEDED = Pattern.compile("\\(\\s*\\+\\s*\\)|(?i)\\)\\s*-\\s*trunc\\s*\\(");
	private static final Pattern TOKEN = Pattern.compile("\\s+|--[^\\n]*|/\\*.*?\\*/|'(?:[^']|'')*'|\"[^\"]*\""
			+ "|\\(\\s*\\+\\s*\\)|<>|!=|\\^=|>=|<=|\\|\\||\\.?[\\w$#]+(?:\\.[\\w$#]+)*(?:\\.\\*)?|.",
			Pattern.DOTALL | Pattern.UNICODE_CHARACTER_CLASS);
	private static final Set<String> WHERE_END = Set.of("GROUP", "HAVING", "ORDER", "CONNECT", "UNION",
			"INTERSECT", "MINUS", "EXCEPT");
	private static final String OUTER = "(+)";

	/** A token, or a parenthesised group when kids is not null. */
	private static final class Node {
		final String t;
		final List<Node> kids;

		Node(String t, List<Node> kids) {
			this.t = t;
			this.kids = kids;
		}

		boolean is(String word) {
			return kids == null && t.equalsIgnoreCase(word);
		}

		boolean subquery() {
			return kids != null && !kids.isEmpty() && kids.get(0).is("SELECT");
		}
	}

	private OracleSql() {
	}

	static String rewrite(String sql) {
		if (sql == null || !NEEDED.matcher(sql).find())
			return sql;
		List<Node> seq = parse(sql);
		return seq != null && process(seq) ? render(seq) : sql;
	}

	private static List<Node> parse(String sql) {
		Deque<List<Node>> open = new ArrayDeque<>();
		List<Node> cur = new ArrayList<>();
		Matcher m = TOKEN.matcher(sql);
		while (m.find()) {
			String t = m.group();
			if (t.isBlank() || t.startsWith("--") || t.startsWith("/*"))
				continue;
			if (t.equals("(")) {
				Node g = new Node("(", new ArrayList<>());
				cur.add(g);
				open.push(cur);
				cur = g.kids;
			} else if (t.equals(")")) {
				if (open.isEmpty())
					return null;
				cur = open.pop();
			} else
				cur.add(new Node(t, null));
		}
		return open.isEmpty() ? cur : null;
	}

	private static String render(List<Node> seq) {
		StringBuilder b = new StringBuilder();
		for (Node n : seq) {
			if (b.length() > 0)
				b.append(' ');
			b.append(n.kids == null ? n.t : "(" + render(n.kids) + ")");
		}
		return b.toString();
	}

	/** Rewrites the groups first (inner blocks), then this level; true if anything changed. */
	private static boolean process(List<Node> seq) {
		boolean changed = false;
		for (Node n : seq)
			if (n.kids != null)
				changed |= process(n.kids);
		for (int i = 0; i + 4 < seq.size(); i++)
			if (seq.get(i).is("trunc") && seq.get(i + 1).kids != null && seq.get(i + 2).is("-")
					&& seq.get(i + 3).is("trunc") && seq.get(i + 4).kids != null) {
				List<Node> args = new ArrayList<>(List.of(new Node("DAY", null), new Node(",", null), seq.get(i + 3),
						seq.get(i + 4), new Node(",", null), seq.get(i), seq.get(i + 1)));
				seq.subList(i, i + 5).clear();
				seq.addAll(i, List.of(new Node("DATEDIFF", null), new Node("(", args)));
				changed = true;
			}
		for (int i = 0; i < seq.size(); i++)
			if (seq.get(i).is("SELECT"))
				changed |= outerJoins(seq, i);
		return changed;
	}

	/** Rewrites the (+) joins of the SELECT block starting at seq[sel]; false if it has none or cannot. */
	private static boolean outerJoins(List<Node> seq, int sel) {
		int from = -1, where = -1, end = seq.size();
		for (int i = sel + 1; i < seq.size() && end == seq.size(); i++) {
			Node n = seq.get(i);
			if (n.kids != null)
				continue;
			if (from < 0 ? n.is("UNION") || n.is("INTERSECT") || n.is("MINUS") || n.is("EXCEPT") : n.is("JOIN"))
				return false;
			if (from < 0 && n.is("FROM"))
				from = i;
			else if (from >= 0 && where < 0 && n.is("WHERE"))
				where = i;
			else if (WHERE_END.contains(n.t.toUpperCase()))
				end = i;
		}
		if (where < 0)
			return false;
		List<List<Node>> items = split(seq.subList(from + 1, where));
		List<List<Node>> conds = conjuncts(seq.subList(where + 1, end));
		if (conds == null)
			return false;
		List<String> names = new ArrayList<>();
		for (List<Node> item : items) {
			Node last = item.isEmpty() ? null : item.get(item.size() - 1);
			names.add(last == null || last.kids != null ? null : qualifier(last.t + ".x"));
		}
		Map<Integer, List<List<Node>>> on = new LinkedHashMap<>();
		Map<Integer, Set<Integer>> needs = new HashMap<>();
		List<List<Node>> rest = new ArrayList<>();
		for (List<Node> cond : conds) {
			Set<String> outer = new HashSet<>();
			collect(cond, outer, true);
			if (outer.isEmpty()) {
				rest.add(cond);
				continue;
			}
			int t = outer.size() == 1 && !outer.contains(null) ? names.indexOf(outer.iterator().next()) : -1;
			if (t < 0)
				return false;
			on.computeIfAbsent(t, k -> new ArrayList<>()).add(cond);
			Set<String> refs = new HashSet<>();
			collect(cond, refs, false);
			for (String r : refs)
				if (names.indexOf(r) >= 0 && names.indexOf(r) != t)
					needs.computeIfAbsent(t, k -> new HashSet<>()).add(names.indexOf(r));
		}
		if (on.isEmpty())
			return false;
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++)
			if (!on.containsKey(i))
				order.add(i);
		while (!order.isEmpty() && order.size() < items.size()) {
			int placed = order.size();
			for (int t : on.keySet())
				if (!order.contains(t) && order.containsAll(needs.getOrDefault(t, Set.of())))
					order.add(t);
			if (order.size() == placed)
				return false;
		}
		if (order.isEmpty())
			return false;
		List<Node> out = new ArrayList<>();
		for (int k = 0; k < order.size(); k++) {
			int i = order.get(k);
			if (k > 0)
				out.addAll(words(on.containsKey(i) ? "LEFT JOIN" : "CROSS JOIN"));
			out.addAll(items.get(i));
			if (on.containsKey(i)) {
				out.add(new Node("ON", null));
				for (List<Node> cond : on.get(i)) {
					strip(cond);
					out.addAll(cond);
					out.add(new Node("AND", null));
				}
				out.remove(out.size() - 1);
			}
		}
		if (!rest.isEmpty()) {
			out.add(new Node("WHERE", null));
			for (List<Node> cond : rest) {
				out.addAll(cond);
				out.add(new Node("AND", null));
			}
			out.remove(out.size() - 1);
		}
		seq.subList(from + 1, end).clear();
		seq.addAll(from + 1, out);
		return true;
	}

	/** The FROM items, split at the top-level commas. */
	private static List<List<Node>> split(List<Node> part) {
		List<List<Node>> out = new ArrayList<>();
		out.add(new ArrayList<>());
		for (Node n : part)
			if (n.is(","))
				out.add(new ArrayList<>());
			else
				out.get(out.size() - 1).add(n);
		return out;
	}

	/** The WHERE conditions, split at the top-level ANDs (not the AND of BETWEEN); null on a top-level OR. */
	private static List<List<Node>> conjuncts(List<Node> part) {
		List<List<Node>> out = new ArrayList<>();
		List<Node> cur = new ArrayList<>();
		boolean between = false;
		for (Node n : part) {
			if (n.is("OR"))
				return null;
			if (n.is("BETWEEN"))
				between = true;
			else if (n.is("AND") && !between) {
				out.add(cur);
				cur = new ArrayList<>();
				continue;
			} else if (n.is("AND"))
				between = false;
			cur.add(n);
		}
		out.add(cur);
		return out;
	}

	/** Collects the qualifiers of the (+) columns (outer) or of every qualified column, outside subqueries. */
	private static void collect(List<Node> nodes, Set<String> into, boolean outer) {
		for (int i = 0; i < nodes.size(); i++) {
			Node n = nodes.get(i);
			if (n.kids != null) {
				if (!n.subquery())
					collect(n.kids, into, outer);
			} else if (outer && n.t.equals(OUTER))
				into.add(i > 0 ? qualifier(nodes.get(i - 1).t) : null);
			else if (!outer && Character.isLetter(n.t.charAt(0)) && n.t.indexOf('.') > 0)
				into.add(qualifier(n.t));
		}
	}

	/** "B.bl_no" gives "b", "ctms.bms_bill_lading.bl_no" gives "bms_bill_lading", "bl_no" gives null. */
	private static String qualifier(String column) {
		int dot = column.lastIndexOf('.');
		if (dot <= 0)
			return null;
		String q = column.substring(0, dot);
		return q.substring(q.lastIndexOf('.') + 1).toLowerCase();
	}

	private static void strip(List<Node> nodes) {
		nodes.removeIf(n -> n.kids == null && n.t.equals(OUTER));
		for (Node n : nodes)
			if (n.kids != null && !n.subquery())
				strip(n.kids);
	}

	private static List<Node> words(String text) {
		List<Node> out = new ArrayList<>();
		for (String w : text.split(" "))
			out.add(new Node(w, null));
		return out;
	}
}
