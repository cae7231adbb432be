/*
 * Serves the fare-item definition list. After the base servlet's service runs, it gets the
 * request's flow controller. For the "list" action flag, it reads every row of fms_fare_setup,
 * ordered by fare_cd, under the current user's ID. It puts those rows on the request as fareLst
 * and moves to the next page. For any other flag it does nothing further.
 */
package org.cyrirex.ctms.fms.servlet;

import com.handau.servlet.ActionServlet;
import com.handau.util.ServletCtrlUtil;
import com.handau.util.UserException;
import com.handau.util.db.DBSets;
import com.handau.util.db.DBTools;
import com.handau.util.logging.LogLevel;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 费用项目定义
 */
public class FareDefAct extends ActionServlet{

public void service(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException {
  myLog.log(LogLevel.FINE, "FareDefAct start...");
  super.service(req,res);
  ServletCtrlUtil flowCtrl = ServletCtrlUtil.getCurrCtrlUtil(req, res);
  // A null controller means the session has been lost. lostSession handles the response, and the
  // method returns before the action flag is ever read.
  if (flowCtrl==null){
      myLog.log(LogLevel.WARNING, "FareDefAct will cancel due to session lost.");
      ServletCtrlUtil.lostSession(req,res);
      return;
  }
  String actFlag = flowCtrl.getCurrentActFlag();
  // The null check comes before equals, so a request without an action flag is ignored instead of
  // throwing.
  if (actFlag != null && actFlag.equals("list")) //费用项目列表
  {
     try{
        DBSets db = DBTools.getDBSets(flowCtrl.getCurrUserID(),"SELECT * FROM fms_fare_setup ORDER BY fare_cd");
        req.setAttribute("fareLst",db);
        flowCtrl.toNextPage();
     }catch(UserException ue){
        // A failed query does not reach the next page. Its message goes to the error page as the
        // errmsg attribute.
        req.setAttribute("errmsg",ue.getMessage());
        flowCtrl.toErrorPage();
     }
  }
}

}
