// Stand-in for the in-house framework's com.handau.util.ServletFlowCtrl: the control side of the
// request flow. One flow per request, kept in a request attribute: a queue of elements (target, act
// flag, error page). toNextPage() takes the next element: a .jsp target is forwarded to /<target>, a
// servlet name is forwarded to /<name> with that element current, and a URL element (5-argument form
// with true) is a redirect to <context>/<url>. A controller reached in a flow queues its elements right
// after its own, so they run before what was queued behind it.
package com.handau.util;

import com.handau.ums.dao.SysUsersDO;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ServletFlowCtrl {
	static final String MESSAGE_PAGE = "util/SysInfoDialog.jsp";
	private static final String FLOW = "com.handau.util.flow";
	private static final String HANDLE = "com.handau.util.ServletFlowCtrl";

	/** One queued step. */
	static final class Element {
		final String target, actFlag, errorPage;
		final boolean redirect;
		boolean claimed;

		Element(String target, String actFlag, String errorPage, boolean redirect) {
			this.target = target;
			this.actFlag = actFlag;
			this.errorPage = errorPage;
			this.redirect = redirect;
		}
	}

	/** The flow of one request. */
	static final class Flow {
		final List<Element> queue = new ArrayList<>();
		int next;
		Element current;
		boolean ended;

		/** The flow whose servlet element was just forwarded here (claimed now), else null. */
		static Flow joined(HttpServletRequest req) {
			Flow f = (Flow) req.getAttribute(FLOW);
			if (f == null || f.current == null || f.current.claimed || f.current.redirect)
				return null;
			f.current.claimed = true;
			return f;
		}

		static Flow start(HttpServletRequest req, Element current) {
			Flow f = new Flow();
			f.current = current;
			if (current != null)
				current.claimed = true;
			req.setAttribute(FLOW, f);
			return f;
		}

		void toNext(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
			if (ended || next >= queue.size())
				return;
			Element e = queue.get(next++);
			current = e;
			if (e.redirect) {
				ended = true;
				res.sendRedirect(req.getContextPath() + "/" + encode(path(e.target)));
			} else
				forward(req, res, e.target);
		}

		/** Shows page (or the message page when it is empty) and ends the flow. */
		void toEnd(HttpServletRequest req, HttpServletResponse res, String page) throws ServletException, IOException {
			if (ended)
				return;
			ended = true;
			if (!res.isCommitted())
				forward(req, res, page == null || page.isEmpty() ? MESSAGE_PAGE : page);
		}

		private static void forward(HttpServletRequest req, HttpServletResponse res, String target)
				throws ServletException, IOException {
			req.getRequestDispatcher("/" + path(target)).forward(req, res);
		}

		private static String path(String target) {
			return target.startsWith("/") ? target.substring(1) : target;
		}

		/** Percent-encodes what may not stand in a Location header (spaces, non-ASCII). */
		private static String encode(String url) {
			StringBuilder sb = new StringBuilder();
			for (byte b : url.getBytes(StandardCharsets.UTF_8))
				if (b > 32 && b < 127 && "\"<>\\^`{|}".indexOf(b) < 0)
					sb.append((char) b);
				else
					sb.append('%').append(String.format("%02X", b & 0xff));
			return sb.toString();
		}
	}

	private final HttpServletRequest req;
	private final HttpServletResponse res;
	private final Flow flow;
	private final Element element;
	private int insertAt;

	private ServletFlowCtrl(HttpServletRequest req, HttpServletResponse res, Flow flow, Element element) {
		this.req = req;
		this.res = res;
		this.flow = flow;
		this.element = element;
		this.insertAt = flow.next;
	}

	/** Run by ControlServlet.service: joins the flow that forwarded here, or starts a new one. */
	public static void prepare(HttpServletRequest req, HttpServletResponse res) {
		Flow f = Flow.joined(req);
		ServletFlowCtrl c = f == null ? new ServletFlowCtrl(req, res, Flow.start(req, null), null)
				: new ServletFlowCtrl(req, res, f, f.current);
		req.setAttribute(HANDLE, c);
	}

	/** This request's flow handle, as prepared by ControlServlet.service. */
	public static ServletFlowCtrl getCurrFlowCtrl(HttpServletRequest req, HttpServletResponse res) {
		if (!(req.getAttribute(HANDLE) instanceof ServletFlowCtrl))
			prepare(req, res);
		return (ServletFlowCtrl) req.getAttribute(HANDLE);
	}

	/** Sends the browser to the sign-in page. */
	public static void lostSession(HttpServletRequest req, HttpServletResponse res) throws IOException {
		res.sendRedirect(req.getContextPath() + "/login");
	}

	/** The act flag of this controller's flow element, or the action_flag parameter when reached by URL. */
	public String getControlActFlag() {
		return element != null ? element.actFlag : req.getParameter("action_flag");
	}

	public void addFlowElement(String target, String actFlag, String errorPage) {
		flow.queue.add(insertAt++, new Element(target, actFlag, errorPage, false));
	}

	public void addFlowElement(String target, String actFlag, String errorPage, String unused) {
		addFlowElement(target, actFlag, errorPage);
	}

	/** With redirect true, target is a URL (with query string) the browser is sent to. */
	public void addFlowElement(String target, String actFlag, String errorPage, String unused, boolean redirect) {
		flow.queue.add(insertAt++, new Element(target, actFlag, errorPage, redirect));
	}

	public void toNextPage() throws ServletException, IOException {
		flow.toNext(req, res);
	}

	/** Shows util/SysInfoDialog.jsp with errmsg = code and ends the flow. */
	public void toMessagePage(String code) throws ServletException, IOException {
		req.setAttribute("errmsg", code);
		flow.toEnd(req, res, MESSAGE_PAGE);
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

	/** The parameter, or null when it is missing or blank. */
	public String getStringParameter(String name) {
		String v = req.getParameter(name);
		return v == null || v.trim().isEmpty() ? null : v;
	}

	/** The parameter as an Integer, or null when it is missing, blank or not a whole number. */
	public Integer getIntegerParameter(String name) {
		String v = getStringParameter(name);
		try {
			return v == null ? null : Integer.valueOf(v.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The user's company id (empty for terminal staff) followed by "%". */
	public String getCurrCompany() {
		SysUsersDO u = sessionUser(req);
		return u == null ? null : u.getCompanyId() + "%";
	}

	static SysUsersDO sessionUser(HttpServletRequest req) {
		HttpSession s = req.getSession(false);
		return s == null ? null : (SysUsersDO) s.getAttribute(SysUsersDO.SESSION_KEY);
	}
}
