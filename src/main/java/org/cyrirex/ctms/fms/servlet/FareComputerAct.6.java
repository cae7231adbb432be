package org.cyrirex.ctms.fms.servlet;
import com.handau.servlet.ActionServlet;
import com.handau.util.ServletCtrlUtil;
import com.handau.util.UserException;
import com.handau.util.db.DBSets;
import com.handau.util.db.DBTools;
import com.handau.util.db.DBTranscation;
import com.handau.util.logging.LogLevel;
import javax.servlet.http.HttpSession;

public class FareComputerAct extends ActionServlet
{
		private void doConfirmPayNote(ServletCtrlUtil flowCtrl){
			DBTranscation trans = null;
			try {
			    trans = DBTranscation.getInstance(); 
			    
			    String user = flowCtrl.getCurrUserID();
			    String noteNo = flowCtrl.getCurrentReq().getParameter("note_no");
			    //SQL字符串中的单引号要转义
			    String noteNoSql = String.valueOf(noteNo).replace("'", "''");
			    //设置SQL语句，查询交费单信息
			    String sql = "select note_no,status from fms_pay_note where note_no='"+noteNoSql+"'";
			    DBSets payNote = trans.getDBSets(flowCtrl.getCurrUserID(),sql);
					payNote.isPK("note_no");
					payNote.isEmpty();
					payNote.next();
					//交费单和费用历史记录的状态
					String payStatus  = flowCtrl.getCurrentReq().getParameter("confirm_status");
					String fareStatus = null;
					String retMsg = null;
					//检查交费单的状态
					if (payNote.getStringValue("status").equals("C")){//取消的，不允许修改
						throw new UserException("err219");
					}
					if (payNote.getStringValue("status").equals(payStatus)){//如果状态相同，不进行修改
						throw new UserException("err109");
					}
					//不同的状态要作不同的处理
					if ("1".equals(payStatus) || "2".equals(payStatus)){ //已到帐
						fareStatus = "3";
				        retMsg = "inf207";
				        payNote.addField("last_modi_date",21);//修改时间
						payNote.addField("last_modi_user",0);//修改人
				        payNote.setSqlStr("last_modi_date","SYSDATE");
				        payNote.setValue("last_modi_user",user);//最后修改人，更新人
						
					}else if ("3".equals(payStatus)){//已生成付款单
						if (payNote.getStringValue("status").equals("0")) { //交费单还没有交费, 不允许状态
							throw new UserException("err218");
						}
						fareStatus = "4";
				        retMsg = "inf208";
				        payNote.addField("pay_reg_time",21);//注册时间
						payNote.addField("pay_reg_user",0);//注册人
				        payNote.setSqlStr("pay_reg_time","SYSDATE");
				        payNote.setValue("pay_reg_user",user);
					}else if ("4".equals(payStatus)){//已结算
						if (payNote.getStringValue("status").equals("0")) { //交费单还没有交费, 不允许状态
							throw new UserException("err220");
						}
						fareStatus = "5";
				        retMsg = "inf209";
				        payNote.addField("balance_time",21);//结算时间
						payNote.addField("balance_user",0);//结算人
				        payNote.setSqlStr("balance_time","SYSDATE");
				        payNote.setValue("balance_user",user);
					}else {
						throw new UserException("err112");
					}
					
			        //更新数据库
			        payNote.setValue("status",payStatus);
			        //更新交费单
			        trans.updateDB(payNote, "FMS_PAY_NOTE", user);
			        
			    if ("4".equals(payStatus)){ //如果已经结算,把FMS_FARE_RECORD的记录放到FMS_FARE_RECORD_BAK中
			        //查找费用历史记录
					sql = "SELECT * FROM fms_fare_record WHERE note_no='"+noteNoSql+"'";
					DBSets fares = trans.getDBSets(flowCtrl.getCurrUserID(),sql);
					fares.setSqlStr("status", "'" + fareStatus + "'");
					//写入备份表
					trans.insertDB(fares, "FMS_FARE_RECORD_BAK", user);
			        //从FMS_FARE_RECORD中删除
			        trans.deleteDB(payNote, "FMS_FARE_RECORD", user);
			    }else{
			        //处理fare_record
					DBSets item = new DBSets();
					item.addField("status", 1);//状态
					item.addPkField("note_no", 0);
					item.newRecord();
					item.setValue("note_no",noteNo );
					item.setValue("status", fareStatus);
					trans.updateDB(item, "FMS_FARE_RECORD", user);
			    }
				trans.commit();
				flowCtrl.getCurrentReq().setAttribute("infomsg", retMsg);
				flowCtrl.getCurrentReq().setAttribute("retVal",noteNo);				
				flowCtrl.toNextPage();
			} catch (UserException ue) {
				try {
				    trans.rollback();
				} catch (Exception ex) {
				    flowCtrl.getCurrentReq().setAttribute("expmsg", ex.getMessage());
				}
				///转向错误页面
				flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
				flowCtrl.toErrorPage();
			} catch (Exception ex) {
				try {
				    trans.rollback();
				} catch (Exception e) {
				  flowCtrl.getCurrentReq().setAttribute("expmsg", ex.getMessage());
				}
				myLog.log(LogLevel.SEVERE,
                ex.toString());
				flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
				///转向错误页面
				flowCtrl.toErrorPage();
			}
		}
		private void doConfirmPayNote_for_CS(ServletCtrlUtil flowCtrl){
			DBTranscation trans = null;
			String sql = "";
			try {
			    trans = DBTranscation.getInstance(); 
			    
			    String user = flowCtrl.getCurrUserID();
			    String noteNo = flowCtrl.getCurrentReq().getParameter("note_no");
			    //SQL字符串中的单引号要转义
			    String noteNoSql = String.valueOf(noteNo).replace("'", "''");
			    DBSets payNote;
				//查询交费单信息
			    String retMsg = null;
			//第一次处理客服交费单，第二次处理业务交费单
			for(int i = 1;i<3;i++){
			    if(i==1){
			        sql = "select note_no,status from fms_pay_note_customer where note_no='" + noteNoSql + "'";
					payNote = trans.getDBSets(flowCtrl.getCurrUserID(), sql);
			    }else{
			        sql = "select note_no,status from fms_pay_note where note_no='" + noteNoSql + "'";
			        payNote = trans.getDBSets(flowCtrl.getCurrUserID(), sql);
			    }
				
				if(payNote == null || payNote.isEmpty()){continue;}
				payNote.isPK("note_no");
				payNote.isEmpty();
				payNote.next();
				//交费单和费用历史记录的状态
				String payStatus  = flowCtrl.getCurrentReq().getParameter("confirm_status");
				String fareStatus = null;
				//检查交费单的状态
				if (payNote.getStringValue("status").equals("C")) {//取消的，不允许修改
				    throw new UserException("计费单" + noteNo + "已经取消！");
				}
				if (payNote.getStringValue("status").equals(payStatus)) {//如果状态相同，不进行修改
				    throw new UserException("计费单" + noteNo + "状态已经相同！");
				}
				//不同的状态要作不同的处理
				if ("1".equals(payStatus) || "2".equals(payStatus)) { //已到帐
					fareStatus = "3";
					retMsg = "inf207";
					payNote.addField("last_modi_date",21);//修改时间
					payNote.addField("last_modi_user",0);//修改人
					payNote.setSqlStr("last_modi_date","SYSDATE");
					payNote.setValue("last_modi_user",user);//最后修改人，更新人
					
				}else if ("3".equals(payStatus)) {//已生成付款单
				    //交费单还没有交费, 不允许状态
					if (payNote.getStringValue("status").equals("0")) {
						throw new UserException("err218");
					}
					fareStatus = "4";
					retMsg = "inf208";
					payNote.addField("pay_reg_time",21);//注册时间
					payNote.addField("pay_reg_user",0);//注册人
					payNote.setSqlStr("pay_reg_time","SYSDATE");
					payNote.setValue("pay_reg_user",user);
					
				}else if ("4".equals(payStatus)) {//已结算
				    //交费单还没有交费, 不允许修改为结算状态
					if (payNote.getStringValue("status").equals("0")) { 
						throw new UserException("err220");
					}
					fareStatus = "5";
					retMsg = "inf209";
					payNote.addField("balance_time",21);//结算时间
					payNote.addField("balance_user",0);//结算人
					payNote.setSqlStr("balance_time","SYSDATE");
					payNote.setValue("balance_user",user);
				}else {
					throw new UserException("err112");
					}
				//更新数据库
				payNote.setValue("status",payStatus);
				//更新交费单
				if(i==1){
				    trans.updateDB(payNote, "FMS_PAY_NOTE_CUSTOMER", user);
				}else{
				    trans.updateDB(payNote, "FMS_PAY_NOTE", user);
				}
				DBSets fares;
				if ("4".equals(payStatus)) { 
				//如果已经结算,把FMS_FARE_RECORD的记录放到FMS_FARE_RECORD_BAK中
					//查找费用历史记录
					if(i==1){
					    sql = "SELECT * FROM fms_fare_record_customer WHERE note_no='" + noteNoSql + "'";
					    fares = trans.getDBSets(flowCtrl.getCurrUserID(),sql);
					    if (fares == null || fares.isEmpty()) continue;
					    fares.setSqlStr("status", "'" + fareStatus + "'");
					    //写入备份表
					    trans.insertDB(fares, "FMS_FARE_RECORD_CUSTOMER_BAK", user);
					    //从FMS_FARE_RECORD_CUSTOMER中删除
					    trans.deleteDB(payNote, "FMS_FARE_RECORD_CUSTOMER", user);
					}else{
					    sql = "SELECT * FROM fms_fare_record WHERE note_no='" + noteNoSql + "'";
					    fares = trans.getDBSets(flowCtrl.getCurrUserID(),sql);
					    if (fares == null || fares.isEmpty()) continue;
					    fares.setSqlStr("status", "'" + fareStatus + "'");
					    //写入备份表
					    trans.insertDB(fares, "FMS_FARE_RECORD_BAK", user);
					    //从FMS_FARE_RECORD中删除
					    trans.deleteDB(payNote, "FMS_FARE_RECORD", user);
					}
				} else {
					//处理fare_record
					fares = new DBSets();
					fares.addField("status", 1);//状态
					fares.addPkField("note_no", 0);
					fares.newRecord();
					fares.setValue("note_no",noteNo );
					fares.setValue("status", fareStatus);
					if(i==1){
					    trans.updateDB(fares, "FMS_FARE_RECORD_CUSTOMER", user);
					}else{
					    trans.updateDB(fares, "FMS_FARE_RECORD", user);
					}
				}
			}
				
				trans.commit();
				flowCtrl.getCurrentReq().setAttribute("infomsg", retMsg);
				flowCtrl.getCurrentReq().setAttribute("retVal",noteNo);				
				flowCtrl.toNextPage();
			} catch (UserException ue) {
				try {
				    trans.rollback();
				} catch (Exception ex) {
				    flowCtrl.getCurrentReq().setAttribute("expmsg", ex.getMessage());
				}
				///转向错误页面
				flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
				flowCtrl.toErrorPage();
			} catch (Exception ex) {
				try {
				    trans.rollback();
				} catch (Exception e) {
				  flowCtrl.getCurrentReq().setAttribute("expmsg", ex.getMessage());
				}
				myLog.log(LogLevel.SEVERE,
                ex.toString());
				flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
				///转向错误页面
				flowCtrl.toErrorPage();
			}
		}
		private void doGetPayNote(ServletCtrlUtil flowCtrl){
			String noteNo = (String)flowCtrl.getCurrentReq().getAttribute("noteNo");
			try {
			    //SQL字符串中的单引号要转义
			    String noteNoSql = String.valueOf(noteNo).replace("'", "''");
			    //查找交费单
				String sql = "SELECT *  FROM fms_pay_note WHERE note_no='"+noteNoSql+"'";
				DBSets payNote = DBTools.getDBSets(flowCtrl.getCurrUserID(),sql);
				if (payNote.isEmpty()) {
				    throw new UserException("err110");
				}
				payNote.next();
				if (payNote.getStringValue("status").equals("4")) { //已经结算的，费用记录在FMS_FARE_RECORD_BAK中
				    sql = "SELECT r.*,s.fare_name FROM fms_fare_record_bak r,fms_fare_setup s "+
					   " WHERE r.fare_cd = s.fare_cd AND r.note_no ='"+ noteNoSql+"' ORDER BY r.fare_cd";
				} else { 
					sql = "SELECT r.*,s.fare_name FROM fms_fare_record r,fms_fare_setup s "+
					   " WHERE r.fare_cd = s.fare_cd AND r.note_no ='"+ noteNoSql+"' ORDER BY r.fare_cd";
				}
				DBSets db = DBTools.getDBSets(flowCtrl.getCurrUserID(),sql);
                HttpSession session = flowCtrl.getCurrentSession();
				session.setAttribute("payNote",payNote);
				session.setAttribute("confirmFares",db);
				flowCtrl.toNextPage();
			} catch (UserException ue) {
			    flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
				///转向错误页面
				flowCtrl.toErrorPage();
			}
		}
		private void doGetPayNote_for_CS(ServletCtrlUtil flowCtrl){
			String noteNo = (String)flowCtrl.getCurrentReq().getAttribute("noteNo");
			try {
				HttpSession session = flowCtrl.getCurrentSession();
				//SQL字符串中的单引号要转义
				String noteNoSql = String.valueOf(noteNo).replace("'", "''");
				//查找交费单
				String sql = "SELECT * FROM fms_pay_note_customer WHERE note_no='"+noteNoSql+"'";
				sql +=" union ("+sql.replaceAll("_customer","")+")";
				DBSets payNote = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql);
				if (payNote.isEmpty()) throw new UserException("err110");
				payNote.next();
				
				if (payNote.getStringValue("status").equals("4")) { //已经结算的，费用记录在备份表中
				    sql = "SELECT r.*,s.fare_name||'(客服)' as fare_name FROM fms_fare_record_customer_bak r,fms_fare_setup s "+
					   " WHERE r.fare_cd = s.fare_cd AND r.note_no ='"+ noteNoSql+"'";
				} else { 
					sql = "SELECT r.*,s.fare_name||'(客服)' as fare_name FROM fms_fare_record_customer r,fms_fare_setup s "+
					   " WHERE r.fare_cd = s.fare_cd AND r.note_no ='"+ noteNoSql+"'";
				}
				DBSets db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql + " ORDER BY r.fare_cd");
				session.setAttribute("payNote_for_CS",payNote);
				session.setAttribute("confirmFares_for_CS",db);
								
				String sql1 = sql.replaceAll("_customer","").replaceAll("客服","业务");
				db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql1 + " ORDER BY r.fare_cd");				
				session.setAttribute("payNote",payNote);
				session.setAttribute("confirmFares",db);
				

				sql += " union ("+sql1+")";
				sql = "select * from (" + sql + ")";
				db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql + " ORDER BY fare_cd,fare_name");
				session.setAttribute("payNote_for_ALL",payNote);
				session.setAttribute("confirmFares_for_ALL",db);
								
				flowCtrl.getCurrentReq().setAttribute("payNote_for_CS",payNote);
				flowCtrl.getCurrentReq().setAttribute("confirmFares_for_CS",db);
				flowCtrl.toNextPage();
			} catch (UserException ue) {
			    flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
				///转向错误页面
				flowCtrl.toErrorPage();
			}
		}
		private void doDoConfirm(ServletCtrlUtil flowCtrl){
			DBTranscation trans = null;
			try {
			    trans = DBTranscation.getInstance(); 
			    
			    String user = flowCtrl.getCurrUserID();
				//取出会话中的交费单
			    HttpSession session = flowCtrl.getCurrentSession();
			    DBSets payNote = (DBSets)session.getAttribute("payNote");
			    payNote.addField("status",1);//交费单状态
			    payNote.addField("create_user",0);//创建用户
			    payNote.addField("create_date",21);//创建时间
			    payNote.isEmpty();
			    payNote.next();
			    payNote.setSqlStr("create_date","SYSDATE");
			    payNote.setValue("create_user",user);
			    payNote.setValue("status","1");
			    String noteNo = payNote.getStringValue("note_no");
	            //添加到交费单
	            trans.insertDB(payNote, "FMS_PAY_NOTE", user);
	            
				//更新费用记录的交费单号、确认时间和状态
				DBSets fares = (DBSets)session.getAttribute("confirmFares");
				fares.needUpdate("confirm_time");
				fares.needUpdate("note_no");
				fares.setSqlStr("note_no","'" + noteNo + "'");
				fares.setSqlStr("confirm_time","SYSDATE");
				fares.setSqlStr("status","'3'");
				trans.updateDB(fares, "FMS_FARE_RECORD", user);
									
				trans.commit();
				session.removeAttribute("payNote");
				session.removeAttribute("confirmFares");
				flowCtrl.getCurrentReq().setAttribute("infomsg", "inf200");
				flowCtrl.getCurrentReq().setAttribute("retVal","OK");				
				flowCtrl.toNextPage();
			} catch (UserException ue) {
				try {
				    trans.rollback();
				} catch (Exception ex) {
				    flowCtrl.getCurrentReq().setAttribute("expmsg", ex.getMessage());
				}
				///转向错误页面
				flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
				flowCtrl.toErrorPage();
			} catch (Exception ex) {
				try {
				    trans.rollback();
				} catch (Exception e) {
				  flowCtrl.getCurrentReq().setAttribute("expmsg", ex.getMessage());
				}
				myLog.log(LogLevel.SEVERE,
                ex.toString());
				flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
				///转向错误页面
				flowCtrl.toErrorPage();
			}
		}
}
