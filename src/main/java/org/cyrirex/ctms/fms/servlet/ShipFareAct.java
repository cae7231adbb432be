/*
 * Computes, lists and confirms the charges owed for berthed ship visits, choosing the work from
 * the request's action flag. Opening and recomputing a visit share one DBTranscation: they read
 * the visit row with its ship name and, where needed, call doCompute to build fare records. They
 * then read those records back for display and commit, rolling back on failure. doCompute takes
 * contract items from getShipFare and fills each item's formula through parseExpression, which
 * caches ship tonnage in a Hashtable kept for one computation. Results and message codes go back
 * to the page as request attributes before the flow controller moves to the next or error page.
 */
package org.cyrirex.ctms.fms.servlet;

import com.handau.servlet.ActionServlet;
import com.handau.util.ExpressionParser;
import com.handau.util.ServletCtrlUtil;
import com.handau.util.StringUtil;
import com.handau.util.UserException;
import com.handau.util.db.DBSets;
import com.handau.util.db.DBTools;
import com.handau.util.db.DBTranscation;
import com.handau.util.logging.LogLevel;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ShipFareAct extends ActionServlet{
  public void service(HttpServletRequest req, HttpServletResponse res)
          throws ServletException, IOException {
    
    myLog.log(LogLevel.FINE,"FareComputerAct start...");
    
    // The base servlet's handling runs before the flow controller is looked up for this request.
    super.service(req,res);
    ServletCtrlUtil flowCtrl = ServletCtrlUtil.getCurrCtrlUtil(req,res);
    // A null controller is treated as a lost session: the session-lost handling runs and no action
    // method is called.
    if (flowCtrl == null) {
      myLog.log(LogLevel.WARNING, "FareComputerAct will cancel due to session lost.");
      ServletCtrlUtil.lostSession(req,res);
      return;
    }
    
    // A null or unrecognised flag matches no branch, so nothing is forwarded from here.
    String actFlag = flowCtrl.getCurrentActFlag();
    if( actFlag != null ) {
      if( actFlag.equals("query") ) {
        // 查询
        doQuery(flowCtrl);
      } else if( actFlag.equals("open") ) {
        // 计算
        doOpen(flowCtrl);
      } else if( actFlag.equals("reCompute") ) {
        // 重新计算
        doReCompute(flowCtrl);
      } else if( actFlag.equals("manual") ) {
        this.doManual(flowCtrl);
      } else if( actFlag.equals("manual_for_CS") ) {
        this.doManual_for_CS(flowCtrl);
      }
    }
  }
  
  //-- 人工确认收费项目
  public void doManual(ServletCtrlUtil flowCtrl){
    // Confirms one fare record by substituting the posted parameter values into its stored formula
    // and evaluating it. It saves the new formula and value with status 1 and the current user,
    // outside any transaction.
    try{
      String seq = (String)flowCtrl.getCurrentReq().getAttribute("record_no");
      Hashtable paraHs = (Hashtable)flowCtrl.getCurrentReq().getAttribute("sysParams");
      // Both the record number and the parameter table are required; either missing gives err112.
      if( seq == null || paraHs == null ) throw new UserException("err112");
      
      // 查出对应的收费记录
      String sqlStr = new StringBuffer("SELECT record_no,fare_value,fare_exp,status,user_id,last_modi_time")
                            .append(" FROM fms_fare_record")
                            .append(" WHERE record_no='").append(sqlText(seq)).append("'")
                            .toString();
      DBSets db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sqlStr);
      if( db.isEmpty() ) throw new UserException("err110");
      // last_modi_time is written as the SQL expression SYSDATE, so the database clock is used,
      // and record_no is marked as the key the update matches on.
      db.setSqlStr("last_modi_time", "SYSDATE");
      db.isPK("record_no");
      db.next();
      String exp = db.getStringValue("fare_exp");
      // Each key in sysParams is replaced literally by its value throughout the formula, in the
      // table's enumeration order. For example, a key "$V{7}" with value "1200" turns "$V{7}*0.5"
      // into "1200*0.5".
      for( Enumeration e = paraHs.keys() ; e.hasMoreElements() ; ){
        String k = (String)e.nextElement();
        exp = StringUtil.replaceString(exp, k, (String)paraHs.get(k));
      }
      ExpressionParser parse = new ExpressionParser();
      // Any failure while evaluating or storing becomes err164, with the failing expression
      // appended after '&' so the page can show it.
      try{
        db.setValue("fare_exp", exp);
        db.setValue("fare_value", parse.evaluate(exp, "#####0.00"));
        db.setValue("status", "1");   // 完成人工确定
        db.setValue("user_id", flowCtrl.getCurrUserID());
      } catch(Exception ex){
        throw new UserException("err164&("+exp+")");
      }      
      DBTools.updateDB(db, "FMS_FARE_RECORD", flowCtrl.getCurrUserID());
      flowCtrl.getCurrentReq().setAttribute("infomsg", "inf112");
      flowCtrl.toNextPage();
      return;
    } catch( UserException ue ){
      flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
      flowCtrl.toErrorPage();
    } catch( Exception ex ){
      myLog.log(LogLevel.SEVERE, ex.toString());
      flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
      flowCtrl.toErrorPage();
    }    
  }
  
  /**
   * Lists berth visits joined with ship names, narrowed by optional criteria, and pages the result
   * only when it is large.
   */
  public void doQuery(ServletCtrlUtil flowCtrl){
    try{
      Hashtable hs = (Hashtable)flowCtrl.getCurrentReq().getAttribute("selCriteria");
      Integer page = (Integer)flowCtrl.getCurrentReq().getAttribute("page");
      
      String sqlStr = new StringBuffer("SELECT B.*,S.chn_name as ship_name ")
                     .append(" FROM bms_berth_act B,gen_ship S ")
                     .append(" WHERE B.ship_id=S.ship_id ")
                     .toString();
      // Without a criteria table every visit is listed; each criterion is added only when its key
      // is present.
      if( hs != null )  {
        String tmpStr = (String)hs.get("ship_id");
        if ( tmpStr != null ) {
          sqlStr += " AND B.ship_id='" + sqlText(tmpStr) + "'";
        }
        tmpStr = (String)hs.get("f_status");
        if ( tmpStr != null ) {
          sqlStr += " AND B.f_status='" + sqlText(tmpStr) +"'";
        }
        Timestamp fromDate = (Timestamp)hs.get("from_date");
        Timestamp toDate = (Timestamp)hs.get("to_date");
        // With only from_date, the filter matches that single day. With both dates, the range is
        // inclusive. With only to_date, it matches every day up to and including to_date. With
        // neither, no date filter applies.
        if( fromDate != null && toDate == null ) {
          // trunc drops the time part of in_date, so the comparison is by calendar day.
          sqlStr += " AND trunc(B.in_date) =" 
                  + StringUtil.toSQLdate(fromDate);
        } else if( fromDate != null && toDate != null ){
          sqlStr += " AND (trunc(B.in_date) >=" 
                  + StringUtil.toSQLdate(fromDate) 
                  + " AND trunc(B.in_date) <="  
                  + StringUtil.toSQLdate(toDate) + ")";
        } else if( toDate != null ) {
          sqlStr += " AND trunc(B.in_date) <=" 
                  +  StringUtil.toSQLdate(toDate);
        }
      }
      DBSets db = null;

      // Paging needs a positive page number and a count above 15. With a count of 12 and page 2,
      // the page attribute is removed and all 12 rows are returned in one set.
      if( page != null && page.intValue() >0 ) {
        int rNum = DBTools.getCounts(sqlStr);
        if( rNum > 15  ) {
          flowCtrl.getCurrentReq().setAttribute("record_sum", new Integer(rNum) );
          db = DBTools.getPageSets(flowCtrl.getCurrUserID(),sqlStr,page);
        } else {
          flowCtrl.getCurrentReq().removeAttribute("page");
          db = DBTools.getDBSets(flowCtrl.getCurrUserID(),sqlStr);
        }
      } else {
        db = DBTools.getDBSets(flowCtrl.getCurrUserID(),sqlStr);
      }
      // The result set goes to the page unread, as berthList.
      flowCtrl.getCurrentReq().setAttribute("berthList", db );
      flowCtrl.toNextPage();
    } catch(UserException ue){
      flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
      flowCtrl.toErrorPage();
    }
  }
  
  /**
   * Recomputes a visit's fares inside one transaction: it deletes the visit's existing fare
   * records, rebuilds them with doCompute and returns the new list.
   */
  public void doReCompute(ServletCtrlUtil flowCtrl){
    // 为了同时处理对数据库的多次操作, 采用事务结构
    DBTranscation trans = null;
    try{
      String bIn = (String)flowCtrl.getCurrentReq().getAttribute("berthIn");
      // -- 检查参数的合法性
      if( bIn == null || bIn.equals("") ) throw new UserException("err112");
      
      // -- 开始事务结构
      trans = DBTranscation.getInstance();
      
      // -- 查出对应的船舶记录
      String sqlStr = new StringBuffer("SELECT B.*,S.chn_name as ship_name ")
                     .append(" FROM bms_berth_act B,gen_ship S ")
                     .append(" WHERE B.ship_id=S.ship_id AND berth_in='")
                     .append(sqlText(bIn)).append("'")
                     .toString();
      
      DBSets db = trans.getDBSets(flowCtrl.getCurrUserID(),sqlStr);
      if( db.isEmpty() ) throw new UserException("err110");
      db.next();
      flowCtrl.getCurrentReq().setAttribute("berth", db );
      
      // The status is compared as a string, so "2" and "3" are rejected with err209 while "0" and
      // "1" may be recomputed.
      if(db.getStringValue("f_status").compareTo("2")>=0)
      throw new UserException("err209");/*已经确认完毕或收费中，不能重新计算*/
      
      // -- 删除原有的数据 fms_fare_record
      DBSets fd = new DBSets();
      // A record holding only the berth_in key serves as the delete criterion, so every fare
      // record of this visit is removed before the rebuild.
      fd.addPkField("berth_in", 0);
      fd.newRecord();
      fd.setValue("berth_in", bIn);
      trans.deleteDB(fd,"FMS_FARE_RECORD",flowCtrl.getCurrUserID());

      // -- 执行重新计算的过程
      doCompute(db, trans,flowCtrl.getCurrUserID());
      
      // -- 查询收费项目
      sqlStr = new StringBuffer("SELECT B.*,S.fare_name")
                   .append(" FROM fms_fare_record B,fms_fare_setup S")
                   .append(" WHERE S.fare_cd = B.fare_cd")
                   .append(" AND B.berth_in = '").append(sqlText(bIn)).append("'")
                   .toString();
      // The fare list is read through the same transaction before commit, so it includes the rows
      // just inserted.
      flowCtrl.getCurrentReq().setAttribute("fareList", trans.getDBSets(flowCtrl.getCurrUserID(),sqlStr) );
      
      // -- 提交事务
      trans.commit();      
      flowCtrl.toNextPage();
      
    } catch(UserException ue){
      // If the error is raised before the transaction is obtained, trans is still null and the
      // empty catch absorbs the resulting exception.
      try{ trans.rollback(); } catch(Exception ex){}
      flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
      flowCtrl.toErrorPage();
    } catch( Exception ex ){
      try{ trans.rollback(); } catch(Exception e){}
      myLog.log(LogLevel.SEVERE, ex.toString());
      flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
      flowCtrl.toErrorPage();
    }
  }
  
  /**
   * Shows a visit's fares. A visit with status "0" is computed first; otherwise its confirmed
   * fares are totalled and the visit's status and total are written back when they changed.
   */
  public void doOpen(ServletCtrlUtil flowCtrl){
    // 为了同时处理对数据库的多次操作, 采用事务结构
    DBTranscation trans = null;
    try{
      String bIn = (String)flowCtrl.getCurrentReq().getAttribute("berthIn");
      // -- 检查参数的合法性
      if( bIn == null || bIn.equals("") ) throw new UserException("err112");
      
      // -- 开始事务结构
      trans = DBTranscation.getInstance();
      
      // -- 判断传入的数据是否正确 (记录是否存在)
      String sqlStr = new StringBuffer("SELECT B.*,S.chn_name as ship_name ")
                     .append(" FROM bms_berth_act B,gen_ship S ")
                     .append(" WHERE B.ship_id=S.ship_id AND berth_in='")
                     .append(sqlText(bIn)).append("'")
                     .toString();
      
      // The visit row is read within the transaction and stays positioned on its first row for
      // doCompute and for the later comparison with fare_text.
      DBSets db = trans.getDBSets(flowCtrl.getCurrUserID(),sqlStr);
      if( db.isEmpty() ) throw new UserException("err110");
      db.next();
      String status = db.getStringValue("f_status");
      flowCtrl.getCurrentReq().setAttribute("berth", db );      
      // -- 执行计算的过程
      if( status.equals("0") ) {
        doCompute(db, trans,flowCtrl.getCurrUserID());
      }
      // -- 查询收费项目
      sqlStr = new StringBuffer("SELECT B.*,S.fare_name")
                   .append(" FROM fms_fare_record B,fms_fare_setup S")
                   .append(" WHERE S.fare_cd = B.fare_cd")
                   .append(" AND B.berth_in = '").append(sqlText(bIn)).append("'")
                   .toString();
      DBSets f = trans.getDBSets(flowCtrl.getCurrUserID(),sqlStr);
      // The summary runs only for visits already computed and only when fare records exist.
      if( !status.equals("0") && !f.isEmpty() ) {
        int noConfirm = 0;
        int hasConfirm = 0;
        double totalFare = 0;
        while( f.next() ) {
          // Records with status below "2" count as unconfirmed. Records with status "C" are left
          // out. Any other record with a non-empty value is counted and added to the total.
          if( f.getStringValue("status").compareTo("2") < 0 ){
            noConfirm++;
          } else if( !f.getStringValue("status").equals("C") ) {
            if( !f.getStringValue("fare_value").equals("") ) {
              hasConfirm++;
              totalFare += ((BigDecimal)f.getValue("fare_value")).doubleValue();
            }
          }
        }
        // With no confirmed record, the visit row is left unchanged.
        if( hasConfirm > 0 ) {
          // 更新船舶明细表
          String user = flowCtrl.getCurrUserID();
          DBSets t = new DBSets();
          t.addPkField("berth_in", 0);
          t.addField("fare_text", 11);
          t.addField("f_status", 1);
          t.addField("confirm_user", 0);
          t.addField("confirm_date", 21);
          t.newRecord();
          t.setValue("berth_in", bIn);
          t.setValue("fare_text", BigDecimal.valueOf(totalFare));
          t.setValue("confirm_user", user);
          t.setSqlStr("confirm_date", "SYSDATE");
          // All records confirmed gives visit status "3"; some still open gives "2". For example,
          // confirmed values 100.00 and 50.50 plus one record at status "1" give a total of 150.5
          // and status "2".
          if( noConfirm == 0 )
            t.setValue("f_status", "3");
          else
            t.setValue("f_status", "2");
          // The update is written only when the status differs, no total is stored yet, or the
          // stored total is more than 0.001 away from the new one.
          if(!status.equals(t.getValue("f_status")) || db.getValue("fare_text")==null ||
             Math.abs(((BigDecimal)db.getValue("fare_text")).doubleValue()
                       -totalFare)>0.001 ){
            trans.updateDB(t, "BMS_BERTH_ACT", user);
          }
        }
      }
      flowCtrl.getCurrentReq().setAttribute("fareList", f);
      // -- 提交事务
      trans.commit();      
      flowCtrl.toNextPage();
    } catch(UserException ue){
      try{ trans.rollback(); } catch(Exception ex){}
      flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
      flowCtrl.toErrorPage();
    } catch( Exception ex ){
      try{ trans.rollback(); } catch(Exception e){}
      myLog.log(LogLevel.SEVERE, ex.toString());
      flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
      flowCtrl.toErrorPage();
    }
  }
  
  /**
   * Builds the rough fare records for one visit from the contract items that apply on its in_date,
   * inserts them, and sets the visit's f_status to "1". The caller must have the visit set
   * positioned on its row.
   */
  private void doCompute(DBSets berth, DBTranscation trans, String user)
    throws UserException, Exception {
    
    Timestamp fareDate = (Timestamp)berth.getValue("in_date");
    DBSets fares = getShipFare(berth.getStringValue("ship_id"), fareDate, trans);

    String sqlStr = "SELECT * FROM bms_manifest_hd WHERE manifest_no='"
                   +sqlText(berth.getStringValue("in_manifest"))+"'";
    // isEmpty is called before next, the same order this class uses elsewhere before reading a
    // row, so mIn is positioned on the inbound manifest when one exists.
    DBSets mIn = trans.getDBSets(user, sqlStr);
    mIn.isEmpty();
    mIn.next();
    
    sqlStr = "SELECT * FROM bms_manifest_hd WHERE manifest_no='"
                   +sqlText(berth.getStringValue("out_manifest"))+"'";
    DBSets mOut = trans.getDBSets(user, sqlStr);
    
    // With no contract items nothing is inserted and the visit's status is left as it was.
    if( !fares.isEmpty() ) {
      // 执行粗收费项目计算
      Hashtable paraHs = new Hashtable(); // : 存放公式参数
      DBSets fDt = new DBSets();
      fDt.addField("record_no", 10);
      fDt.addField("berth_in", 0);
      fDt.addField("fare_cd",0);
      fDt.addField("fare_value",11);
      fDt.addField("fare_exp",0);
      fDt.addField("fare_ref",0);
      fDt.addField("fare_date",20);
      fDt.addField("money_type",0);
      fDt.addField("payer",0);
      fDt.addField("user_id",0);
      fDt.addField("record_time",21);
      fDt.addField("fare_date",20);
      // These columns are given as SQL text rather than values, so literal strings are quoted here
      // and passed through sqlText.
      fDt.setSqlStr("record_no", "SEQ_FMS_FARE_RECORD.nextVal");
      fDt.setSqlStr("berth_in", "'"+sqlText(berth.getStringValue("berth_in"))+"'" );
      fDt.setSqlStr("payer", "'"+sqlText(berth.getStringValue("ship_name"))+"'" );
      fDt.setSqlStr("user_id","'"+sqlText(user)+"'");
      fDt.setSqlStr("record_time","SYSDATE");
      fDt.setSqlStr("fare_date", StringUtil.toSQLdate(fareDate));
      ExpressionParser parse = new ExpressionParser();
      while( fares.next() ){
        String exp = null;
        // Fare unit "S" and "O" evaluate the formula against the ship id, "M" against the inbound
        // and outbound manifests, and any other unit stops the computation with err162.
        if( fares.getStringValue("fare_unit").equals("S") ) {
          // 船舶收费
          exp = parseExpression(paraHs, fares.getStringValue("fare_value"), berth.getStringValue("ship_id"), trans);
        } else if( fares.getStringValue("fare_unit").equals("M") ) {
          // 舱单收费   
          if( !fares.getStringValue("io_type").equals("E") && !mIn.isEmpty() &&
              (fares.getStringValue("trade_type").equals("A") ||
               mIn.getStringValue("manifest_type").indexOf(fares.getStringValue("trade_type"))>-1) ){
            //如果是标准的，就不需要再判断了.
            if(fares.getStringValue("spec_condition").equals("")) {
              // The inbound side applies when io_type is not "E", an inbound manifest exists, and
              // trade_type is "A" or occurs in its manifest_type. An empty spec_condition always
              // applies, "U" applies only when upload_count is not "0", and any other condition
              // gives err163.
              exp = parseExpression(paraHs, fares.getStringValue("fare_value"), mIn.getStringValue("manifest_no"), trans);
            } else if( fares.getStringValue("spec_condition").equals("U")) {
              if( !mIn.getStringValue("upload_count").equals("0") ) {
                exp = parseExpression(paraHs, fares.getStringValue("fare_value"), mIn.getStringValue("manifest_no"), trans);
              }
            } else {
              // 扩展特殊条件
              throw new UserException("err163&"+fares.getStringValue("spec_condition"));
            }
            
            // The inbound record is added here and exp is then cleared, so the outbound side is
            // evaluated on its own and added by the common block below.
            if( exp != null ) {
              fDt.newRecord();
              fDt.setValue("fare_date", fareDate);
              fDt.setValue("fare_cd",fares.getStringValue("fare_cd"));
              fDt.setValue("money_type",fares.getStringValue("money_type"));
              fDt.setValue("fare_ref",fares.getStringValue("seq"));
              fDt.setValue("fare_exp",exp);
              // A formula still holding a $V placeholder gets no value and is left for manual
              // confirmation. A formula that fails to evaluate has its expression replaced by "M".
              if( exp.indexOf("$V")==-1 ){
                try{
                  fDt.setValue("fare_value", parse.evaluate(exp, "#####0.00"));
                } catch(Exception e){
                  fDt.setValue("fare_exp", "M");
                }
              }
            }
            exp = null;
          }
          // The outbound side applies when io_type is not "I" and an outbound manifest exists;
          // next moves to its first row before the trade-type check.
          if( !fares.getStringValue("io_type").equals("I") && !mOut.isEmpty()){
            mOut.next();
            if(fares.getStringValue("trade_type").equals("A") || 
             (mOut.getStringValue("manifest_type").indexOf(fares.getStringValue("trade_type"))>-1)){
              if(fares.getStringValue("spec_condition").equals("")) {
                exp = parseExpression(paraHs, fares.getStringValue("fare_value"), mOut.getStringValue("manifest_no"), trans);
              } else if( fares.getStringValue("spec_condition").equals("U")) {
                if( !mOut.getStringValue("upload_count").equals("0") ) {
                  exp = parseExpression(paraHs, fares.getStringValue("fare_value"), mOut.getStringValue("manifest_no"), trans);
                }
              } else {
                // 扩展特殊条件
                throw new UserException("err163&"+fares.getStringValue("spec_condition"));
              }
            }
          }
        } else if( fares.getStringValue("fare_unit").equals("O") ) {
          exp = parseExpression(paraHs, fares.getStringValue("fare_value"), berth.getStringValue("ship_id"), trans);
        } else {
          throw new UserException("err162&"+fares.getStringValue("fare_unit"));
        }
        // Shared by every unit: records the formula for the ship-level, other and outbound cases
        // in the same way as the inbound one above.
        if( exp != null ) {
          fDt.newRecord();
          fDt.setValue("fare_date", fareDate);
          fDt.setValue("fare_cd",fares.getStringValue("fare_cd"));
          fDt.setValue("money_type",fares.getStringValue("money_type"));
          fDt.setValue("fare_ref",fares.getStringValue("seq"));
          fDt.setValue("fare_exp",exp);
          if( exp.indexOf("$V")==-1 ){
            try{
              fDt.setValue("fare_value", parse.evaluate(exp, "#####0.00"));
            } catch(Exception e){
              fDt.setValue("fare_exp", "M");
            }
          }
        }
      }
      // 保存粗收费项目
      trans.insertDB(fDt, "FMS_FARE_RECORD", user);
      
      // 更新船舶收费状态
      DBSets b = new DBSets();
      // The visit's status becomes "1" once its rough fares are inserted, the value doOpen later
      // uses to skip computation.
      b.addPkField("berth_in",0);
      b.addField("f_status", 1);
      b.newRecord();
      b.setValue("berth_in", berth.getValue("berth_in"));
      b.setValue("f_status", "1");
      trans.updateDB(b, "BMS_BERTH_ACT", user);
    }
  }
  
  /**
   * Replaces each "$V{c}" placeholder with a looked-up value: c of '7', '8' or '9' takes net_ton,
   * load_ton or total_ton of the ship curKey, and 'A' takes the container count of manifest
   * curKey. For example, "$V{9}*0.3" with total_ton 5000 becomes "5000*0.3".
   */
  private String parseExpression(Hashtable paraHs, String exp, String curKey,DBTranscation trans) 
  throws Exception{
    String newExp = exp;
    char t;
    String v = null;
    int idx = newExp.indexOf("$V");
    int sIdx = 0;
    DBSets db = null;
    while( idx > -1 ) {
      // The placeholder letter is read three characters after "$V", so placeholders must have the
      // form "$V{c}".
      t = newExp.charAt(idx+3);
      v = null;
      switch(t){
        case '7':   // paras.key = 7 & net_ton
        case '8':   // paras.key = 8 & load_ton
        case '9':   // paras.key = 9 & total_ton
          // Cache keys join the letter with curKey, for example "7" followed by the ship id. All
          // three tonnages are cached on the first lookup, and null columns are never cached, so
          // their placeholders stay unresolved.
          v = (String)paraHs.get(String.valueOf(t)+curKey);
          
          if( v == null ) {
            String sqlStr = new StringBuffer("SELECT net_ton,load_ton,total_ton FROM gen_ship")
                         .append(" WHERE ship_id='").append(sqlText(curKey)).append("'")
                         .toString();
            // The lookup runs as "SYSTEM" within the caller's transaction.
            db = trans.getDBSets("SYSTEM", sqlStr);
            if( !db.isEmpty() ) {
              db.next();
              if( db.getValue("net_ton") != null )
                paraHs.put("7"+curKey,db.getStringValue("net_ton"));
              if( db.getValue("load_ton") != null )
                paraHs.put("8"+curKey,db.getStringValue("load_ton"));
              if( db.getValue("total_ton") != null )
                paraHs.put("9"+curKey,db.getStringValue("total_ton"));
            }
            v = (String)paraHs.get(String.valueOf(t)+curKey);
          }
          break;
        case 'A':  //  舱单箱数
          // Counts distinct manifest and container pairs across the manifest's bills of lading, so
          // a container listed on two bills is counted once.
          String sqlStr = new StringBuffer("SELECT count(*) as c ")
                              .append(" FROM (SELECT distinct manifest_no,container_no ")
                              .append(" FROM bms_bill_lading L,bms_bl_containers_dt D")
                              .append(" WHERE L.bl_no=D.bl_no")
                              .append(" AND L.manifest_no='")
                              .append(sqlText(curKey)).append("')")
                              .toString();
          db = trans.getDBSets("SYSTEM",sqlStr);
          db.isEmpty();db.next();
          v = db.getStringValue("c");
          break;
      }
      // After a replacement the search restarts from sIdx, since the replaced placeholder is gone.
      // An unresolved one moves sIdx five characters past its start, just beyond "$V{c}", so it is
      // kept and never searched again.
      if( v != null ){
        newExp = StringUtil.replaceString(newExp,"$V{"+t+"}",v);
      } else {
        // 无法替换的参数保留, 从其后继续查找
        sIdx = idx + 5;
      }
      idx = newExp.indexOf("$V",sIdx);
    }
    return newExp;
  }
  
  /**
   * Finds the ship's contract in force on the berth date and returns its ship-side items (opa_type
   * 'K'). Standard contracts, with standard '0', apply to every ship. A non-standard one applies
   * when the ship is its payer with status 1, or with status 0 and a date no later than the
   * payer's last_modi_time. No matching contract gives err161.
   */
  private DBSets getShipFare(String shipId, Timestamp berthDate, DBTranscation trans)
    throws Exception {
    
    // -- 查出对应的当前合同
    String sqlStr = new StringBuffer("SELECT F.contract_no,F.standard")
                     .append(" FROM fms_fare_a_hd F,fms_fare_a_payer P")
                     .append(" WHERE F.contract_no=P.contract_no(+)")
                     .append(" AND (").append(StringUtil.toSQLdate(berthDate))
                     .append(" BETWEEN F.valid_s_date AND F.valid_e_date)")
                     .append(" AND (standard='0' OR ")
                     .append("(standard!='0' AND P.payer='").append(sqlText(shipId))
                     .append("' AND (P.status='1' OR (")
                     .append("P.status='0' AND ").append(StringUtil.toSQLdate(berthDate))
                     .append(" BETWEEN F.valid_s_date AND P.last_modi_time))))")
                     .append(" ORDER BY F.standard DESC")
                     .toString();
    // Ordering by standard descending places a non-standard contract before a standard one, so the
    // first row decides which case applies.
    DBSets db = trans.getDBSets("SYSTEM",sqlStr);
    if( db.isEmpty() ) throw new UserException("err161");
    db.next();
    // A standard first row means only that contract's items are charged.
    if( db.getStringValue("standard").equals("0")) {
      sqlStr = new StringBuffer("SELECT D.* FROM fms_fare_a_dt D,fms_fare_setup S")
                   .append(" WHERE S.opa_type = 'K'") //船方项目
                   .append(" AND D.fare_cd=S.fare_cd")
                   .append(" AND contract_no='").append(sqlText(db.getStringValue("contract_no")))
                   .append("'")
                   .toString();
    } else {
      sqlStr = new StringBuffer("SELECT D.* FROM fms_fare_a_dt D,fms_fare_setup S")
                   .append(" WHERE S.opa_type = 'K'") //船方项目
                   .append(" AND D.fare_cd=S.fare_cd")
                   .append(" AND (contract_no='").append(sqlText(db.getStringValue("contract_no")))
                   .append("' OR ")
                   .toString();
      // A non-standard contract needs a standard contract on the next row, or err161 is raised.
      // The items then come from both contracts, leaving out the standard one's items of fare_type
      // 'I'.
      if(db.next() && db.getStringValue("standard").equals("0")) {
        sqlStr += "(contract_no='" + sqlText(db.getStringValue("contract_no")) + "' AND S.fare_type!='I')) ";
      } else throw new UserException("err161");
    }
    return trans.getDBSets("SYSTEM",sqlStr);
  }  
  
  // 将文本转为 SQL 字符串常量内容 (单引号加倍)
  private static String sqlText(String s) {
    // String.valueOf turns a null argument into the text "null". Each single quote is doubled, so
    // "it's" becomes "it''s" inside the quoted SQL literal.
    String v = String.valueOf(s);
    StringBuffer sb = new StringBuffer(v.length());
    for (int i = 0; i < v.length(); i++) {
      char c = v.charAt(i);
      if (c == '\'') sb.append('\'');
      sb.append(c);
    }
    return sb.toString();
  }
  
  //-- 人工确认收费项目
  public void doManual_for_CS(ServletCtrlUtil flowCtrl){
    // Does the same confirmation as doManual, applied to records in FMS_FARE_RECORD_CUSTOMER.
    try{
      String seq = (String)flowCtrl.getCurrentReq().getAttribute("record_no");
      Hashtable paraHs = (Hashtable)flowCtrl.getCurrentReq().getAttribute("sysParams");
      if( seq == null || paraHs == null ) throw new UserException("err112");
      
      // 查出对应的收费记录
      String sqlStr = new StringBuffer("SELECT record_no,fare_value,fare_exp,status,user_id,last_modi_time")
                            .append(" FROM fms_fare_record_customer")
                            .append(" WHERE record_no='").append(sqlText(seq)).append("'")
                            .toString();
      DBSets db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sqlStr);
      if( db.isEmpty() ) throw new UserException("err110");
      db.setSqlStr("last_modi_time", "SYSDATE");
      db.isPK("record_no");
      db.next();
      String exp = db.getStringValue("fare_exp");
      for( Enumeration e = paraHs.keys() ; e.hasMoreElements() ; ){
        String k = (String)e.nextElement();
        exp = StringUtil.replaceString(exp, k, (String)paraHs.get(k));
      }
      ExpressionParser parse = new ExpressionParser();
      try{
        db.setValue("fare_exp", exp);
        db.setValue("fare_value", parse.evaluate(exp, "#####0.00"));
        db.setValue("status", "1");   // 完成人工确定
        db.setValue("user_id", flowCtrl.getCurrUserID());
      } catch(Exception ex){
        throw new UserException("err164&("+exp+")");
      }      
      DBTools.updateDB(db, "FMS_FARE_RECORD_CUSTOMER", flowCtrl.getCurrUserID());
      flowCtrl.getCurrentReq().setAttribute("infomsg", "inf112");
      flowCtrl.toNextPage();
      return;
    } catch( UserException ue ){
      flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
      flowCtrl.toErrorPage();
    } catch( Exception ex ){
      myLog.log(LogLevel.SEVERE, ex.toString());
      flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
      flowCtrl.toErrorPage();
    }    
  }
}
