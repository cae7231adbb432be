/*
 * Routes ship fare requests by queuing flow elements on the ServletFlowCtrl, each naming a servlet
 * and method or a JSP page. The queue runs when toNextPage is called once at the end of service.
 * With no user the request ends in the lost-session handler. An empty flag seeds default criteria
 * with the current time and queues this controller again with shipFareQuery. The other flags save,
 * reload, recompute or query fares through ShipFareAct.
 */
package org.cyrirex.ctms.fms.servlet;

import com.handau.servlet.ControlServlet;
import com.handau.ums.dao.SysUsersDO;
import com.handau.util.DateUtil;
import com.handau.util.ServletFlowCtrl;
import com.handau.util.logging.LogLevel;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ShipFareCtrl extends ControlServlet{
  //当前流程的指令常量定义
  public static String SHIP_FARE_LOOK = "";
  public static String SHIP_FARE_CONFIRM = "";
  public static String SHIP_FARE_UNCONFIRM = "";


public void service(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException {
  myLog.log(LogLevel.FINE, "ShipFareCtrl start...");
  super.service(req,res);
  ServletFlowCtrl flowCtrl = ServletFlowCtrl.getCurrFlowCtrl(req,res);
  SysUsersDO user = getUser(flowCtrl);
  if (user ==null){
      myLog.log(LogLevel.WARNING, "Session Lost!");
      ServletFlowCtrl.lostSession(req, res);
      return;
  }
  String actFlag = flowCtrl.getControlActFlag();
  if (actFlag == null || actFlag.equalsIgnoreCase(""))
  {
     Hashtable hs = new Hashtable();
     hs.put("from_date",DateUtil.getNowTimestamp());
     req.setAttribute("selCriteria",hs);
     // Queues a second pass through this controller as shipFareQuery, which keeps the default
     // criteria because selCriteria is already set.
     flowCtrl.addFlowElement("ShipFareCtrl","shipFareQuery","");
  }else{
		  if (actFlag.equalsIgnoreCase("saveFare")) {
		    req.setAttribute("record_no",req.getParameter("record_no"));
		    String params[] = req.getParameterValues("exp_parameter");
		    if (params != null) 
		    {
		      Hashtable hs = new Hashtable();
		      for (int i=0;i<params.length;i++) {
		         // Each exp_parameter has the form name=value and is split at the first '='. For
		         // example "rate=1.2" stores key "rate" with value "1.2", and any later '=' stays
		         // in the value.
		         int idx = params[i].indexOf("=");
		         hs.put(params[i].substring(0,idx),params[i].substring(idx+1)); //参数形如 名称=值
		      }
		      req.setAttribute("sysParams",hs);//对象名，值
		    }
		    // Saves through ShipFareAct's manual method, then re-enters this controller as
		    // getShipFares so the page shows the reloaded fares.
		    flowCtrl.addFlowElement("ShipFareAct","manual","ctms/fms/ShipFarePlat.jsp");
		    flowCtrl.addFlowElement("ShipFareCtrl","getShipFares","");
		  }
		  else if (actFlag.equalsIgnoreCase("getShipFares")) {
		    req.setAttribute("berthIn",req.getParameter("berth_in"));
		    flowCtrl.addFlowElement("ShipFareAct","open","ctms/fms/ShipFarePlat.jsp");
		    // The same page is queued as the next element, so the user returns to it after
		    // loading.
		    flowCtrl.addFlowElement("ctms/fms/ShipFarePlat.jsp","",""); //本jsp页面重复
		  }
		  else if (actFlag.equalsIgnoreCase("recompute")) {
		    req.setAttribute("berthIn",req.getParameter("berth_in"));
		    flowCtrl.addFlowElement("ShipFareAct","reCompute","ctms/fms/ShipFarePlat.jsp"); //调用的servlet 方法,成功时jsp页面
		    flowCtrl.addFlowElement("ctms/fms/ShipFarePlat.jsp","",""); //成功页面
		  }
		  else if (actFlag.equalsIgnoreCase("shipFareQuery")) {
		    // Criteria are built from the request parameters only when no earlier step has set
		    // them. Absent parameters leave their keys out.
		    if (req.getAttribute("selCriteria")==null)
		    {
		        Hashtable hs = new Hashtable();
		        String tmpStr = flowCtrl.getStringParameter("ship_id");
		        if (tmpStr!=null) hs.put("ship_id",tmpStr);
		        tmpStr = flowCtrl.getStringParameter("f_status");
		        if (tmpStr!=null) hs.put("f_status",tmpStr);
		        tmpStr = flowCtrl.getStringParameter("from_date");
		        if (tmpStr!=null) hs.put("from_date",DateUtil.strToTimestamp(tmpStr));
		        tmpStr = flowCtrl.getStringParameter("to_date");
		        if (tmpStr!=null) hs.put("to_date",DateUtil.strToTimestamp(tmpStr));
		        req.setAttribute("selCriteria",hs);
		        try
		        {
		          // The page parameter is optional: a missing or non-numeric value is ignored, and
		          // then no page attribute is set.
		          req.setAttribute("page",new Integer(req.getParameter("page")));
		        }catch(Exception e){}
		    }
		    flowCtrl.addFlowElement("ShipFareAct","query","");
		    flowCtrl.addFlowElement("ctms/fms/ShipFareQuery.jsp","",""); 
		  }
	}
  // Runs after every branch. A flag that matches none of the branches queues nothing before this
  // call.
  flowCtrl.toNextPage();
  myLog.log(LogLevel.FINE, "ShipFareCtrl end...");
}
  
}
