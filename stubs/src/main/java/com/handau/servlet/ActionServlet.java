// Stand-in for the in-house framework's com.handau.servlet.ActionServlet: base of the action servlets.
// service() reads parameters as UTF-8 and prepares the request flow for ServletCtrlUtil.getCurrCtrlUtil;
// it does not dispatch to doGet/doPost, since the subclass carries on after super.service().
package com.handau.servlet;

import com.handau.util.ServletCtrlUtil;
import com.handau.util.logging.MyLogger;
import java.io.IOException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ActionServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	protected MyLogger myLog = new MyLogger(getClass().getName());

	public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		req.setCharacterEncoding("UTF-8");
		ServletCtrlUtil.prepare(req, res);
	}
}
