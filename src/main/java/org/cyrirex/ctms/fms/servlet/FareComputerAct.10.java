package org.cyrirex.ctms.fms.servlet;
import com.handau.servlet.ActionServlet;
import com.handau.util.ServletCtrlUtil;
import com.handau.util.UserException;
import com.handau.util.db.DBSets;
import com.handau.util.db.DBTools;
import com.handau.util.db.DBTranscation;
import com.handau.util.logging.LogLevel;
import javax.servlet.http.HttpSession;

public class FareComputerAct extends ActionServlet{

  /** 
   * 客服 确认付款通知单
   * 功能：确认付款通知单
   * @param flowCtrl ServletCtrlUtil
   */
  private void doDoConfirm_for_CS(ServletCtrlUtil flowCtrl) {
	DBTranscation trans = null;
	String noteNo = "";
    try {
	  trans = DBTranscation.getInstance();
	  String user = flowCtrl.getCurrUserID(); //获得当前用户编号
	  HttpSession session = flowCtrl.getCurrentSession();
	  //=====================================1.客服 新生成付款通知单
	    // 取得页面传来的值
	  DBSets payNote = (DBSets) session.getAttribute("payNote_for_CS");
	  if (payNote != null && !payNote.isEmpty()) {
	    // 设置传递信息
	    payNote.addField("status", 1);
	    payNote.addField("create_user", 0);
	    payNote.addField("create_date", 21);
	    // 定位到第一条记录
	    payNote.isEmpty();
	    payNote.next();
	    // 设置日期格式
	    payNote.setSqlStr("create_date", "SYSDATE"); //通知单创建日期
	    payNote.setValue("create_user",user); //创建人
	    payNote.setValue("status","1"); //已确认
	    noteNo = payNote.getStringValue("note_no");
	    // 设置PayNote实体所需信息 end
	    
	    // 取得确认的fare信息
	    DBSets fares =  (DBSets) session.getAttribute("confirmFares_for_CS");
	    if (fares != null && !fares.isEmpty()) {
	      fares.needUpdate("confirm_time");
	      fares.needUpdate("note_no");
	      fares.setSqlStr("note_no", new StringBuffer("'").append(quoteSqlValue(noteNo)).append("'").toString());
	      fares.setSqlStr("confirm_time", "SYSDATE");
	      fares.setSqlStr("status","'3'"); //电子确认：确认
	      // 保存
	      trans.insertDB(payNote, "FMS_PAY_NOTE_CUSTOMER", user);
	      trans.updateDB(fares, "FMS_FARE_RECORD_CUSTOMER", user);
	    }
	  }

	     //=====================================2.确认 业务 付款通知单
	    // 取得页面传来的值
	  payNote = (DBSets) session.getAttribute("payNote");
	  if (payNote != null && !payNote.isEmpty()) {
	    // 设置传递信息
	    payNote.addField("status", 1);
	    payNote.addField("create_user", 0);
	    payNote.addField("create_date", 21);
	    // 定位到第一条记录
	    payNote.isEmpty();
	    payNote.next();
	    // 设置日期格式
	    payNote.setSqlStr("create_date", "SYSDATE"); //通知单创建日期
	    payNote.setValue("create_user",user); //创建人
	    payNote.setValue("status","1"); //已确认
	    noteNo = payNote.getStringValue("note_no");
	    // 设置PayNote实体所需信息 end
	    
	    // 取得确认的fare信息
	    DBSets fares =  (DBSets) session.getAttribute("confirmFares");
	    if (fares != null && !fares.isEmpty()) {
	      fares.needUpdate("confirm_time");
	      fares.needUpdate("note_no");
	      fares.setSqlStr("note_no", new StringBuffer("'").append(quoteSqlValue(noteNo)).append("'").toString());
	      fares.setSqlStr("confirm_time", "SYSDATE");
	      fares.setSqlStr("status","'3'"); //电子确认：确认
	      // 保存
	      trans.insertDB(payNote, "FMS_PAY_NOTE", user);
	      trans.updateDB(fares, "FMS_FARE_RECORD", user);
	    }
	  }
	  
      trans.commit();     
 	  
	  session.removeAttribute("payNote_for_CS");
	  session.removeAttribute("confirmFares_for_CS");
	  session.removeAttribute("payNote");
	  session.removeAttribute("confirmFares");

	  //正常信息
      flowCtrl.getCurrentReq().setAttribute("infomsg", "inf200");

      flowCtrl.getCurrentReq().setAttribute("retVal", "OK");  //用于表示完毕    
      flowCtrl.toNextPage();	
    } catch (UserException ue) {     
      try {
        trans.rollback();
      } catch (Exception ex) {
    	flowCtrl.getCurrentReq().setAttribute("expmsg", ex.getMessage());
      }

      flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
      flowCtrl.toErrorPage();
    } catch (Exception ex) {
      try {
        trans.rollback();
      } catch (Exception e) {
       flowCtrl.getCurrentReq().setAttribute("expmsg", ex.getMessage());
      }

      myLog.log(LogLevel.SEVERE, ex.toString());
      flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
      flowCtrl.toErrorPage();
    }
	  
  }
  
  
  
  /**
   * 客服 统计费用计算
   * 功能：统计费用计算
   * 函数名：doStatFares_for_CS
   * @param flowCtrl ServletCtrlUtil
   */
  private void doStatFares_for_CS(ServletCtrlUtil flowCtrl) {
	String sql = "";
    DBSets db = (DBSets) flowCtrl.getCurrentReq().getAttribute("selCriteria_for_CS");
    Integer page = (Integer) flowCtrl.getCurrentReq().getAttribute("page");
    String fBak_status = "";
    if (!db.isEmpty()) {
      db.next();
      if(!db.getStringValue("company").equals("") ) {
          sql = sql + " AND (r.payer in (SELECT shot_name FROM GEN_COMPANY WHERE shot_name in "
          + "(select shot_name from GEN_COMPANY where shot_name='"
          + quoteSqlValue(db.getStringValue("payer"))+"' or chn_name ='"
          + quoteSqlValue(db.getStringValue("payer"))+"')"+")"
          + " or r.payer in (SELECT chn_name FROM GEN_COMPANY WHERE shot_name in "
          + "(select shot_name from GEN_COMPANY where shot_name='"
          + quoteSqlValue(db.getStringValue("payer"))+"' or chn_name ='"
          + quoteSqlValue(db.getStringValue("payer"))+"')"+")"
          + " or r.payer = '"
          + quoteSqlValue(db.getStringValue("payer"))+"')";
        }else if(!db.getStringValue("payer").equals("")) {
        sql = sql + " AND r.payer='" + quoteSqlValue(db.getStringValue("payer"))+"'";
        }
        if (!db.getStringValue("io_type").equals("")) {
            if (db.getStringValue("io_type").equals("O"))
                sql = sql + " AND r.manifest_no is null";
            else
                sql = sql + " AND r.manifest_no like 'M" + quoteSqlValue(db.getStringValue("io_type")) + "%'";
        }
            
        if (!db.getStringValue("manifest_no").equals(""))
            sql = sql + " AND r.manifest_no='" + quoteSqlValue(db.getStringValue("manifest_no")) + "'";
        if (!db.getStringValue("ship_id").equals(""))
            sql = sql + " AND r.manifest_no in (SELECT manifest_no FROM bms_manifest_hd WHERE ship_id='" + quoteSqlValue(db.getStringValue("ship_id")) + "'" +
            		" AND voyage_no like '%" + quoteSqlValue(db.getStringValue("voyage_no")) + "%')"; 
        if (!db.getStringValue("bl_no").equals(""))
            sql = sql + " AND r.bl_no like '%" + quoteSqlValue(db.getStringValue("bl_no")) + "%'"; 
        if (!db.getStringValue("voucher_no").equals(""))
            sql = sql + " AND r.voucher_no='" + quoteSqlValue(db.getStringValue("voucher_no")) + "'";
        if (!db.getStringValue("opa_type").equals(""))
            sql = sql + " AND s.opa_type='" + quoteSqlValue(db.getStringValue("opa_type")) + "'";
        if (!db.getStringValue("note_no").equals(""))
            sql = sql + " AND r.note_no like '" + quoteSqlValue(db.getStringValue("note_no")) + "%'"; 
        if (!db.getStringValue("fare_cd_sel").equals("")) {
            String tmp = db.getStringValue("fare_cd_sel");
            tmp = "'"+ quoteSqlValue(tmp.substring(0,tmp.length()-1))+"'";
            tmp = tmp.replaceAll(";","','");
            sql = sql + " AND r.fare_cd in (" + tmp + ")";
        }
        if (!db.getStringValue("container_no").equals("")) { 
        	sql = sql + " AND r.container_no like '" + quoteSqlValue(db.getStringValue("container_no")) + "%'"; 
        	}
        if (!db.getStringValue("start_date").equals("")) 
        	sql = sql + " AND r.fare_date >= to_date('" + quoteSqlValue(db.getStringValue("start_date")) + "','YYYY-MM-DD')";
        if (!db.getStringValue("end_date").equals("")) {
            sql = sql + " AND r.fare_date <= to_date('" + quoteSqlValue(db.getStringValue("end_date")) + "','YYYY-MM-DD')";
        }
        if (!db.getStringValue("no_zero_fare").equals(""))
        	sql = sql + " AND (r.fare_value < 0 or r.fare_value > 0)";        	

        if (!db.getStringValue("status").equals("")) {
            if (db.getStringValue("status").equals("A"))
                sql = sql + " AND r.status <> 'C'";
        	else if (db.getStringValue("status").equals("N"))            
        		sql = sql + " AND r.fare_value is null";
        	else if (db.getStringValue("status").equals("5"))            
            	fBak_status = "Y";
            else
                sql = sql + " AND r.status in ('" + quoteSqlValue(db.getStringValue("status")) + "')";
        }

        if (!db.getStringValue("user_flag").equals("")) {
            sql = sql + " AND (r.user_id in (select user_id from sys_users where company_id is null) or r.user_id='CTMS')";
            sql = sql + " AND (NVL(p.last_modi_user,p.create_user) in (select user_id from sys_users where company_id is null) or NVL(p.last_modi_user,p.create_user)='CTMS' or NVL(p.last_modi_user,p.create_user) is null)";
 
        }
        if (!db.getStringValue("a_payer").equals("")) {
        	sql = sql + " AND p.payer='" + quoteSqlValue(db.getStringValue("a_payer")) + "'";
        }
        
        
   }
    String sql_old = sql;
    // 产生查询集的SQL语句
    sql =  "SELECT r.manifest_no,decode(r.manifest_no,'','',m.trade_type) as trade_type,r.fare_date,r.container_no,decode(r.manifest_no,'','',m.ship_id) as ship_id," + 
           "r.fare_cd,r.bl_no as f_bl_no,s.fare_name||'(客服)' as fare_name,r.status,r.note_no,"+
           "decode(r.fare_value,null,'待录入',r.money_type) money_type,"+
           "r.user_id,r.payer,p.payer a_payer,p.bl_no," +
           "decode(p.status,'0',p.create_user,'1',p.last_modi_user,'2',p.last_modi_user,'3',p.pay_reg_user,'4',p.balance_user,'') p_user," + 
           "fare_value " +
           "FROM fms_fare_record_customer r,fms_fare_setup s,fms_pay_note_customer p,bms_manifest_hd m " + 
          	"WHERE r.fare_cd = s.fare_cd and r.note_no=p.note_no(+) and r.manifest_no=m.manifest_no(+) " + sql;
	// 按费用分类汇总金额
    sql="SELECT manifest_no,trade_type,fare_date,ship_id,fare_cd,f_bl_no,fare_name,status," +
    		"note_no,money_type,user_id,payer,a_payer,bl_no,p_user,sum(decode(fare_value,null,0,fare_value)) as fare_value from (" + sql + ") where 1=1"+
    		" GROUP BY manifest_no,trade_type,fare_date"+
    		",ship_id,fare_cd,f_bl_no,fare_name,status,note_no,money_type,user_id,payer,"+
            		"a_payer,bl_no,p_user";
	// 查出船名
    sql = "select decode(f.ship_id,'','(empty)',sh.chn_name) as ship_name,f.* FROM (" + sql + ") f,gen_ship sh "+
    		"WHERE f.ship_id=sh.ship_id(+)";
    
    //选择历史状态时,直接查备份数据
    if (!fBak_status.equalsIgnoreCase("")) {
       sql = sql.replaceAll("fms_fare_record_customer","fms_fare_record_customer_bak");
    }
    //合并业务费用记录的统计结果
    sql = sql + " union (" + sql.replaceAll("_customer","").replaceAll("客服","业务") + ")";

///////////////求总和  
    String sql_sum = "select sum(fare_value) as fare_sum from (" + sql + ") F";
    sql = "select F.* FROM ("+sql+") F ORDER BY fare_date,ship_name" +
			",manifest_no,f_bl_no,note_no,a_payer,payer,status,fare_cd";
    
    sql = "select F.* FROM (" + sql + ") F";
    
    //如果不需bl_no,那么将其删除
    if (db.getStringValue("flag_bl_no").equals("")) {
    	sql = sql.replaceAll(",r.user_id","").replaceAll(",b.bl_no as blNo","").replaceAll(",b.bl_no","");
    	sql = sql.replaceAll(",r.bl_no as f_bl_no","").replaceAll(",p.bl_no","").replaceAll(",r.bl_no","");
    	sql = sql.replaceAll(",f_bl_no","").replaceAll(",bl_no","").replaceAll(",user_id","");
        	
        sql_sum = sql_sum.replaceAll(",r.user_id","").replaceAll(",b.bl_no as blNo","").replaceAll(",b.bl_no","");
        sql_sum = sql_sum.replaceAll(",r.bl_no as f_bl_no","").replaceAll(",p.bl_no","").replaceAll(",r.bl_no","");
        sql_sum = sql_sum.replaceAll(",f_bl_no","").replaceAll(",bl_no","").replaceAll(",user_id","");
    }
    if (db.getStringValue("flag_payer").equals("")) {
    	sql = sql.replaceAll(",r.payer","").replaceAll(",payer","");    	
        sql_sum = sql_sum.replaceAll(",r.payer","").replaceAll(",payer","");
    }
    
    String fare_sum="0";
    try {
      DBSets fareSum = DBTools.getDBSets(flowCtrl.getCurrUserID(),sql_sum);
      if(fareSum!=null && !fareSum.isEmpty()) {
        fareSum.next();
        fare_sum = fareSum.getStringValue("fare_sum",11);
      }
	  if (page != null && page.intValue() > 0) {
	    int rNum = DBTools.getCounts(sql);
        if (rNum > 15) {
          flowCtrl.getCurrentReq().setAttribute("record_sum",new Integer(rNum));
          db =DBTools.getPageSets(flowCtrl.getCurrUserID(), sql, page);
        } else {
          flowCtrl.getCurrentReq().removeAttribute("page");
          db =DBTools.getDBSets(flowCtrl.getCurrUserID(), sql);
        } 
	  } else {
        db = DBTools.getDBSets(flowCtrl.getCurrUserID(),sql);
      }

      flowCtrl.getCurrentReq().setAttribute("fareList_for_CS",db);
      flowCtrl.getCurrentReq().setAttribute("fare_sum",fare_sum);
      flowCtrl.toNextPage();
    } catch(UserException ue){
      flowCtrl.getCurrentReq().setAttribute("errmsg",ue.getMessage());
      flowCtrl.toErrorPage();
    }
  }

  /**
   * 转义SQL字符串字面量中的单引号
   */
  private static String quoteSqlValue(String value) {
    return value == null ? null : value.replace("'", "''");
  }
}
