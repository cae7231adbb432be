/*
 * Builds and runs two fee report queries over pay notes joined with their fare records, and the
 * current action flag of the flow controller picks which one. Each branch reads the first row of
 * the "selCriteria" data set from the request and adds one AND clause per non-empty criterion,
 * with single quotes doubled by escapeSql. It then picks an ORDER BY, stores the result as
 * "payList" and moves to the next page. A UserException puts its message in "errmsg" and goes to
 * the error page, and a missing controller is handled as a lost session.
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
 * 查询多笔费用
 */
public class FareReportAct extends ActionServlet{


public void service(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException {
  myLog.log(LogLevel.FINE, "FareReportAct start...");
  super.service(req,res);
  ServletCtrlUtil flowCtrl = ServletCtrlUtil.getCurrCtrlUtil(req, res);
  if (flowCtrl==null){
      myLog.log(LogLevel.WARNING, "FareReportAct will cancel due to session lost.");
      ServletCtrlUtil.lostSession(req,res);
      return;
  }
  String actFlag = flowCtrl.getCurrentActFlag();
  if (actFlag != null) 
  {
     // Sums the amounts per note: RMB rows add to rmb and rows of any other money type add to hkd,
     // so records of 100 RMB and 30 in another currency give rmb=100 and hkd=30.
     if (actFlag.equals("custNoteList")) //查询应收费用
     {  
        DBSets sel = (DBSets)req.getAttribute("selCriteria");
        String orderBy = (String)req.getAttribute("orderBy");
        try{
           // A null or empty criteria set raises err112, which the catch below turns into the
           // error page.
           if (sel == null || sel.isEmpty()) throw new UserException("err112");
           String sql="";
           // Moves to the first row, and only that row's values are read as criteria.
           sel.next();
           if (!sel.getStringValue("note_no").equals("")) 
               sql += " AND p.note_no like '%"+escapeSql(sel.getStringValue("note_no"))+"%'";
           if (!sel.getStringValue("payer").equals("")) 
               sql += " AND p.payer like '%"+escapeSql(sel.getStringValue("payer"))+"%'";
           if (!sel.getStringValue("pay_type").equals("")) 
               sql += " AND p.pay_type = '"+escapeSql(sel.getStringValue("pay_type"))+"'";
           // io_type matches the start of note_no, so io_type "I" keeps only notes whose number
           // begins with "I".
           if (!sel.getStringValue("io_type").equals("")) 
               sql += " AND p.note_no like '"+escapeSql(sel.getStringValue("io_type"))+"%'";
           if (!sel.getStringValue("status").equals("")) 
               sql += " AND p.status = '"+escapeSql(sel.getStringValue("status"))+"'";
           // trunc drops the time of day from create_date, so both date bounds include the whole
           // day. The strings must be in YYYY-MM-DD form.
           if (!sel.getStringValue("start_date").equals("")) 
               sql += " AND trunc(p.create_date) >= to_date('"+escapeSql(sel.getStringValue("start_date"))+"','"+"YYYY-MM-DD"+"')";
           if (!sel.getStringValue("end_date").equals("")) 
               sql += " AND trunc(p.create_date) <= to_date('"+escapeSql(sel.getStringValue("end_date"))+"','"+"YYYY-MM-DD"+"')";  
           // The caller's orderBy is used only when FareComputerAct.isOrderByList accepts it;
           // otherwise rows are sorted by note number.
           if (orderBy!=null && FareComputerAct.isOrderByList(orderBy))
               orderBy = " ORDER BY "+orderBy;
           else
               orderBy = " ORDER BY p.note_no";
           
           // The collected filters follow the join condition, which is why each one starts with
           // AND. Every column that is not summed is listed in GROUP BY.
           sql = "SELECT p.ship_date,p.ship_name,p.note_no,p.bl_no,p.remarks,sum(decode(r.money_type,'RMB',r.fare_value,0)) as rmb,sum(decode(r.money_type,'RMB',0,r.fare_value)) as hkd FROM fms_pay_note p,fms_fare_record r WHERE p.note_no=r.note_no" + sql+" GROUP BY p.ship_date,p.ship_name,p.note_no,p.bl_no,p.remarks" + orderBy;
           DBSets db = DBTools.getDBSets(flowCtrl.getCurrUserID(),sql);
           req.setAttribute("payList",db); //放入下一个网页的数据集，在这里是费用列表
           flowCtrl.toNextPage();
        }catch(UserException ue){
           req.setAttribute("errmsg",ue.getMessage());
           flowCtrl.toErrorPage();
        }
     }    
     else if (actFlag.equals("custFareList"))
     {  
        DBSets sel = (DBSets)req.getAttribute("selCriteria");
        String orderBy = (String)req.getAttribute("orderBy");
        try{
           if (sel == null || sel.isEmpty()) throw new UserException("err112");
           String sql="";
           sel.next();
           if (!sel.getStringValue("note_no").equals("")) 
               sql += " AND p.note_no like '%"+escapeSql(sel.getStringValue("note_no"))+"%'";
           if (!sel.getStringValue("payer").equals("")) 
               sql += " AND p.payer like '%"+escapeSql(sel.getStringValue("payer"))+"%'";
           if (!sel.getStringValue("pay_type").equals("")) 
               sql += " AND p.pay_type = '"+escapeSql(sel.getStringValue("pay_type"))+"'";
           if (!sel.getStringValue("io_type").equals("")) 
               sql += " AND p.note_no like '"+escapeSql(sel.getStringValue("io_type"))+"%'";
           if (!sel.getStringValue("status").equals("")) 
               sql += " AND p.status = '"+escapeSql(sel.getStringValue("status"))+"'";
           if (!sel.getStringValue("fare_cd").equals("")) 
               sql += " AND r.fare_cd = '"+escapeSql(sel.getStringValue("fare_cd"))+"'";
           if (!sel.getStringValue("start_date").equals("")) 
               sql += " AND trunc(p.create_date) >= to_date('"+escapeSql(sel.getStringValue("start_date"))+"','"+"YYYY-MM-DD"+"')";
           if (!sel.getStringValue("end_date").equals("")) 
               sql += " AND trunc(p.create_date) <= to_date('"+escapeSql(sel.getStringValue("end_date"))+"','"+"YYYY-MM-DD"+"')";  
           if (orderBy!=null && FareComputerAct.isOrderByList(orderBy))
               orderBy = " ORDER BY "+orderBy;
           else
               orderBy = " ORDER BY p.note_no";
           
           sql = "SELECT p.ship_date,p.ship_name,r.* FROM fms_pay_note p,fms_fare_record r WHERE p.note_no=r.note_no" + sql + orderBy;
           
           DBSets db = DBTools.getDBSets(flowCtrl.getCurrUserID(),sql);
           // 把数据集放入下一个jsp网页主对象。这里是费用列表
           req.setAttribute("payList",db); //放入下一个网页的数据集，在这里是费用列表
           flowCtrl.toNextPage();
        }catch(UserException ue){
           req.setAttribute("errmsg",ue.getMessage());
           flowCtrl.toErrorPage();
        }
     }
  }
}

// 转义单引号，防止条件值破坏SQL字符串
private static String escapeSql(String value) {
  // Doubles each single quote so a value stays one SQL string literal, e.g. a'b becomes a''b; null
  // is returned unchanged.
  return value == null ? null : value.replace("'", "''");
}

}
