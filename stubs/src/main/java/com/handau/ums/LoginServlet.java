// Stand-in for the user-management module's sign-in: /login?user_id=...[&next=...] loads the sys_users
// row and the user's right codes (sys_user_rights), puts the user in the session and redirects to next
// (a path in this web application) or answers "signed in". No password: a plain stand-in.
package com.handau.ums;

import com.handau.ums.dao.SysUsersDO;
import com.handau.util.db.DBSets;
import com.handau.util.db.OtherModuleSql;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LoginServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		req.setCharacterEncoding("UTF-8");
		String userId = req.getParameter("user_id");
		SysUsersDO user = userId == null ? null : load(userId.trim());
		HttpSession session = req.getSession();
		res.setContentType("text/plain; charset=UTF-8");
		if (user == null) {
			session.removeAttribute(SysUsersDO.SESSION_KEY);
			res.setStatus(HttpServletResponse.SC_FORBIDDEN);
			res.getWriter().println("unknown user: " + (userId == null ? "" : userId));
			return;
		}
		session.setAttribute(SysUsersDO.SESSION_KEY, user);
		String next = req.getParameter("next");
		if (next != null && !next.trim().isEmpty())
			res.sendRedirect(req.getContextPath() + "/" + next.trim().replaceFirst("^/+", ""));
		else
			res.getWriter().println("signed in: " + user.getUserId());
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		doGet(req, res);
	}

	/** The user with its right codes, or null when there is no such user. */
	private SysUsersDO load(String userId) throws ServletException {
		try {
			DBSets u = OtherModuleSql.query("SELECT user_id, company_id FROM sys_users WHERE user_id = ?", userId);
			if (!u.next())
				return null;
			Set<String> rights = new HashSet<>();
			DBSets r = OtherModuleSql.query("SELECT right_code FROM sys_user_rights WHERE user_id = ?", u.getStringValue("user_id"));
			while (r.next())
				rights.add(r.getStringValue("right_code").trim());
			return new SysUsersDO(u.getStringValue("user_id"), u.getStringValue("company_id"), rights);
		} catch (Exception e) {
			throw new ServletException("sign-in failed for " + userId, e);
		}
	}
}
