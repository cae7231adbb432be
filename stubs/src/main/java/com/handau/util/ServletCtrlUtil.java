// Stand-in for the in-house framework's com.handau.util.ServletCtrlUtil: the action side of the
// request flow kept by ServletFlowCtrl. An action runs as the flow element it was forwarded for (its
// act flag, its error page); reached by URL it runs as a one-element flow with the action_flag
// parameter as act flag.
package com.handau.util;

import com.handau.ums.dao.SysUsersDO;
import java.io.IOException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ServletCtrlUtil {
	private static final String HANDLE = "com.handau.util.ServletCtrlUtil";
	private HttpServletRequest req;
	private HttpServletResponse res;
	private final ServletFlowCtrl.Flow flow;
	private final ServletFlowCtrl.Element element;

	private ServletCtrlUtil(HttpServletRequest req, HttpServletResponse res, ServletFlowCtrl.Flow flow,
			ServletFlowCtrl.Element element) {
		this.req = req;
		this.res = res;
		this.flow = flow;
		this.element = element;
	}

	/** Run by ActionServlet.service: joins the flow that forwarded here, or starts a new one. */
	public static void prepare(HttpServletRequest req, HttpServletResponse res) {
		ServletFlowCtrl.Flow f = ServletFlowCtrl.Flow.joined(req);
		if (f == null)
			f = ServletFlowCtrl.Flow.start(req,
					new ServletFlowCtrl.Element(req.getServletPath(), req.getParameter("action_flag"), "", false));
		req.setAttribute(HANDLE, new ServletCtrlUtil(req, res, f, f.current));
	}

	/** This request's flow handle, or null when no user is signed in. */
	public static ServletCtrlUtil getCurrCtrlUtil(HttpServletRequest req, HttpServletResponse res) {
		if (ServletFlowCtrl.sessionUser(req) == null)
			return null;
		if (!(req.getAttribute(HANDLE) instanceof ServletCtrlUtil))
			prepare(req, res);
		ServletCtrlUtil u = (ServletCtrlUtil) req.getAttribute(HANDLE);
		u.req = req;
		u.res = res;
		return u;
	}

	/** Sends the browser to the sign-in page. */
	public static void lostSession(HttpServletRequest req, HttpServletResponse res) throws IOException {
		ServletFlowCtrl.lostSession(req, res);
	}

	public String getCurrentActFlag() {
		return element.actFlag;
	}

	/** Continues with the next queued element; does nothing once the flow has ended. */
	public void toNextPage() {
		try {
			flow.toNext(req, res);
		} catch (ServletException | IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Shows this element's error page (util/SysInfoDialog.jsp when it has none) and ends the flow. */
	public void toErrorPage() {
		try {
			flow.toEnd(req, res, element.errorPage);
		} catch (ServletException | IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public HttpServletRequest getCurrentReq() {
		return req;
	}

	public HttpSession getCurrentSession() {
		return req.getSession();
	}

	public String getParameter(String name) {
		return req.getParameter(name);
	}

	public String getCurrUserID() {
		SysUsersDO u = ServletFlowCtrl.sessionUser(req);
		return u == null ? null : u.getUserId();
	}

	/** The user's company id (empty for terminal staff) followed by "%". */
	public String getCurrCompany() {
		SysUsersDO u = ServletFlowCtrl.sessionUser(req);
		return u == null ? null : u.getCompanyId() + "%";
	}
}
