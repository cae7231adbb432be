package com.handau.ctms.bms.manifest;

import com.handau.util.db.OtherModuleSql;
import com.handau.servlet.ActionServlet;
import com.handau.util.ServletCtrlUtil;
import com.handau.util.UserException;
import com.handau.util.db.DBSets;
import com.handau.util.logging.LogLevel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the manifest action servlet of the application's bms module, which is not in this
 * repository. Only the act flags the fare module's flows queue: "query" and "query_for_CS" list
 * bms_manifest_hd by the criteria Hashtable BlFareCtrl puts in request attribute selCriteria /
 * selCriteria_for_CS, into request attribute manifestList / manifestList_for_CS.
 */
public class BmsManifestAct extends ActionServlet {

	/** Rows on a page; as in the module's own queries, only results of more rows are paged. */
	private static final int PAGE_ROWS = 15;

	private static final Pattern ORDER_BY_LIST = Pattern.compile(
		"\\s*[\\w$#.]+(\\s+(?i:asc|desc))?(\\s*,\\s*[\\w$#.]+(\\s+(?i:asc|desc))?)*\\s*");

	/** Criteria compared with LIKE '%value%'. */
	private static final String[][] LIKE_KEYS = {
		{"manifest_no", "M.manifest_no LIKE ?"},
		{"manifest_type", "M.manifest_type LIKE ?"},
		{"voyage_no", "M.voyage_no LIKE ?"},
		{"bl_no", "EXISTS (SELECT 1 FROM bms_bill_lading B WHERE B.manifest_no = M.manifest_no AND B.bl_no LIKE ?)"},
		{"container_no", "EXISTS (SELECT 1 FROM bms_bill_lading B, bms_bl_containers_dt C"
			+ " WHERE B.manifest_no = M.manifest_no AND C.bl_no = B.bl_no AND C.container_no LIKE ?)"}};

	/** Criteria compared for equality. */
	private static final String[][] EQUAL_KEYS = {
		{"status", "M.status = ?"},
		{"f_status", "M.f_status = ?"},
		{"cf_status", "M.cf_status = ?"},
		{"trade_type", "M.trade_type = ?"},
		{"ship_id", "M.ship_id = ?"},
		{"company_id", "EXISTS (SELECT 1 FROM bms_bill_lading B WHERE B.manifest_no = M.manifest_no AND B.company_id = ?)"}};

	/** Date criteria, yyyy-MM-dd, both ends inclusive. */
	private static final String[][] DATE_KEYS = {
		{"st_date1", "TRUNC(M.st_date) >= ?"},
		{"st_date2", "TRUNC(M.st_date) <= ?"},
		{"ar_date1", "TRUNC(M.ar_date) >= ?"},
		{"ar_date2", "TRUNC(M.ar_date) <= ?"}};

	public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		myLog.log(LogLevel.FINE, "BmsManifestAct start...");
		super.service(req, res);
		ServletCtrlUtil flowCtrl = ServletCtrlUtil.getCurrCtrlUtil(req, res);
		if (flowCtrl == null) {
			myLog.log(LogLevel.WARNING, "BmsManifestAct will cancel due to session lost.");
			ServletCtrlUtil.lostSession(req, res);
			return;
		}
		String actFlag = flowCtrl.getCurrentActFlag();
		if (actFlag != null) {
			if (actFlag.equals("query"))
				doQuery(flowCtrl, "selCriteria", "manifestList");
			else if (actFlag.equals("query_for_CS"))
				doQuery(flowCtrl, "selCriteria_for_CS", "manifestList_for_CS");
		}
	}

	/*
	 * Lists the manifests matching the criteria Hashtable in request attribute criteriaName into
	 * request attribute listName. A customer user (company criterion, or the user's company) sees
	 * only manifests with a bill of a company under that code; page (Integer) pages results of more
	 * than 15 rows and then sets record_sum; orderBy is a column list.
	 */
	private void doQuery(ServletCtrlUtil flowCtrl, String criteriaName, String listName) {
		HttpServletRequest req = flowCtrl.getCurrentReq();
		try {
			Object o = req.getAttribute(criteriaName);
			if (!(o instanceof Hashtable))
				throw new UserException("err112");
			Hashtable hs = (Hashtable) o;
			StringBuilder sql = new StringBuilder("SELECT M.*,S.chn_name AS ship_name FROM bms_manifest_hd M"
				+ " LEFT JOIN gen_ship S ON S.ship_id = M.ship_id WHERE 1=1");
			List<Object> args = new ArrayList<Object>();
			for (String[] k : LIKE_KEYS)
				if (!text(hs, k[0]).equals(""))
					add(sql, args, k[1], "%" + text(hs, k[0]) + "%");
			for (String[] k : EQUAL_KEYS)
				if (!text(hs, k[0]).equals(""))
					add(sql, args, k[1], text(hs, k[0]));
			for (String[] k : DATE_KEYS)
				if (!text(hs, k[0]).equals("")) {
					try {
						add(sql, args, k[1], java.sql.Date.valueOf(text(hs, k[0])));
					} catch (IllegalArgumentException e) {
						throw new UserException("err112");
					}
				}
			String company = hs.containsKey("company") ? text(hs, "company") : flowCtrl.getCurrCompany();
			if (company != null && company.endsWith("%"))
				company = company.substring(0, company.length() - 1);
			if (company != null && !company.equals(""))
				add(sql, args, "EXISTS (SELECT 1 FROM bms_bill_lading B WHERE B.manifest_no = M.manifest_no"
					+ " AND B.company_id LIKE ?)", company + "%");
			String orderBy = text(hs, "orderBy");
			orderBy = ORDER_BY_LIST.matcher(orderBy).matches() ? " ORDER BY " + orderBy.trim() : " ORDER BY manifest_no";

			int page;
			try {
				page = text(hs, "page").equals("") ? 0 : Integer.parseInt(text(hs, "page"));
			} catch (NumberFormatException e) {
				throw new UserException("err112");
			}
			DBSets db = null;
			if (page > 0) {
				int rNum = Integer.parseInt(OtherModuleSql.joined("", "SELECT COUNT(*) FROM (" + sql + ") X", args.toArray()));
				if (rNum > PAGE_ROWS) {
					req.setAttribute("record_sum", Integer.valueOf(rNum));
					args.add(Integer.valueOf((page - 1) * PAGE_ROWS));
					args.add(Integer.valueOf(PAGE_ROWS));
					db = OtherModuleSql.query(sql + orderBy + " OFFSET ? ROWS FETCH NEXT ? ROWS ONLY", args.toArray());
				}
			}
			if (db == null)
				db = OtherModuleSql.query(sql + orderBy, args.toArray());
			req.setAttribute(listName, db);
			flowCtrl.toNextPage();
		} catch (UserException ue) {
			req.setAttribute("errmsg", ue.getMessage());
			flowCtrl.toErrorPage();
		} catch (Exception ex) {
			myLog.log(LogLevel.SEVERE, ex.toString());
			ex.printStackTrace();
			req.setAttribute("expmsg", "exp100");
			flowCtrl.toErrorPage();
		}
	}

	private static String text(Hashtable hs, String key) {
		Object v = hs.get(key);
		return v == null ? "" : v.toString().trim();
	}

	private static void add(StringBuilder sql, List<Object> args, String condition, Object value) {
		sql.append(" AND ").append(condition);
		args.add(value);
	}
}
