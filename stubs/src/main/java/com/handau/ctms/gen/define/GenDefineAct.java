package com.handau.ctms.gen.define;

import com.handau.util.db.OtherModuleSql;
import com.handau.servlet.ActionServlet;
import com.handau.util.ServletCtrlUtil;
import com.handau.util.UserException;
import com.handau.util.logging.LogLevel;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the definitions action servlet of the application's general-data module (gen), which
 * is not in this repository. Only the act flag the fare module's flows queue: "getByDefType" puts,
 * for each type named in request attribute defineType (a String[], as FareComputeCtrl sets it, or a
 * String; else the request parameters defineType), the gen_define rows of that type (def_code,
 * def_name, ordered by def_code) into a request attribute named after the type, e.g. moneyUnit.
 */
public class GenDefineAct extends ActionServlet {

	public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		myLog.log(LogLevel.FINE, "GenDefineAct start...");
		super.service(req, res);
		ServletCtrlUtil flowCtrl = ServletCtrlUtil.getCurrCtrlUtil(req, res);
		if (flowCtrl == null) {
			myLog.log(LogLevel.WARNING, "GenDefineAct will cancel due to session lost.");
			ServletCtrlUtil.lostSession(req, res);
			return;
		}
		String actFlag = flowCtrl.getCurrentActFlag();
		if (actFlag != null) {
			if (actFlag.equals("getByDefType"))
				doGetByDefType(flowCtrl);
		}
	}

	private void doGetByDefType(ServletCtrlUtil flowCtrl) {
		HttpServletRequest req = flowCtrl.getCurrentReq();
		try {
			Object o = req.getAttribute("defineType");
			String[] types = o instanceof String[] ? (String[]) o
				: o instanceof String ? new String[] {(String) o} : req.getParameterValues("defineType");
			if (types == null || types.length == 0)
				throw new UserException("err112");
			for (String type : types) {
				if (type != null && !type.equals(""))
					req.setAttribute(type, OtherModuleSql.query(
						"SELECT def_code,def_name FROM gen_define WHERE def_type = ? ORDER BY def_code", type));
			}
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
}
