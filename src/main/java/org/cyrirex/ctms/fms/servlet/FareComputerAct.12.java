package org.cyrirex.ctms.fms.servlet;

import com.handau.gen.codeseq.CodeSeqUtil;
import com.handau.servlet.ActionServlet;
import com.handau.util.DateUtil;
import com.handau.util.Jmaths;
import com.handau.util.ServletCtrlUtil;
import com.handau.util.UserException;
import com.handau.util.ValueFormat;
import com.handau.util.db.DBSets;
import com.handau.util.db.DBTools;
import com.handau.util.db.DBTranscation;
import com.handau.util.logging.LogLevel;

import org.cyrirex.ctms.fms.FareComputer;

public class FareComputerAct extends ActionServlet {

  public FareComputer fComputer = new FareComputer(); // 费用计算类

  /**
   * 客服,按舱单号计算费用。
   */
  private void doComputeManifest_for_CS(ServletCtrlUtil flowCtrl) {
    DBTranscation trans = null;
    try {
      trans = DBTranscation.getInstance();
      String mNo = (String) flowCtrl.getCurrentReq().getAttribute("manifest_no");
      this.fComputer.computeFaresByManifest_for_CS(trans.getConn(), mNo, flowCtrl.getCurrUserID(), flowCtrl.getCurrUserID(),"1");
      trans.commit();
      flowCtrl.getCurrentReq().setAttribute("infomsg", "inf157");
      flowCtrl.toNextPage();
    }
    catch (UserException ue) {
      try {
        trans.rollback();
      }
      catch (Exception ex) {
        flowCtrl.getCurrentReq().setAttribute("expmsg", ex.getMessage());
      }
      flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
      flowCtrl.toErrorPage();
    }
    catch (Exception ex) {
      try {
        trans.rollback();
      }
      catch (Exception e) {
        flowCtrl.getCurrentReq().setAttribute("expmsg", ex.getMessage());
      }
      myLog.log(LogLevel.SEVERE, ex.toString());
      flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
      flowCtrl.toErrorPage();
    }
  }

  /**
   * 客服,查询记费单信息, 并按付款方和状态汇总费用; 支持排序与分页
   */
  private void doQueryPayNote_for_CS(ServletCtrlUtil flowCtrl) {
    DBSets sel = (DBSets) flowCtrl.getCurrentReq().getAttribute("selCriteria_for_CS"); // 选择条件
    Integer page = (Integer) flowCtrl.getCurrentReq().getAttribute("page"); // 请求的页码
    String orderBy = (String) flowCtrl.getCurrentReq().getAttribute("orderBy"); // 用户指定的排序方式
    try {
      if (sel == null || sel.isEmpty()) {
        throw new UserException("err112");
      }
      String sql = "";
      sel.next();
      if (!sel.getStringValue("note_no").equals(""))
        sql += " AND p.note_no like '" + sel.getStringValue("note_no") + "%'";
      if (!sel.getStringValue("company").equals("")) {
		  sql += " AND (p.payer in (SELECT shot_name FROM GEN_COMPANY WHERE shot_name in (select shot_name from GEN_COMPANY where shot_name='"+sel.getStringValue("payer")+"' or chn_name ='"+sel.getStringValue("payer")+"')"+")"
                  + " or p.payer in (SELECT chn_name FROM GEN_COMPANY WHERE shot_name in "+"(select shot_name from GEN_COMPANY where shot_name='"+sel.getStringValue("payer")+"' or chn_name ='"+sel.getStringValue("payer")+"')"+")"
                  + " or p.payer = '"+sel.getStringValue("payer")+"')";
      }else if (!sel.getStringValue("payer").equals(""))
        sql += " AND p.payer like '" + sel.getStringValue("payer") + "%'";
      if (!sel.getStringValue("ship_name").equals(""))
        sql += " AND p.ship_name like '" + sel.getStringValue("ship_name") + "%'";
      if (!sel.getStringValue("bl_no").equals(""))
        sql += " AND p.bl_no like '%" + sel.getStringValue("bl_no") + "%'";
      if (!sel.getStringValue("pay_type").equals(""))
        sql += " AND p.pay_type = '" + sel.getStringValue("pay_type") + "'";
        if (!sel.getStringValue("io_type").equals(""))
            sql += " AND p.note_no like '" + sel.getStringValue("io_type") + "%'";
      if (!sel.getStringValue("status").equals(""))
        sql += " AND p.status in ('" + sel.getStringValue("status") + "')";
      else
        sql += " AND p.status <>'C'";
      if (!sel.getStringValue("noted_days1").trim().equals(""))
          sql += " AND trunc(sysdate)-trunc(p.create_date)>" +
                  sel.getStringValue("noted_days1").trim()+" AND p.status not in ('3','4','C')";
      if (!sel.getStringValue("noted_days2").trim().equals(""))
          sql += " AND trunc(sysdate)-trunc(p.create_date)<=" +
                  sel.getStringValue("noted_days2").trim()+" AND p.status not in ('3','4','C')";
      if (!sel.getStringValue("date_sel").equals("")) {
        if (sel.getStringValue("date_sel").equals("0")) { // 按船期起始日
          if (!sel.getStringValue("start_date").equals(""))
            sql += " AND trunc(p.ship_date) >= to_date('" + sel.getStringValue("start_date") + "','" + "YYYY-MM-DD" + "')";
          if (!sel.getStringValue("end_date").equals(""))
            sql += " AND trunc(p.ship_date) <= to_date('" + sel.getStringValue("end_date") + "','" + "YYYY-MM-DD" + "')";
        }
        else if (sel.getStringValue("date_sel").equals("1")) { // 按单据创建日期
          if (!sel.getStringValue("start_date").equals(""))
            sql += " AND trunc(p.create_date) >= to_date('" + sel.getStringValue("start_date") + "','" + "YYYY-MM-DD" + "')";
          if (!sel.getStringValue("end_date").equals(""))
            sql += " AND trunc(p.create_date) <= to_date('" + sel.getStringValue("end_date") + "','" + "YYYY-MM-DD" + "')";
        }
        else if (sel.getStringValue("date_sel").equals("2")) {
                if (!sel.getStringValue("start_date").equals(""))
                    sql += " AND trunc(p.last_modi_date) >= to_date('" + sel.getStringValue("start_date") + "','" + "YYYY-MM-DD" + "')";
                if (!sel.getStringValue("end_date").equals(""))
                    sql += " AND trunc(p.last_modi_date) <= to_date('" + sel.getStringValue("end_date") + "','" + "YYYY-MM-DD" + "')";
          }
                else if (sel.getStringValue("date_sel").equals("3")) {
                    if (!sel.getStringValue("start_date").equals(""))
                        sql += " AND trunc(p.pay_reg_time) >= to_date('" + sel.getStringValue("start_date") + "','" + "YYYY-MM-DD" + "')";
                    if (!sel.getStringValue("end_date").equals(""))
                        sql += " AND trunc(p.pay_reg_time) <= to_date('" + sel.getStringValue("end_date") + "','" + "YYYY-MM-DD" + "')";
                }
                else if (sel.getStringValue("date_sel").equals("4")) {
                    if (!sel.getStringValue("start_date").equals(""))
                        sql += " AND trunc(p.balance_time) >= to_date('" + sel.getStringValue("start_date") + "','" + "YYYY-MM-DD" + "')";
                    if (!sel.getStringValue("end_date").equals(""))
                        sql += " AND trunc(p.balance_time) <= to_date('" + sel.getStringValue("end_date") + "','" + "YYYY-MM-DD" + "')";
                }
                else if (sel.getStringValue("date_sel").equals("5")) {
                    if (!sel.getStringValue("start_date").equals(""))
                        sql += " AND trunc(p.submit_date) >= to_date('" + sel.getStringValue("start_date") + "','" + "YYYY-MM-DD" + "')";
                    if (!sel.getStringValue("end_date").equals(""))
                        sql += " AND trunc(p.submit_date) <= to_date('" + sel.getStringValue("end_date") + "','" + "YYYY-MM-DD" + "')";
                } else if (sel.getStringValue("date_sel").equals("6")) {
                    if (!sel.getStringValue("start_date").equals(""))
                        sql += " AND trunc(p.feedback_date) >= to_date('" + sel.getStringValue("start_date") + "','" + "YYYY-MM-DD" + "')";
                    if (!sel.getStringValue("end_date").equals(""))
                        sql += " AND trunc(p.feedback_date) <= to_date('" + sel.getStringValue("end_date") + "','" + "YYYY-MM-DD" + "')";
                }
            }


            if (!sel.getStringValue("user").equals("")) {
                String user_Lst = sel.getStringValue("user");
                String user_notin_Lst = "";
                // "-" 之后的用户为排除的用户
                if (user_Lst.indexOf("-") > -1) {
                  user_notin_Lst = user_Lst.substring(user_Lst.indexOf("-")).replaceAll("-", "");
                  user_Lst = user_Lst.substring(0, user_Lst.indexOf("-"));
                }

                String u = sel.getStringValue("user_type");
                if(user_Lst!=null&&!user_Lst.equalsIgnoreCase("")){
                  user_Lst = user_Lst.replaceAll(",","','");
                  if (u.equals("0")) {
                      sql += " AND create_user in ('" + user_Lst + "')";
                  }
                  else if (u.equals("1")) {
                      sql += " AND last_modi_user in ('" + user_Lst + "')";
                  }
                  else if (u.equals("3")) {
                      sql += " AND pay_reg_user in ('" + user_Lst + "')";
                  }
                  else if (u.equals("4")) {
                      sql += " AND balance_user in ('" + user_Lst + "')";
                  }
              }
                if(user_notin_Lst!=null&&!user_notin_Lst.equalsIgnoreCase("")){
                  user_notin_Lst = user_notin_Lst.replaceAll(",","','");
                  if (u.equals("0")) {
                      sql += " AND create_user not in ('" + user_notin_Lst + "')";
                  }
                  else if (u.equals("1")) {
                      sql += " AND last_modi_user not in ('" + user_notin_Lst + "')";
                  }
                  else if (u.equals("3")) {
                      sql += " AND pay_reg_user not in ('" + user_notin_Lst + "')";
                  }
                  else if (u.equals("4")) {
                      sql += " AND balance_user not in ('" + user_notin_Lst + "')";
                  }
                }
                }
            //条件加上本公司或者客服自己制作的单据

            sql += " AND (NVL(last_modi_user,create_user) in (select user_id from sys_users where company_id is null)" +
           " or NVL(last_modi_user,create_user)='CTMS' or NVL(last_modi_user,create_user) is null)";

            if (orderBy != null)
                orderBy = " ORDER BY " + orderBy;
            else
                orderBy = " ORDER BY ship_date";

            sql = "SELECT p.* FROM fms_pay_note_customer p WHERE p.note_no IS NOT NULL" + sql;

            // 合并业务单据表的同条件查询结果
            sql+=" union ("+sql.replaceAll("_customer","").replaceAll("客服","业务")+")";
             sql="select A.* FROM ("+sql+") A";

        DBSets db = null;
        int rNum = DBTools.getCounts(sql);
        if (page != null && page.intValue() > 0) {
                if (rNum > 15) { // 判断记录总数是否超过预定的每页记录数
                flowCtrl.getCurrentReq().setAttribute("record_sum", new Integer(rNum));

                if (orderBy != null) {
                    db = DBTools.getOrderPageSets(flowCtrl.getCurrUserID(), sql + orderBy, page);
                } else {
                    db = DBTools.getPageSets(flowCtrl.getCurrUserID(), sql, page); // 记录过多时, 进行分页显示
                }
            } else {
                flowCtrl.getCurrentReq().removeAttribute("page");
                db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql);
            }
        } else {
            db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql);
        }
        // 客服单据查询的结果
        flowCtrl.getCurrentReq().setAttribute("payList_for_CS", db);
        // 计算费用
        double fare_sum = 0;
        sql = "select payer,note_no,status from (" + sql + ") order by payer,status";
        db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql);
        DBSets payerDB = new DBSets();
        payerDB.addField("payer",0);
        payerDB.addField("status",0);
        payerDB.addField("fare_value",11);
        if(!db.isEmpty()){
            String payer= "";     String status="";    double fare_value=0;    String note_farevalue="";

            while (db.next()) {
                note_farevalue = fComputer.getTotalFareByNoteNo(db.getStringValue("note_no"),db.getStringValue("status")).replaceAll(",","");
                if ((payer + status).equalsIgnoreCase(db.getStringValue("payer") + db.getStringValue("status"))) { //单子已在表内则加到fare_value中
                    fare_value += Double.parseDouble(note_farevalue);
                } else {

                    fare_value = Double.parseDouble(note_farevalue);
                    if(!db.getStringValue("payer").equalsIgnoreCase(payer))payer = db.getStringValue("payer");
                    if(!db.getStringValue("status").equalsIgnoreCase(status)) status = db.getStringValue("status");
                    payerDB.newRecord();

                }
                payerDB.setValue("payer",payer);    payerDB.setValue("status", status);
                payerDB.setValue("fare_value", ValueFormat.formatNumber(fare_value));
                fare_sum += Double.parseDouble(note_farevalue);

            }
        }
        flowCtrl.getCurrentReq().setAttribute("payerDB", payerDB);
        flowCtrl.getCurrentReq().setAttribute("fare_sum",new StringBuffer().append(Jmaths.formatNumber(fare_sum)).toString());

        flowCtrl.toNextPage();
    }
    catch (UserException ue) {
      flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
      flowCtrl.toErrorPage();
    }
  }

  /**
   * 客服,创建记费单
   */
  private void doSingleConfirmSave_for_CS(ServletCtrlUtil flowCtrl) {
    DBSets db = (DBSets) flowCtrl.getCurrentReq().getAttribute("fareRecord_for_CS"); // 费用明细
    DBSets payNote = (DBSets) flowCtrl.getCurrentReq().getAttribute("payNote_for_CS"); // 付款通知单内容
    DBTranscation trans = null;
    try {
      trans = DBTranscation.getInstance();
      String user = flowCtrl.getCurrUserID();

      if (db == null || db.isEmpty() || payNote == null || payNote.isEmpty()) {
        throw new UserException("err112"); // 错误提示: 无数据
      }

      db.next();
      payNote.next();
      // 申请付款通知单编号
      String mNo = new StringBuffer("O").append(payNote.getStringValue("pay_type")).
          append(DateUtil.getNowStr("yyMM")).toString();
      mNo = new StringBuffer(mNo).append(CodeSeqUtil.getPK("payNote_" + mNo, 5,
          trans.getConn(), null)).toString();
      payNote.setValue("note_no", mNo);

      payNote.addField("status",1);
      payNote.addField("create_user",0);
      payNote.addField("create_date",21);

      payNote.setValue("status", "0");

      payNote.setSqlStr("create_date","SYSDATE");
      payNote.setValue("create_user",user);


      trans.insertDB(payNote, "FMS_PAY_NOTE_CUSTOMER", user);
      // 编辑明细表单

      db.setSqlStr("record_no", "SEQ_FMS_FARE_RECORD_CUSTOMER.nextVal");

      db.addField("status", 1);
      db.setValue("status", "2"); // 记录状态 2－送审
      db.addField("note_no", 0);
      db.setValue("note_no", mNo);
      db.addField("user_id", 0);
      db.addField("record_time",21);
      db.setValue("user_id", flowCtrl.getCurrUserID());

      db.setSqlStr("record_time", "SYSDATE");
      trans.insertDB(db, "FMS_FARE_RECORD_CUSTOMER",user);
      trans.commit();

      flowCtrl.getCurrentReq().setAttribute("noteNo", mNo); // 付款通知单号
      flowCtrl.getCurrentReq().setAttribute("infomsg", "inf100"); // 操作成功

      flowCtrl.toNextPage();
    }
    catch (UserException ue) { // 自定义异常
      try {
        trans.rollback();
      }
      catch (Exception ex) {
        flowCtrl.getCurrentReq().setAttribute("expmsg", ex.getMessage());
      }
      flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
      flowCtrl.toErrorPage();
    }
    catch (Exception ex) { // 系统异常
      try {
        trans.rollback();
      }
      catch (Exception e) {
        flowCtrl.getCurrentReq().setAttribute("expmsg", ex.getMessage());
      }
      myLog.log(LogLevel.SEVERE, ex.toString());
      flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
      flowCtrl.toErrorPage();
    }
  }

}
