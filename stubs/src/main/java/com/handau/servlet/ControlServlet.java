// Stand-in for the in-house framework's com.handau.servlet.ControlServlet: base of the controller
// servlets. service() reads parameters as UTF-8 and prepares the request flow for
// ServletFlowCtrl.getCurrFlowCtrl (no doGet/doPost dispatch); getUser gives the signed-in user;
// setReqForm copies request parameters into a one-row DBSets kept as a request attribute.
package com.handau.servlet;

import com.handau.ums.dao.SysUsersDO;
import com.handau.util.DateUtil;
import com.handau.util.ServletFlowCtrl;
import com.handau.util.db.DBField;
import com.handau.util.db.DBSets;
import com.handau.util.logging.MyLogger;
import java.io.IOException;
import java.math.BigDecimal;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ControlServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	protected MyLogger myLog = new MyLogger(getClass().getName());

	public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		req.setCharacterEncoding("UTF-8");
		ServletFlowCtrl.prepare(req, res);
	}

	/** The signed-in user, or null when the session holds none. */
	public SysUsersDO getUser(ServletFlowCtrl flowCtrl) {
		HttpSession s = flowCtrl.getCurrentReq().getSession(false);
		return s == null ? null : (SysUsersDO) s.getAttribute(SysUsersDO.SESSION_KEY);
	}

	/** A one-row DBSets of text fields named in params, from the request, as request attribute attr. */
	public DBSets setReqForm(String attr, String[] params, HttpServletRequest req) {
		DBField[] fields = new DBField[params.length];
		for (int i = 0; i < params.length; i++)
			fields[i] = new DBField(params[i], 0);
		return setReqForm(attr, fields, req);
	}

	/**
	 * A one-row DBSets of the typed fields (null slots skipped), from the request, as request attribute
	 * attr. Type 20 becomes a Timestamp and type 12 a BigDecimal (null when blank); others stay text.
	 */
	public DBSets setReqForm(String attr, DBField[] fields, HttpServletRequest req) {
		DBSets db = new DBSets();
		for (DBField f : fields)
			if (f != null)
				db.addField(f.getName(), f.getType());
		db.newRecord();
		for (DBField f : fields)
			if (f != null) {
				String v = req.getParameter(f.getName());
				boolean blank = v == null || v.trim().isEmpty();
				if (f.getType() == 20)
					db.setValue(f.getName(), blank ? null : DateUtil.strToTimestamp(v));
				else if (f.getType() == 12)
					db.setValue(f.getName(), blank ? null : new BigDecimal(v.trim()));
				else
					db.setValue(f.getName(), v);
			}
		req.setAttribute(attr, db);
		return db;
	}
}
