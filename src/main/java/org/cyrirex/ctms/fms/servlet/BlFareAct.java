package org.cyrirex.ctms.fms.servlet;

import com.handau.ctms.bms.manifest.BmsBillLadingBean;
import com.handau.servlet.ActionServlet;
import com.handau.util.ServletCtrlUtil;
import com.handau.util.UserException;
import com.handau.util.db.DBSets;
import com.handau.util.db.DBTools;
import com.handau.util.db.DBTranscation;
import com.handau.util.logging.LogLevel;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.cyrirex.ctms.fms.FareComputer;

public class BlFareAct extends ActionServlet {
	public FareComputer fComputer = new FareComputer();

	private static String quoteSql(String s) {
		return s == null ? null : s.replaceAll("'", "''");
	}

	public void service(HttpServletRequest req, HttpServletResponse res) throws javax.servlet.ServletException, java.io.IOException {
		myLog.log(LogLevel.FINE, "FareComputerAct start...");
		super.service(req, res);
		ServletCtrlUtil flowCtrl = ServletCtrlUtil.getCurrCtrlUtil(req, res);
		if (flowCtrl == null) {
			myLog.log(LogLevel.WARNING, "FareComputerAct will cancel due to session lost.");
			ServletCtrlUtil.lostSession(req, res);
			return;
		}
		String actFlag = flowCtrl.getCurrentActFlag();
		if (actFlag != null) {
			if (actFlag.equals("open"))
				doOpen(flowCtrl);
			else if (actFlag.equals("open_for_CS"))
				doOpen_for_CS(flowCtrl);
			else if (actFlag.equals("recomputeCV"))
				recomputeCV(flowCtrl);
			else if (actFlag.equals("recomputeCV_for_CS"))
				recomputeCV_for_CS(flowCtrl);
			else if (actFlag.equals("changePayer"))
				doChangePayer(flowCtrl);
			else if (actFlag.equals("reCompute"))
				doReCompute(flowCtrl);
			else if (actFlag.equals("reCompute_for_CS"))
				doReCompute_for_CS(flowCtrl);
			else if (actFlag.equals("getEirs"))
				doGetEirs(flowCtrl);
			else if (actFlag.equals("getEirs_for_CS"))
				doGetEirs_for_CS(flowCtrl);
			else if (actFlag.equals("getEirFares"))
				doGetEirFares(flowCtrl);
			else if (actFlag.equals("computeEirs"))
				doComputeEirs(flowCtrl);
			else if (actFlag.equals("computeEirs_for_CS"))
				doComputeEirs_for_CS(flowCtrl);
			else if (actFlag.equals("getProxys"))
				doGetProxys(flowCtrl);
			else if (actFlag.equals("getProxys_for_CS"))
				doGetProxys_for_CS(flowCtrl);
			else if (actFlag.equals("getCts"))
				doGetCts(flowCtrl);
			else if (actFlag.equals("computeCtCyFare"))
				doComputeCtCyFare(flowCtrl);
			else if (actFlag.equals("blFareFinish"))
				doBlFareFinish(flowCtrl);
			else if (actFlag.equals("blFareFinish_for_CS"))
				doBlFareFinish_for_CS(flowCtrl);
			else if (actFlag.equals("manual"))
				doManual(flowCtrl);
			else if (actFlag.equals("manual_for_CS"))
				doManual_for_CS(flowCtrl);
		}
	}

	/*
	 * 手工计费（计算费用记录中的费率表达式）
	 */
	private void doManual(ServletCtrlUtil flowCtrl) {
		try {
			String[] seq = flowCtrl.getCurrentReq().getParameterValues("record_no");
			java.util.Hashtable paraHs = (java.util.Hashtable) flowCtrl.getCurrentReq().getAttribute("sysParams");
			if (seq != null && paraHs != null) {
				//转义单引号，防止SQL注入
				String rs = "('" + seq[0].replaceAll("'", "''");
				for (int i = 1; i < seq.length; i++) {
					rs = rs + "','" + seq[i].replaceAll("'", "''");
				}
				rs = rs + "')";
				String sqlStr = "SELECT record_no,fare_value,fare_exp,status,condition,user_id,last_modi_time FROM fms_fare_record WHERE record_no in " + rs;
				DBSets db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sqlStr);
				if (db.isEmpty())
					throw new UserException("err110");
				db.setSqlStr("last_modi_time", "SYSDATE");
				db.isPK("record_no");
				db.setSqlStr("status", "'1'");
				db.setSqlStr("user_id", "'" + quoteSql(flowCtrl.getCurrUserID()) + "'");
				String exp = null;
				String c = null;
				java.util.Enumeration e = null;
				String k = null;
				com.handau.util.ExpressionParser parse = new com.handau.util.ExpressionParser();
				while (db.next()) {
					exp = db.getStringValue("fare_exp");
					c = db.getStringValue("condition");
					e = paraHs.keys();
					while (e.hasMoreElements()) {
						k = (String) e.nextElement();
						exp = com.handau.util.StringUtil.replaceString(exp, k, (String) paraHs.get(k));
						c = com.handau.util.StringUtil.replaceString(c, k, (String) paraHs.get(k));
					}
					try {
						db.setValue("fare_value", parse.evaluate(exp, "#####0.00"));
						db.setValue("condition", c);
					} catch (Exception ex) {
						throw new UserException("err164&(" + exp + ")");
					}
				}
				DBTools.updateDB(db, "FMS_FARE_RECORD", flowCtrl.getCurrUserID());
				flowCtrl.getCurrentReq().setAttribute("infomsg", "inf112");
				flowCtrl.toNextPage();
			} else
				throw new UserException("err112");
		} catch (com.handau.util.UserException ue) {
			flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
			flowCtrl.toErrorPage();
		} catch (Exception ex) {
			myLog.log(LogLevel.SEVERE, ex.toString());
			flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
			flowCtrl.toErrorPage();
		}
	}

	private void doGetEirFares(ServletCtrlUtil flowCtrl) {
		try {
			String blNo = (String) flowCtrl.getCurrentReq().getAttribute("blNo");
			if (blNo == null || blNo.equals("")) {
				throw new UserException("err112");
			}
			String manifestNo = (String) flowCtrl.getCurrentReq().getAttribute("manifestNo");
			if (manifestNo == null || manifestNo.equals("")) {
				throw new UserException("err112");
			}
			String sql = "SELECT E.*,F.* FROM yms_equipment_receipt E,fms_fare_record F"
				+ " WHERE E.req_no=F.voucher_no AND E.bl_no='"
				+ blNo.replaceAll("'", "''")
				+ "'"
				+ " AND F.manifest_no='"
				+ manifestNo.replaceAll("'", "''")
				+ "'";
			DBSets db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql);
			DBSets t = null;
			if (!db.isEmpty()) {
				db.addField("dest", 0);
				String address = "";
				while (db.next()) {
					sql = "SELECT address FROM yms_er_destination WHERE req_no='" + quoteSql(db.getStringValue("req_no")) + "'";
					t = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql);
					if (!t.isEmpty()) {
						address = "";
						while (t.next()) {
							address += t.getStringValue("address");
						}
						db.setValue("dest", address);
					}
				}
			}
			flowCtrl.getCurrentReq().setAttribute("fareList", db);
			flowCtrl.toNextPage();
		} catch (com.handau.util.UserException ue) {
			flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
			flowCtrl.toErrorPage();
		} catch (Exception ex) {
			myLog.log(LogLevel.SEVERE, ex.toString());
			ex.printStackTrace();
			flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
			flowCtrl.toErrorPage();
		}
	}

	private void doComputeEirs(ServletCtrlUtil flowCtrl) {
		DBTranscation trans = null;
		try {
			String[] reqNos = flowCtrl.getCurrentReq().getParameterValues("eirchk");
			String payer = flowCtrl.getCurrentReq().getParameter("payer");
			if (reqNos == null) {
				throw new UserException("err112");
			}
			trans = DBTranscation.getInstance();
			for (int i = 0; i < reqNos.length; i++) {
				fComputer.doComputeCV(reqNos[i], payer, flowCtrl.getCurrUserID());
			}
			trans.commit();
			flowCtrl.toNextPage();
		} catch (com.handau.util.UserException ue) {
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
			ex.printStackTrace();
			flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
			flowCtrl.toErrorPage();
		}
	}

	/**
	 * 为指定编号的货柜提货单中指定编号的集装箱计费
	 */
	private void doComputeCtCyFare(ServletCtrlUtil flowCtrl) {
		DBTranscation trans = null;
		try {
			String blNo = (String) flowCtrl.getCurrentReq().getAttribute("blNo");
			String payer = flowCtrl.getCurrentReq().getParameter("payer");
			String[] ctNos = flowCtrl.getCurrentReq().getParameterValues("container_no");
			if (blNo == null || ctNos == null || payer == null || payer.equals("")) {
				throw new UserException("err112");
			}
			//转义单引号，防止SQL注入
			blNo = blNo.replaceAll("'", "''");
			payer = payer.replaceAll("'", "''");
			java.sql.Timestamp inDate = null;
			String manifestNo = null;
			String cts = null;
			if (ctNos.length > 0) {
				cts = "('" + ctNos[0].replaceAll("'", "''");
				for (int i = 1; i < ctNos.length; i++) {
					cts += "','" + ctNos[i].replaceAll("'", "''");
				}
				cts += "')";

				//对每个集装箱分别计费
				trans = DBTranscation.getInstance();
				DBSets blDb = trans.getDBSets(flowCtrl.getCurrUserID(), "SELECT B.*,M.ar_date as bl_date FROM bms_bill_lading B,bms_manifest_hd M WHERE M.manifest_no=B.manifest_no AND M.manifest_no like '%I%' AND B.bl_no='" + blNo + "'");
				if (blDb.isEmpty()) {
					throw new UserException("err112");
				}
				blDb.next();
				if (!blDb.getStringValue("dt_type").equals("F")) {
					throw new UserException("err216");
				}
				String user = flowCtrl.getCurrUserID();

				DBSets t = null;
				DBSets ctDb = null;
				DBSets fStandard = null;
				DBSets fDt = null;
				java.sql.Timestamp disDate = null;
				String exp = null;
				int days = -1; //计算天数
				com.handau.util.ExpressionParser parse = new com.handau.util.ExpressionParser();

				//获取货柜提单的舱单编号
				String sql_m = "select manifest_no from bms_bill_lading where bl_no='" + blNo + "'";
				DBSets db_m = trans.getDBSets(flowCtrl.getCurrUserID(), sql_m);
				if (db_m.isEmpty()) {
					throw new UserException("err110");
				}
				db_m.next();
				manifestNo = db_m.getStringValue("manifest_no");

				//该货柜提货单的这些集装箱是否已收费
				t =
					trans.getDBSets(
						flowCtrl.getCurrUserID(),
						"SELECT record_no FROM fms_fare_record "
							+ "WHERE ';'||bl_no like '%;"
							+ blNo
							+ ";%' "
							+ "AND status>='2' "
							+ "AND container_no in "
							+ cts
							+ " AND fare_cd in (SELECT fare_cd FROM fms_fare_setup WHERE opa_type='D')"
							+ " and manifest_no='" + quoteSql(manifestNo) + "'");
				if (!t.isEmpty()) {
					throw new UserException("err209");
				}

				//删除未收费的费用记录
				t = new DBSets();
				t.addPkField("pk", 0);
				t.newRecord();
				t.setSqlStr(
					"pk",
					"';'||bl_no like '%;"
						+ blNo
						+ ";%' "
						+ "AND container_no in "
						+ cts
						+ " AND fare_cd in (SELECT fare_cd FROM fms_fare_setup WHERE opa_type='D')");
				trans.deleteDB(t, "FMS_FARE_RECORD", user);

				//从YMS找出这些集装箱的入场日期，箱号，箱型，箱容
				ctDb =
					trans.getDBSets(
						flowCtrl.getCurrUserID(),
						"SELECT C.container_no,C.ct_size,C.ct_type,H.discharge_date"
							+ " FROM yms_container_history H,yms_operate_req R,gen_container C"
							+ " WHERE R.voucher_no='"
							+ quoteSql(blDb.getStringValue("manifest_no"))
							+ "' AND R.req_no=H.in_opa_no "
							+ "AND H.container_no in "
							+ cts
							+ " AND H.container_no=C.container_no");
				if (ctDb.isEmpty()) {
					trans.commit();
					flowCtrl.toNextPage();
					return;
				}
				//getFareStandard(公司编号，计费基准日期，操作类型)
				FareComputer fComputer = new FareComputer();
				//按付款人中文名找出公司编号
				t = trans.getDBSets(flowCtrl.getCurrUserID(), "SELECT company_id FROM gen_company WHERE chn_name='" + payer + "'");
				if (!t.isEmpty()) {
					t.next();
				}
				//计费标准
				fStandard = fComputer.getFareStandard(t.getStringValue("company_id"), (java.sql.Timestamp) blDb.getValue("bl_date"), "('D')");
				//过滤掉只适用于其它条件的计费标准
				if (!fStandard.isEmpty()) {
					while (fStandard.next() && (fStandard.getStringValue("io_type").equals("E") || fStandard.getStringValue("cargo_type").equals("B"))) {
					}
				}
				if (fStandard.getValue("fare_cd") == null) {
					throw new UserException("err161");
				}
				fDt = new DBSets();
				fDt.addField("record_no", 10);
				fDt.addField("bl_no", 0);
				fDt.addField("manifest_no", 0);
				fDt.addField("container_no", 0);
				fDt.addField("condition", 0);
				fDt.addField("fare_cd", 0);
				fDt.addField("fare_value", 11);
				fDt.addField("fare_exp", 0);
				fDt.addField("fare_date", 20);
				fDt.addField("discount", 10);
				fDt.addField("fare_ref", 0);
				fDt.addField("money_type", 0);
				fDt.addField("payer", 0);
				fDt.addField("user_id", 0);
				fDt.addField("record_time", 21);
				fDt.setSqlStr("record_no", "SEQ_FMS_FARE_RECORD.nextVal");
				fDt.setSqlStr("bl_no", "'" + blNo + ";'");
				fDt.setSqlStr("manifest_no", "'" + quoteSql(blDb.getStringValue("manifest_no")) + "'");
				fDt.setSqlStr("payer", "'" + payer + "'");
				fDt.setSqlStr("user_id", "'" + quoteSql(user) + "'");
				fDt.setSqlStr("record_time", "SYSDATE");
				fDt.setSqlStr("fare_date", com.handau.util.StringUtil.toSQLdate((java.sql.Timestamp) blDb.getValue("bl_date")));
				//根据货柜提单中每一只集装箱生成费用记录
				inDate = (java.sql.Timestamp) blDb.getValue("bl_date");
				ctDb.addField("days", 0);
				while (ctDb.next()) {
					days = -1;
					disDate = (java.sql.Timestamp) ctDb.getValue("discharge_date"); //入场日
					if (disDate != null) {
						days = com.handau.util.DateUtil.compareDays(disDate, inDate);
						ctDb.setValue("days", days + "");
					}
					exp = fComputer.parseExpression(ctDb, fStandard.getStringValue("fare_value"));
					if (exp != null) {
						fDt.newRecord();
						fDt.setValue("fare_cd", fStandard.getStringValue("fare_cd"));
						fDt.setValue("money_type", fStandard.getStringValue("money_type"));
						fDt.setValue("fare_ref", fStandard.getStringValue("seq"));
						fDt.setValue("container_no", ctDb.getStringValue("container_no"));
						fDt.setValue(
							"condition",
							blDb.getValue("dt_type")
								+ ";"
								+ ctDb.getValue("ct_size")
								+ ";"
								+ ctDb.getValue("ct_type")
								+ ";堆存天数:"
								+ ((days < 0) ? "$V{E}" : days + "")
								+ "("
								+ disDate
								+ "~"
								+ inDate
								+ ")");
						fDt.setValue("fare_exp", exp);
						if (exp.indexOf("$V") == -1) {
							try {
								double discount = 100;
								try {
									discount = ((java.math.BigDecimal) fStandard.getValue("discount")).doubleValue();
								} catch (Exception nex) {
								}
								if (discount != 100) {
									fDt.setValue("discount", discount + "");
									fDt.setValue("fare_value", com.handau.util.ValueFormat.formatNumber((parse.evaluate(exp) * discount) / 100, "#####0.00"));
								} else {
									fDt.setValue("fare_value", parse.evaluate(exp, "#####0.00"));
								}
							} catch (Exception nex) {
								fDt.setValue("fare_exp", "$V{M}");
							}
						}
						exp = null;
					}
				}
				trans.insertDB(fDt, "FMS_FARE_RECORD", user);
			} else {
				throw new UserException("err112");
			}

			trans.commit();
			flowCtrl.toNextPage();
		} catch (com.handau.util.UserException ue) {
			try {
				trans.rollback();
			} catch (Exception ex) {
			}
			flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
			flowCtrl.toErrorPage();
		} catch (Exception ex) {
			try {
				trans.rollback();
			} catch (Exception e) {
			}
			myLog.log(LogLevel.SEVERE, ex.toString());
			ex.printStackTrace();
			flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
			flowCtrl.toErrorPage();
		}
	}

	private void doGetProxys(ServletCtrlUtil flowCtrl) {
		try {
			String blNo = (String) flowCtrl.getCurrentReq().getAttribute("blNo");
			if (blNo == null || blNo.equals("")) {
				throw new UserException("err112");
			}
			String sql = "SELECT * FROM bms_proxy_req WHERE bl_no='" + blNo.replaceAll("'", "''") + "' and status<>'R'";
			DBSets db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql);
			if (db != null && !db.isEmpty()) {
				flowCtrl.getCurrentReq().setAttribute("proxyList", db);
			} else {
				BmsBillLadingBean bean = new BmsBillLadingBean();
				db = bean.getProxysOfBillLading(blNo);
				flowCtrl.getCurrentReq().setAttribute("proxyList", db);
			}
			//获得这些委托关联的集装箱
			if (db != null && !db.isEmpty()) {
				String proxy_Lst = "";
				while (db.next()) {
					proxy_Lst += quoteSql(db.getStringValue("req_no")) + ",";
				}
				proxy_Lst = "'" + proxy_Lst.substring(0, proxy_Lst.length() - 1).replaceAll(",", "','") + "'";
				sql =
					"select distinct B.container_no from bms_bl_containers_dt B,BMS_PROXY_CONTAINER_DT P"
						+ " where B.container_no=P.container_no and B.bl_no='"
						+ blNo.replaceAll("'", "''")
						+ "'"
						+ " and P.req_no in ("
						+ proxy_Lst
						+ ")";
				db = DBTools.getDBSets("SYSTEM", sql);
				if (db != null && !db.isEmpty()) {
					String ct_Lst = "";
					while (db.next()) {
						ct_Lst += db.getStringValue("container_no") + ",";
					}
					flowCtrl.getCurrentReq().setAttribute("ct_Lst", ct_Lst.substring(0, ct_Lst.length() - 1));
				}
			}
			flowCtrl.toNextPage();
		} catch (com.handau.util.UserException ue) {
			flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
			flowCtrl.toErrorPage();
		} catch (Exception ex) {
			myLog.log(LogLevel.SEVERE, ex.toString());
			ex.printStackTrace();
			flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
			flowCtrl.toErrorPage();
		}
	}

}
