package org.cyrirex.ctms.fms.servlet;
import com.handau.servlet.ActionServlet;
import com.handau.util.ServletCtrlUtil;
import com.handau.util.StringUtil;
import com.handau.util.UserException;
import com.handau.util.db.DBSets;
import com.handau.util.db.DBTools;
import com.handau.util.db.DBTranscation;
import com.handau.util.logging.LogLevel;
import java.util.Enumeration;
import javax.servlet.http.HttpSession;

import org.cyrirex.ctms.fms.FareComputer;

public class FareComputerAct extends ActionServlet {

	
	private void doCancelFare_for_CS(ServletCtrlUtil flowCtrl) {
		String[] fares = (String[]) flowCtrl.getCurrentReq().getAttribute(
				"farechk");
		try {
			DBSets d = new DBSets();
			d.addField("status", 1);
			d.addField("confirm_time", 21);
			d.addPkField("fare_cd", 0);
			d.newRecord();
			d.setValue("status", "C");
			d.setSqlStr("confirm_time", "SYSDATE");
			String t = "";
			String tmp = (String) flowCtrl.getCurrentReq().getAttribute("blNo");
			if (StringUtil.noEmptyString(tmp) != null) {
				// quotes doubled so the number stays inside its SQL literal
				String blNo = tmp.replace("'", "''");
				if (fares != null && fares.length > 0) {
					t += "SELECT record_no FROM fms_fare_record_customer WHERE "
							+ fares[0].replaceAll("(!blank)", " ")
							+ " AND bl_no='" + blNo + "'";
					for (int i = 1; fares != null && i < fares.length; i++) {
						t += " UNION SELECT record_no FROM fms_fare_record_customer WHERE "
								+ fares[i].replaceAll("(!blank)", " ")
								+ " AND bl_no='" + blNo + "'";
					}
				}
			} else {
				tmp = (String) flowCtrl.getCurrentReq().getAttribute(
						"manifestNo");
				if (StringUtil.noEmptyString(tmp) == null) {
					t = "'";
					for (int i = 0; i < fares.length; i++)
						t += fares[i] + "','";
					if (t.length() > 2)
						t = t.substring(0, t.length() - 2);
				} else {
					// quotes doubled so the number stays inside its SQL literal
					String manifestNo = tmp.replace("'", "''");
					if (fares != null && fares.length > 0) {
						t += "SELECT record_no FROM fms_fare_record_customer WHERE "
								+ fares[0].replaceAll("(!blank)", " ")
								+ " AND manifest_no='" + manifestNo + "'";
						for (int i = 1; fares != null && i < fares.length; i++) {
							t += " UNION SELECT record_no FROM fms_fare_record_customer WHERE "
									+ fares[i].replaceAll("(!blank)", " ")
									+ " AND manifest_no='" + manifestNo + "'";
						}
					}
				}
			}
			d.setSqlStr("fare_cd", "status<'2' AND record_no in (" + t + ")");
			DBTools.updateDB(d, "FMS_FARE_RECORD_CUSTOMER", flowCtrl
					.getCurrUserID());
			flowCtrl.toNextPage();
		} catch (UserException ue) {
			flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
			flowCtrl.toErrorPage();
		}
	}

	
	private void doSavePayNote_for_CS(ServletCtrlUtil flowCtrl) {
		DBTranscation trans = null;
		String user = "";
		DBSets payNote = null;
		DBSets fares = null;
		String noteNo = "";
		try {
			trans = DBTranscation.getInstance();
			user = flowCtrl.getCurrUserID();
			HttpSession session = flowCtrl.getCurrentSession();
			payNote = (DBSets) session.getAttribute("payNote_for_CS");
			if (payNote != null && !payNote.isEmpty()) {
				payNote.addField("status", 1);
				payNote.addField("create_user", 0);
				payNote.addField("create_date", 21);
				payNote.isEmpty();
				payNote.next();
				payNote.setValue("status", "0");
				payNote.setSqlStr("create_date", "SYSDATE");
				payNote.setValue("create_user", user);
				noteNo = payNote.getStringValue("note_no");
				
				fares = (DBSets) session.getAttribute("confirmFares_for_CS");
				if (fares != null && !fares.isEmpty()) {
					fares.needUpdate("confirm_time");
					fares.needUpdate("note_no");
					fares.setSqlStr("note_no", "'" + noteNo + "'");
					fares.setSqlStr("confirm_time", "SYSDATE");
					trans.insertDB(payNote, "FMS_PAY_NOTE_CUSTOMER", user);
					trans.updateDB(fares, "FMS_FARE_RECORD_CUSTOMER", user);
				}
			}
			payNote = (DBSets) session.getAttribute("payNote");
			if (payNote != null && !payNote.isEmpty()) {
				payNote.addField("status", 1);
				payNote.addField("create_user", 0);
				payNote.addField("create_date", 21);
				payNote.isEmpty();
				payNote.next();
				payNote.setValue("status", "0");
				payNote.setSqlStr("create_date", "SYSDATE");
				payNote.setValue("create_user", user);
				noteNo = payNote.getStringValue("note_no");
				
				fares = (DBSets) session.getAttribute("confirmFares");
				if (fares != null && !fares.isEmpty()) {
					fares.needUpdate("confirm_time");
					fares.needUpdate("note_no");
					fares.setSqlStr("note_no", "'" + noteNo + "'");
					fares.setSqlStr("confirm_time", "SYSDATE");
					trans.insertDB(payNote, "FMS_PAY_NOTE", user);
					trans.updateDB(fares, "FMS_FARE_RECORD", user);
				}
			}
			
			
			trans.commit();
			flowCtrl.getCurrentReq().setAttribute("infomsg", "inf103");
			flowCtrl.getCurrentReq().setAttribute("retVal", "OK");

			flowCtrl.toNextPage();
		} catch (UserException ue) {
			try {
				trans.rollback();
			} catch (Exception ex) {
				flowCtrl.getCurrentReq()
						.setAttribute("expmsg", ex.getMessage());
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


	private void doConfirmDt_for_CS(ServletCtrlUtil flowCtrl) {
		// 得到需要查询的费用号
		String[] fares = (String[]) flowCtrl.getCurrentReq().getAttribute(
				"farechk");
		// 查询当前payNote
		DBSets payNote = (DBSets) flowCtrl.getCurrentReq().getAttribute(
				"payNote_for_CS");
		// 构造查询条件
		String d = "(";
		for (int i = 0; i < fares.length; i++)
			d += fares[i] + ",";
		if (d.length() > 2)
			d = d.substring(0, d.length() - 1);
		d += ")";
		String sql = "SELECT r.*,s.fare_name||'(客服)' as fare_name "
				+ "FROM fms_fare_record_customer r,fms_fare_setup s  "
				+ "WHERE r.fare_cd = s.fare_cd AND r.record_no in " + d
				+ " ORDER BY r.fare_cd";
		preConfirmFare_for_CS(flowCtrl, sql, payNote);
		flowCtrl.toNextPage();
	}


	private void doCancelPayNote_for_CS(ServletCtrlUtil flowCtrl) {
		DBTranscation trans = null;
		DBSets payNote = null;
		DBSets t = null;
		String user = "";
		String noteNo = "";
		try {
			trans = DBTranscation.getInstance();
			user = flowCtrl.getCurrUserID();
			HttpSession session = flowCtrl.getCurrentSession();
			payNote = (DBSets) session.getAttribute("payNote_for_CS");
			t = (DBSets) session.getAttribute("confirmFares_for_CS");
			if (payNote != null && !payNote.isEmpty()) {
				Enumeration e = payNote.getFieldNames();
				while (e.hasMoreElements()) {
					String fName = (String) e.nextElement();
					payNote.readOnly(fName);
				}
				payNote.isPK("note_no");
				payNote.needUpdate("last_modi_date");
				payNote.needUpdate("last_modi_user");
				payNote.needUpdate("status");
				payNote.isEmpty();
				payNote.next();
				payNote.setSqlStr("last_modi_date", "SYSDATE");
				payNote.setValue("last_modi_user", user);
				payNote.setValue("status", "C");
				DBSets s = null;
				if (t != null && !t.isEmpty()) {
					s = FareComputer.statFares(t);
					String remarks = payNote.getStringValue("remarks");
					if (!s.isEmpty()) {
						remarks += " 费用代码:金额 - ";
						payNote.needUpdate("remarks");
					}

					while (s.next()) {
						String o = s.getStringValue("fare_name") + ":"
								+ s.getStringValue("money") + "/ ";
						remarks += o;
					}
					if (remarks.length() > 250)
						remarks = remarks.substring(0, 250) + "...";
					payNote.setValue("remarks", remarks);
				}
				noteNo = payNote.getStringValue("note_no");
				trans.updateDB(payNote, "FMS_PAY_NOTE_CUSTOMER", user);

				s = new DBSets();
				s.addPkField("record_no", 0);
				s.addField("status", 1);
				s.addField("note_no", 0);
				s.newRecord();
				s.setSqlStr("record_no", "note_no='" + noteNo + "'");
				s.setValue("note_no", "");
				s.setValue("status", "0");
				trans.updateDB(s, "FMS_FARE_RECORD_CUSTOMER", user);
			}
			
			payNote = (DBSets) session.getAttribute("payNote");
			t = (DBSets) session.getAttribute("confirmFares");
			if (payNote != null && !payNote.isEmpty()) {
				Enumeration e = payNote.getFieldNames();
				while (e.hasMoreElements()) {
					String fName = (String) e.nextElement();
					payNote.readOnly(fName);
				}
				payNote.isPK("note_no");
				payNote.needUpdate("last_modi_date");
				payNote.needUpdate("last_modi_user");
				payNote.needUpdate("status");
				payNote.isEmpty();
				payNote.next();
				payNote.setSqlStr("last_modi_date", "SYSDATE");
				payNote.setValue("last_modi_user", user);
				payNote.setValue("status", "C");
				DBSets s = null;
				if (t != null && !t.isEmpty()) {
					s = FareComputer.statFares(t);
					String remarks = payNote.getStringValue("remarks");
					if (!s.isEmpty()) {
						remarks += " 费用代码:金额 - ";
						payNote.needUpdate("remarks");
					}

					while (s.next()) {
						String o = s.getStringValue("fare_name") + ":"
								+ s.getStringValue("money") + "/ ";
						remarks += o;
					}
					if (remarks.length() > 250)
						remarks = remarks.substring(0, 250) + "...";
					payNote.setValue("remarks", remarks);
				}
				noteNo = payNote.getStringValue("note_no");
				trans.updateDB(payNote, "FMS_PAY_NOTE", user);

				s = new DBSets();
				s.addPkField("record_no", 0);
				s.addField("status", 1);
				s.addField("note_no", 0);
				s.newRecord();
				s.setSqlStr("record_no", "note_no='" + noteNo + "'");
				s.setValue("note_no", "");
				s.setValue("status", "0");
				trans.updateDB(s, "FMS_FARE_RECORD", user);
			}
			
			trans.commit();
			session.removeAttribute("payNote");
			session.removeAttribute("confirmFares");
			
			session.removeAttribute("payNote_for_CS");
			session.removeAttribute("confirmFares_for_CS");
			flowCtrl.getCurrentReq().setAttribute("infomsg", "inf201");
			flowCtrl.getCurrentReq().setAttribute("retVal", noteNo);
			flowCtrl.toNextPage();
		} catch (UserException ue) {
			try {
				trans.rollback();
			} catch (Exception ex) {
				flowCtrl.getCurrentReq()
						.setAttribute("expmsg", ex.getMessage());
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

	
	private void doUnConfirmPayNote_for_CS(ServletCtrlUtil flowCtrl) {
		DBTranscation trans = null;
		DBSets payNote = null;
		String user = "";
		String noteNo = "";
		try {
			trans = DBTranscation.getInstance();
			user = flowCtrl.getCurrUserID();
			HttpSession session = flowCtrl.getCurrentSession();
			payNote = (DBSets) session.getAttribute("payNote_for_CS");
			if (payNote != null && !payNote.isEmpty()) {
				Enumeration e = payNote.getFieldNames();
				while (e.hasMoreElements()) {
					String fName = (String) e.nextElement();
					payNote.readOnly(fName);
				}
				payNote.isPK("note_no");
				payNote.needUpdate("last_modi_date");
				payNote.needUpdate("last_modi_user");
				payNote.needUpdate("status");
				payNote.isEmpty();
				payNote.next();
				payNote.setSqlStr("last_modi_date", "SYSDATE");
				payNote.setValue("last_modi_user", user);
				payNote.setValue("status", "0");
				noteNo = payNote.getStringValue("note_no");
				trans.updateDB(payNote, "FMS_PAY_NOTE_CUSTOMER", user);

				payNote = new DBSets();
				payNote.addField("status", 1);
				payNote.addPkField("note_no", 0);
				payNote.newRecord();
				payNote.setValue("note_no", noteNo);
				payNote.setValue("status", "2");

				trans.updateDB(payNote, "FMS_FARE_RECORD_CUSTOMER", user);
			}
			
			payNote = (DBSets) session.getAttribute("payNote");
			if (payNote != null && !payNote.isEmpty()) {
				Enumeration e = payNote.getFieldNames();
				while (e.hasMoreElements()) {
					String fName = (String) e.nextElement();
					payNote.readOnly(fName);
				}
				payNote.isPK("note_no");
				payNote.needUpdate("last_modi_date");
				payNote.needUpdate("last_modi_user");
				payNote.needUpdate("status");
				payNote.isEmpty();
				payNote.next();
				payNote.setSqlStr("last_modi_date", "SYSDATE");
				payNote.setValue("last_modi_user", user);
				payNote.setValue("status", "0");
				noteNo = payNote.getStringValue("note_no");
				trans.updateDB(payNote, "FMS_PAY_NOTE", user);

				payNote = new DBSets();
				payNote.addField("status", 1);
				payNote.addPkField("note_no", 0);
				payNote.newRecord();
				payNote.setValue("note_no", noteNo);
				payNote.setValue("status", "2");

				trans.updateDB(payNote, "FMS_FARE_RECORD", user);
			}
			
			trans.commit();
			flowCtrl.getCurrentReq().setAttribute("infomsg", "inf202");
			flowCtrl.getCurrentReq().setAttribute("retVal", noteNo);
			flowCtrl.toNextPage();
		} catch (UserException ue) {
			try {
				trans.rollback();
			} catch (Exception ex) {
				flowCtrl.getCurrentReq()
						.setAttribute("expmsg", ex.getMessage());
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

}
