package org.cyrirex.ctms.fms.servlet;

import com.handau.gen.codeseq.CodeSeqUtil;
import com.handau.servlet.ActionServlet;
import com.handau.util.DateUtil;
import com.handau.util.ServletCtrlUtil;
import com.handau.util.UserException;
import com.handau.util.db.DBSets;
import com.handau.util.db.DBTools;
import com.handau.util.db.DBTranscation;
import com.handau.util.logging.LogLevel;
import javax.servlet.http.HttpSession;

import org.cyrirex.ctms.fms.FareComputer;

public class FareComputerAct
    extends ActionServlet {

  public FareComputer fComputer = new FareComputer();

  private void doSavePayNote(ServletCtrlUtil flowCtrl) {
    DBTranscation trans = null;
    HttpSession session;
    DBSets payNote;
    DBSets fares;
    String user, noteNo;
    try {
      trans = DBTranscation.getInstance();
      user = flowCtrl.getCurrUserID();
      session = flowCtrl.getCurrentSession();
      payNote = (DBSets) session.getAttribute("payNote");
      payNote.addField("status", 1);
      payNote.addField("create_user", 0);
      payNote.addField("create_date", 21);
      payNote.isEmpty();
      payNote.next();
      payNote.setValue("status", "0");
      payNote.setSqlStr("create_date", "SYSDATE");
      payNote.setValue("create_user", user);
      noteNo = payNote.getStringValue("note_no");
      trans.insertDB(payNote, "FMS_PAY_NOTE", user);
      fares = (DBSets) session.getAttribute("confirmFares");
      fares.needUpdate("confirm_time");
      fares.needUpdate("note_no");
      fares.setSqlStr("note_no", new StringBuffer("'").append(noteNo).
                      append("'").toString());
      fares.setSqlStr("confirm_time", "SYSDATE");
      trans.updateDB(fares, "FMS_FARE_RECORD", user);
      trans.commit();
      flowCtrl.getCurrentReq().setAttribute("infomsg", "inf103");
      flowCtrl.getCurrentReq().setAttribute("retVal", "OK");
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


  private void doSingleConfirmSave(ServletCtrlUtil flowCtrl) {
    DBSets db = (DBSets) flowCtrl.getCurrentReq().getAttribute("fareRecord");
    DBSets payNote = (DBSets) flowCtrl.getCurrentReq().getAttribute("payNote");
    DBTranscation trans = null;
    String noteNo;
    String user;
    try {
      trans = DBTranscation.getInstance();
      user = flowCtrl.getCurrUserID();
      if (db == null || db.isEmpty() || payNote == null || payNote.isEmpty()) {
        throw new UserException("err112");
      }
      db.next();
      payNote.next();
      noteNo = new StringBuffer("O").append(payNote.getStringValue("pay_type")).
          append(DateUtil.
                 getNowStr("yyMM")).toString();
      noteNo = new StringBuffer(noteNo).append(CodeSeqUtil.getPK(
          new StringBuffer("payNote_")
          .append(noteNo).toString(), 5, trans.getConn(), null)).toString();
      payNote.setValue("note_no", noteNo);
      payNote.addField("status", 1);
      payNote.addField("create_user", 0);
      payNote.addField("create_date", 21);
      payNote.setValue("status", "0");
      payNote.setSqlStr("create_date", "SYSDATE");
      payNote.setValue("create_user", user);
      trans.insertDB(payNote, "FMS_PAY_NOTE", user);

      db.setSqlStr("record_no","SEQ_FMS_FARE_RECORD.nextVal");
      db.addField("status",1);
      db.setValue("status","2");
      db.addField("note_no",0);
      db.setValue("note_no",noteNo);
      db.addField("user_id",0);
      db.addField("record_time",21);
      db.setValue("user_id",flowCtrl.getCurrUserID());
      db.setSqlStr("record_time","SYSDATE");
      trans.insertDB(db, "FMS_FARE_RECORD", user);

      trans.commit();
      flowCtrl.getCurrentReq().setAttribute("noteNo", noteNo);
      flowCtrl.getCurrentReq().setAttribute("infomsg", "inf100");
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

  private void doSaveFareRecord(ServletCtrlUtil flowCtrl) {
    DBSets db = (DBSets) flowCtrl.getCurrentReq().getAttribute("fareRecord");
    try {
      if (db == null || db.isEmpty()) {
        throw new UserException("err112");
      }
      db.next();
      if (db.getStringValue("record_no").equals("")) {
        db.setSqlStr("record_no","SEQ_FMS_FARE_RECORD.nextVal");
        db.addField("status",1);
        if (db.getStringValue("note_no").equals("")) {
          db.setSqlStr("status","'1'");
        }
        else {
          db.setSqlStr("status","'2'");
        }
        db.addField("user_id",0);
        db.addField("record_time",21);
        db.setSqlStr("user_id", new StringBuffer("'").
                     append(flowCtrl.getCurrUserID()).append("'").toString());
        db.setSqlStr("record_time", "SYSDATE");
        DBTools.insertDB(db, "FMS_FARE_RECORD", flowCtrl.getCurrUserID());
      }
      else {
        db.isPK("record_no");
        db.addField("user_id", 0);
        db.addField("last_modi_time", 21);
        db.setSqlStr("user_id", new StringBuffer("'").
                     append(flowCtrl.getCurrUserID()).append("'").toString());
        db.setSqlStr("last_modi_time", "SYSDATE");
        DBTools.updateDB(db, "FMS_FARE_RECORD", flowCtrl.getCurrUserID());
      }
      flowCtrl.getCurrentReq().setAttribute("retVal", db.getStringValue("record_no"));
      flowCtrl.getCurrentReq().setAttribute("infomsg", "inf100");
      flowCtrl.toNextPage();
    }
    catch (UserException ue) {
      flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
      flowCtrl.toErrorPage();
    }
  }

  private void doOpenByVoucher(ServletCtrlUtil flowCtrl) {
    String vNo = (String) flowCtrl.getCurrentReq().getAttribute("voucherNo");
    String sql;
    try {
      sql = "";
      if (vNo == null || vNo.length() <= 1) {
        sql = "SELECT r.*,s.fare_name FROM fms_fare_record r,fms_fare_setup s " +
            " WHERE r.fare_cd = s.fare_cd AND r.status < '3' AND r.fare_cd like 'O%'" +
            " ORDER BY r.status";
      }
      else {
        if (vNo.startsWith("P")) { 
          sql = new StringBuffer(
              "SELECT null as container,r.*,s.fare_name FROM fms_fare_record r,fms_fare_setup s " +
              "where r.fare_cd=s.fare_cd AND " +
              "voucher_no = '").append(vNo.replace("'", "''")).append(
              "' and container_no is null UNION "). 
             append("SELECT d.container_no as container,r.*,s.fare_name ").
               append(
            "FROM (select * from fms_fare_record where voucher_no = '").
               append(vNo.replace("'", "''")).append(
             "') r,(select * from bms_proxy_container_dt where req_no='").
               append(vNo.replace("'", "''")).append("') d,fms_fare_setup s ").
            append(
                  "WHERE  d.container_no=r.container_no(+) and r.fare_cd=s.fare_cd(+) order by container").
                   toString();
        }
        else {
          sql = new StringBuffer(
              "SELECT r.*,s.fare_name FROM fms_fare_record r,fms_fare_setup s ").
              append(
              " WHERE r.fare_cd = s.fare_cd ").append(
              " AND r.voucher_no = '").append(vNo.replace("'", "''")).append("'").
              append(" ORDER BY r.status").
              toString();

        }
      }
      flowCtrl.getCurrentReq().setAttribute("fareList", DBTools.getDBSets(flowCtrl.getCurrUserID(), sql));
      flowCtrl.toNextPage();
    }
    catch (UserException ue) {
      flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
      flowCtrl.toErrorPage();
    }
  }

  private void doOpenSingle(ServletCtrlUtil flowCtrl) {
    String rNo = (String) flowCtrl.getCurrentReq().getAttribute("recordNo");
    String sql;
    try {
      sql = new StringBuffer(
          "SELECT r.*,s.fare_name FROM fms_fare_record r,fms_fare_setup s ").
          append(
          " WHERE r.fare_cd = s.fare_cd ").append(
          " AND r.record_no='").append(String.valueOf(rNo).replace("'", "''")).append("'").toString();
      flowCtrl.getCurrentReq().setAttribute("fareRecord", DBTools.getDBSets(flowCtrl.getCurrUserID(), sql));
      flowCtrl.toNextPage();
    }
    catch (UserException ue) {
      flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
      flowCtrl.toErrorPage();
    }
  }

  private void doVoucherFare(ServletCtrlUtil flowCtrl) {
    DBTranscation trans = null;
    String reqNo;
    String payer;
    try {
      reqNo = (String) flowCtrl.getCurrentReq().getAttribute("voucherNo");
      payer = (String) flowCtrl.getCurrentReq().getAttribute("payer");
      if (reqNo == null) {
        throw new UserException("err112");
      }
      trans = DBTranscation.getInstance();
      if (reqNo.charAt(0) == 'E') {
        fComputer.doComputeCV(reqNo,payer,flowCtrl.getCurrUserID());
      }else if (reqNo.charAt(0)=='P'){
        fComputer.doComputePR(trans,reqNo, payer,flowCtrl.getCurrUserID());
      }
      trans.commit();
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
      ex.printStackTrace();
      flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
      flowCtrl.toErrorPage();
    }
  }

  private void doConfirm(ServletCtrlUtil flowCtrl) {
    String sql, fareCd[];
    DBSets payNote = (DBSets) flowCtrl.getCurrentReq().getAttribute("payNote");
    DBSets db = (DBSets) flowCtrl.getCurrentReq().getAttribute("selCriteria");
    sql = "";
    if (!db.isEmpty()) {
      db.next();
      if (!db.getStringValue("note_no").equals("")) {
        sql = new StringBuffer(sql).append(
            " AND r.note_no='").append(db.getStringValue("note_no").replace("'", "''")).
            append("'").toString();
      }
      if (!db.getStringValue("company").equals("")) {
        // payer given either by short name or by Chinese name of the company
        sql = new StringBuffer(sql).append(
            " AND (r.payer in (SELECT shot_name FROM GEN_COMPANY WHERE shot_name in (select shot_name from GEN_COMPANY where shot_name='").
            append(String.valueOf(db.getStringValue("payer")).replace("'", "''")).append("' or chn_name ='").
            append(String.valueOf(db.getStringValue("payer")).replace("'", "''")).
            append("')").
            append(
                ") or r.payer in (SELECT chn_name FROM GEN_COMPANY WHERE shot_name in ").
            append("(select shot_name from GEN_COMPANY where shot_name='").
            append(String.valueOf(db.getStringValue("payer")).replace("'", "''")).append("' or chn_name ='").
            append(String.valueOf(db.getStringValue("payer")).replace("'", "''")).
            append("')").append(") or r.payer = '").append(String.valueOf(db.getStringValue(
                "payer")).replace("'", "''")).append("')").toString();
      }
      else if (!db.getStringValue("payer").equals("")) {
        sql = new StringBuffer(sql).append(" AND r.payer='").append(db.getStringValue(
            "payer").replace("'", "''")).append("'").toString();
      }
      if (!db.getStringValue("io_type").equals("")) {
        sql = new StringBuffer(sql).append(
            " AND r.manifest_no like 'M").append(db.getStringValue("io_type").replace("'", "''")).
            append("%'").toString();
      }
      if (!db.getStringValue("manifest_no").equals("")) {
        sql = new StringBuffer(sql).append(
            " AND r.manifest_no='").append(db.getStringValue("manifest_no").replace("'", "''")).append(
            "'").toString();
      }
      if (!db.getStringValue("ship_id").equals("")) {
        sql = new StringBuffer(sql).append(
            " AND r.manifest_no in (SELECT manifest_no FROM bms_manifest_hd WHERE ship_id='").
            append(db.getStringValue("ship_id").replace("'", "''")).append("' AND voyage_no like '%").
            append(String.valueOf(db.getStringValue("voyage_no")).replace("'", "''")).append("%')").
            toString();
      }
      if (!db.getStringValue("bl_no").equals("")) {
        sql = new StringBuffer(sql).append(" AND r.bl_no like '%").append(db.getStringValue("bl_no").replace("'", "''")).
            append("%'").toString();
      }
      if (!db.getStringValue("voucher_no").equals("")) {
        sql = new
            StringBuffer(sql).append(" AND r.voucher_no='").
            append(db.getStringValue("voucher_no").replace("'", "''")).append("'").
            toString();
      }
      if (!db.getStringValue("money_type").equals("")) {
        sql = new StringBuffer(sql).append(
            " AND r.money_type='").append(db.getStringValue("money_type").replace("'", "''")).append(
            "'").toString();
      }
      if (!db.getStringValue("opa_type").equals("")) {
        sql = new StringBuffer(sql).append(
            " AND s.opa_type='").append(db.getStringValue("opa_type").replace("'", "''")).
            append("'").toString();
      }
      if (!db.getStringValue("container_no").equals("")) {
        sql = new StringBuffer(sql).append(
            " AND r.container_no like '").append(db.getStringValue("container_no").replace("'", "''")).
            append("%'").toString();
      }
      if (!db.getStringValue("start_date").equals("")) {
        sql = new StringBuffer(sql).append(
            " AND trunc(r.fare_date) >= to_date('").append(db.getStringValue(
            "start_date").replace("'", "''")).
            append("','YYYY-MM-DD')").toString();
      }
      if (!db.getStringValue("end_date").equals("")) {
        sql = new StringBuffer(sql).append(
            " AND trunc(r.fare_date) <= to_date('").append(db.getStringValue(
            "end_date").replace("'", "''")).
            append("','YYYY-MM-DD')").toString();
      }
      if (!db.getStringValue("no_zero_fare").equals("")) {
        sql = new StringBuffer(sql).append(
            " AND (r.fare_value < 0 or r.fare_value > 0)").toString();
      }
      sql = new
          StringBuffer(sql).append(" AND r.status in ('0','1')").
          toString();
      // restrict to the fare codes checked on the page
      fareCd = flowCtrl.getCurrentReq().getParameterValues("farechk");
      if (fareCd != null && fareCd.length > 0) {
        sql = new StringBuffer(sql).append("AND r.fare_cd in ('").append(fareCd[0].replace("'", "''")).
            append("'").toString();
        for (int i = 1; i < fareCd.length; i++) {
          sql = new StringBuffer(sql).append(",'").append(fareCd[i].replace("'", "''")).append("'").
              toString();
        }
        sql = new StringBuffer(sql).append(")").toString();
      }
      sql = new StringBuffer(
          "SELECT r.*,s.fare_name,g.chn_name as ship_name FROM fms_fare_record r,fms_fare_setup s,bms_manifest_hd m,gen_ship g ").
          append(
          "WHERE r.fare_cd = s.fare_cd AND r.manifest_no=m.manifest_no(+) AND m.ship_id=g.ship_id(+) AND r.note_no is null ").
          append(sql).
          append(" ORDER BY r.fare_cd").toString();
      if (!db.getStringValue("user_flag").equals("")) {
        sql = new StringBuffer(
            "select * from (").append(sql).append(
            ") r,fms_pay_note p where r.note_no=p.note_no(+)").
            append(
            " and (r.user_id in (select user_id from sys_users where company_id is null) or r.user_id='CTMS')").
            toString();
      }
    }
    preConfirmFare(flowCtrl, sql, payNote);
    flowCtrl.toNextPage();
  }

}
