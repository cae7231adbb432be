package org.cyrirex.ctms.fms.servlet;

import com.handau.ctms.bms.manifest.BmsBillLadingBean;
import com.handau.ctms.bms.proxy.BmsProxyBean;
import com.handau.ctms.bms.proxy.BmsProxyReqDO;
import com.handau.ctms.gen.company.GenCompanyBean;
import com.handau.servlet.ActionServlet;
import com.handau.util.ExpressionParser;
import com.handau.util.ServletCtrlUtil;
import com.handau.util.StringUtil;
import com.handau.util.UserException;
import com.handau.util.db.DBSets;
import com.handau.util.db.DBTools;
import com.handau.util.db.DBTranscation;
import com.handau.util.logging.LogLevel;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;

import org.cyrirex.ctms.fms.FareComputer;

public class BlFareAct extends ActionServlet {
	public FareComputer fComputer = new FareComputer();

	/**
	 * 参数:bl_no
	 * 
	 */
	public void doOpen_for_CS(ServletCtrlUtil flowCtrl) {
		DBTranscation trans = null;
		try {
			String blNo = (String) flowCtrl.getCurrentReq()
					.getAttribute("blNo");
			if (blNo == null || blNo.equals(""))
				throw new UserException("err112"); // info12:参数错
			String blNoSql = blNo.replace("'", "''");

			// 生成代运委托单
			BmsBillLadingBean bean_bl = new BmsBillLadingBean();
			bean_bl.addBL2ProxysCtsFare(blNo, "1");

			trans = DBTranscation.getInstance();
			String sqlStr = new StringBuffer(
					"Select B.*,C.chn_name as company_name,S.chn_name as ship_name,M.voyage_no, M.cf_status as m_status,M.manifest_type,NVL(M.ar_date,M.st_date) as bl_date,M.upload_count FROM bms_bill_lading B,gen_company C,bms_manifest_hd M,gen_ship S WHERE B.company_id=C.company_id AND B.manifest_no = M.manifest_no AND M.ship_id=S.ship_id(+) AND B.bl_no = '")
					.append(blNoSql).append("'").toString();
			DBSets blDb = trans.getDBSets(flowCtrl.getCurrUserID(), sqlStr);
			if (blDb.isEmpty())
				throw new UserException("err110"); // info10:没有找到记录
			blDb.next();

			if (!blDb.getStringValue("dt_type").equals("E")) {
				// 查询货名
				blDb.addField("cargo_desc", 0);
				DBSets t = trans
						.getDBSets(
								flowCtrl.getCurrUserID(),
								new StringBuffer(
										"SELECT goods_desc FROM bms_bl_cargo_dt WHERE bl_no='")
										.append(blNoSql).append("'").toString());
				if (!t.isEmpty()) {
					t.next();
					String cargoDesc = t.getStringValue("goods_desc");
					while (t.next())
						cargoDesc = new StringBuffer(String.valueOf(cargoDesc)).append("/")
								.append(t.getStringValue("goods_desc"))
								.toString();
					blDb.setValue("cargo_desc", cargoDesc);
				}
			}

			flowCtrl.getCurrentReq().setAttribute("bl", blDb);

			String proxyCt_Lst = "";
			if (blDb.getStringValue("cf_status").equals("0")) {
				proxyCt_Lst = bean_bl.getProxysCtsOfBLforG(blNo, "1");
				if (!proxyCt_Lst.equalsIgnoreCase(""))
					proxyCt_Lst = proxyCt_Lst.replaceAll("'", "");

				String eir_Lst = bean_bl.getEirLstOfBLforQ(blNo);
				String eir_Lst1 = bean_bl.getCEirLstOfExBL(blNo);

				String sql = new StringBuffer(
						"SELECT E.*,G.ct_size,G.ct_type ,'' as pass_in_time,'' as vehicle_no FROM yms_equipment_receipt E,gen_container G WHERE E.container_no=G.container_no AND E.status!='L' and (E.req_no in (")
						.append(eir_Lst).append(") or E.bl_no = '")
						.append(blNoSql).append("')").toString();

				String sql_t = new StringBuffer(
						"select M.manifest_no,M.trade_type from bms_manifest_hd M,bms_bill_lading B where M.manifest_no = B.manifest_no and B.bl_no='")
						.append(blNoSql).append("'").toString();
				DBSets db_t = trans.getDBSets(flowCtrl.getCurrUserID(), sql_t);
				if (db_t.isEmpty())
					throw new UserException("err110"); // info10:没有找到记录
				db_t.next();
				if (db_t.getStringValue("manifest_no").indexOf("E") > -1
						&& db_t.getStringValue("trade_type")
								.equalsIgnoreCase("2")) {
					sql = new StringBuffer(
							"SELECT E.*,G.ct_size,G.ct_type ,pass_in_time,vehicle_no FROM yms_equipment_receipt E,gen_container G ,yms_gate_ctrl Y WHERE E.container_no=G.container_no AND E.status!='L' and (E.req_no in (")
							.append(eir_Lst)
							.append(") or E.bl_no = '")
							.append(blNoSql)
							.append("')")
							.append(" AND E.req_no=Y.req_no(+) and pass_reason='S'")
							.toString();
				}
				DBSets db_eir = trans.getDBSets(flowCtrl.getCurrUserID(), sql);
				if (db_eir != null && !db_eir.isEmpty()) {
					while (db_eir.next()) {
						if (!db_eir.getStringValue("cf_status")
								.equalsIgnoreCase("0"))
							continue;
						String consignee = db_eir.getStringValue("consignee");
						GenCompanyBean bean = new GenCompanyBean();
						if (consignee.equalsIgnoreCase("") || consignee == null
								|| bean.getCompanyId(consignee).equalsIgnoreCase("")
								|| (db_eir.getStringValue("c_fare")
										.equalsIgnoreCase("0") && db_eir
										.getStringValue("req_type")
										.equalsIgnoreCase("E"))) {
							consignee = db_eir.getStringValue("consigner");
						}
						if (db_eir.getStringValue("self").equalsIgnoreCase("O"))
							fComputer.doComputeCV_for_CS(
									db_eir.getStringValue("req_no"), consignee,
									flowCtrl.getCurrUserID());

					}
				}
				if (!eir_Lst1.equalsIgnoreCase(""))
					sql = sql.replaceAll(eir_Lst, new StringBuffer(eir_Lst)
							.append(",").append(eir_Lst1).toString());

				String sql_C = new StringBuffer(
						"select container_no,max(req_date) as req_date from (")
						.append(sql).append(") E group by container_no")
						.toString();
				String sql_G = new StringBuffer("select E.* from (")
						.append(sql).append(") E,(").append(sql_C).append(") C ")
						.append("where E.container_no=C.container_no and E.req_date=C.req_date")
						.toString();

				DBSets db_eir_G = trans.getDBSets(flowCtrl.getCurrUserID(),
						sql_G);
				int ic = 0;
				if (db_eir_G != null && !db_eir_G.isEmpty()) {
					String c_company = "";
					DBSets c_fDb = null;
					String ct_Lst = "";
					while (db_eir_G.next()) {
						if (db_eir_G.getStringValue("c_fare")
								.equalsIgnoreCase("0"))
							continue;
						String consignee = db_eir_G
								.getStringValue("consignee");
						sql = new StringBuffer(
								"SELECT company_id FROM gen_company WHERE chn_name='")
								.append(consignee.replace("'", "''")).append("' or shot_name='")
								.append(consignee.replace("'", "''")).append("'").toString();
						DBSets t = trans.getDBSets(flowCtrl.getCurrUserID(),
								sql);
						if (t.isEmpty())
							c_company = "";
						else {
							t.next();
							c_company = t.getStringValue("company_id");
						}
						c_fDb = fComputer.getFareStandard(c_company,
								(Timestamp) blDb.getValue("bl_date"), "('G')");

						if (ct_Lst.indexOf(db_eir_G
								.getStringValue("container_no")) == -1) {
							fComputer.doCompute_for_CS(blDb, consignee, c_fDb,
									flowCtrl.getCurrUserID(),
									db_eir_G.getStringValue("container_no"));
							ct_Lst = new StringBuffer(ct_Lst)
									.append(
											db_eir_G.getStringValue("container_no"))
									.append(";").toString();
						}

						if (proxyCt_Lst.indexOf(db_eir_G
								.getStringValue("container_no")) > -1) // 代运箱，已生成代运委托单
							proxyCt_Lst = proxyCt_Lst
									.replaceAll(db_eir_G
											.getStringValue("container_no"), "");

						if (ic == 0) {
							// 无纸化G002费用项目
							fComputer.doCompute_for_CS_G002(blDb, consignee,
									c_fDb, flowCtrl.getCurrUserID());
							ic++;
						}
					}
				}

				// 代运箱，已生成代运委托单,但无对应箱操作指令,计费
				String ctNo = "";
				String req_no = "";
				while (!proxyCt_Lst.equalsIgnoreCase("")) {
					if (proxyCt_Lst.indexOf(",") > -1) {
						ctNo = proxyCt_Lst.substring(0, proxyCt_Lst
								.indexOf(","));
						proxyCt_Lst = proxyCt_Lst.substring(proxyCt_Lst
								.indexOf(",") + 1);
					} else {
						ctNo = proxyCt_Lst;
						proxyCt_Lst = "";
					}

					if (ctNo.indexOf("/") > -1) {
						req_no = ctNo.substring(ctNo.indexOf("/") + 1);
						ctNo = ctNo.substring(0, ctNo.indexOf("/"));
						if (!ctNo.equalsIgnoreCase("")) {
							BmsProxyBean bean_xy = new BmsProxyBean();
							BmsProxyReqDO dt_xy = bean_xy.getDetail(req_no);
							String consignee = dt_xy.getConsigner();
							GenCompanyBean bean = new GenCompanyBean();
							String c_company = bean.getCompanyId(consignee);
							DBSets c_fDb = fComputer.getFareStandard(
									c_company,
									(Timestamp) blDb.getValue("bl_date"),
									"('G')");
							fComputer.doCompute_for_CS(blDb, consignee, c_fDb,
									flowCtrl.getCurrUserID(), ctNo);
							if (ic == 0) {
								// 无纸化G002费用项目
								fComputer.doCompute_for_CS_G002(blDb,
										consignee, c_fDb, flowCtrl
												.getCurrUserID());
								ic++;
							}
						}
					}
				}

				DBSets b = new DBSets();
				b.addPkField("bl_no", 0);
				b.addField("cf_status", 1);
				b.newRecord();
				b.setValue("bl_no", blDb.getValue("bl_no"));
				b.setValue("cf_status", "1");
				trans.updateDB(b, "BMS_BILL_LADING", flowCtrl.getCurrUserID());
			}
			String sql_m = new StringBuffer(
					"select manifest_no from bms_bill_lading where bl_no='")
					.append(blNoSql).append("'").toString();
			DBSets db_m = trans.getDBSets(flowCtrl.getCurrUserID(), sql_m);
			if (db_m.isEmpty())
				throw new UserException("err110"); // info10:没有找到记录
			db_m.next();
			String manifestNo = db_m.getStringValue("manifest_no");

			sqlStr = new StringBuffer(
					"SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,B.last_modi_time,B.record_time,B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type,B.note_no,S.fare_name,NVL(N.payer,B.payer) as payer,bms_bill_lading.cf_status as f_status FROM fms_fare_record_customer B,fms_fare_setup S,fms_pay_note_customer N ,bms_bill_lading WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;")
					.append(blNoSql).append(";%' ")
					.append("and B.manifest_no='").append(manifestNo).append(
							"' ").append("and bms_bill_lading.bl_no='").append(
							blNoSql)
					.append("'").append(
							"order by B.status,B.payer,S.fare_cd").toString();
			sqlStr = new StringBuffer(
					"select B.*,E.req_no from (")
			.append(sqlStr)
			.append(") B, ")
			.append("(select req_no,container_no from yms_equipment_receipt E where bl_no = '")
			.append(blNoSql)
			.append("' AND (E.C_FARE='1' OR E.SELF='O')")
			.append(" AND E.status!='L') E ")
			.append("where B.container_no=decode(B.container_no,'','',E.container_no(+))")
			.append(" AND B.VOUCHER_NO=DECODE(B.VOUCHER_NO,'','',E.REQ_NO(+))").toString();

			DBSets db_type = trans.getDBSets(
					flowCtrl.getCurrUserID(),
					new StringBuffer(
							"select manifest_type from bms_manifest_hd where manifest_no='")
							.append(manifestNo).append("'").toString());
			if (!db_type.isEmpty()) {
				db_type.next();
				if (db_type.getStringValue("manifest_type").startsWith("I")) {
					sqlStr = new StringBuffer(
							"SELECT B.*,'' AS REQ_NO FROM (SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,B.last_modi_time,B.record_time,B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type,B.note_no,S.fare_name||'(业务)' as fare_name,NVL(N.payer,B.payer) as payer,bms_bill_lading.f_status FROM fms_fare_record B,fms_fare_setup S,fms_pay_note N ,bms_bill_lading WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;")
							.append(blNoSql)
							.append(";%' ")
							.append("and B.manifest_no='").append(manifestNo).append(
									"' ").append("and bms_bill_lading.bl_no='")
									.append(blNoSql).append("' ").append(
											"order by B.status,B.payer,S.fare_cd) B ")
											.append(
													"union (").append(sqlStr).append(")")
													.toString();
					flowCtrl.getCurrentReq().setAttribute("manifest_type",
							db_type.getStringValue("manifest_type"));
				}
			}

			sqlStr = new StringBuffer(sqlStr).append("union (").append(
					sqlStr.replaceAll("fms_fare_record ",
							"fms_fare_record_bak ").replaceAll(
							"fms_fare_record_customer ",
							"fms_fare_record_customer_bak ")).append(")")
					.toString();
			sqlStr = new StringBuffer("SELECT * FROM (").append(sqlStr)
					.append(") order by payer,fare_cd,f_status,record_no")
					.toString();
			DBSets db = trans.getDBSets(flowCtrl.getCurrUserID(), sqlStr);
			if (!db.isEmpty() && db != null) {
				db.addField("address", 0);
				DBSets addr = null;
				while (db.next()) {
					if (!db.getStringValue("req_no").equalsIgnoreCase("")
							&& db.getStringValue("req_no") != null) {
						sqlStr = new StringBuffer(
								"SELECT address FROM yms_er_destination WHERE req_no='")
								.append(db.getStringValue("req_no")).append(
										"'").toString();
						addr = trans.getDBSets(flowCtrl.getCurrUserID(), sqlStr);
						if (!addr.isEmpty()) {
							String address = "";
							while (addr.next())
								address = new StringBuffer(address).append(
										addr.getStringValue("address"))
										.toString();
							db.setValue("address", address);
						}
					}
				}
			}

			flowCtrl.getCurrentReq().setAttribute("fareList", db);
			trans.commit();
			flowCtrl.toNextPage();

		} catch (UserException ue) {
			try {
				trans.rollback();
			} catch (Exception ex) {
			}
			flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());

			ue.printStackTrace();
			flowCtrl.toErrorPage();
		} catch (Exception ex) {
			try {
				trans.rollback();
			} catch (Exception ex1) {
			}
			myLog.log(LogLevel.SEVERE, ex.toString());
			flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
			flowCtrl.toErrorPage();
		}

	}

	/**
	 * Get EIR List
	 * 
	 * @param flowCtrl
	 *            ServletCtrlUtil
	 */
	public void doGetEirs_for_CS(ServletCtrlUtil flowCtrl) {
		try {
			String mNo = (String) flowCtrl.getCurrentReq()
					.getAttribute("mNo");

			String blNo = (String) flowCtrl.getCurrentReq()
					.getAttribute("blNo");
			if (blNo == null || blNo.equals(""))
				throw new UserException("err112");
			String blNoSql = blNo.replace("'", "''");

			BmsBillLadingBean bean = new BmsBillLadingBean();
			String eir_Lst = bean.getEirLstOfBLforQ(blNo);
			String sql = new StringBuffer(
					"SELECT E.*,G.ct_size,G.ct_type ,'' as pass_in_time,'' as vehicle_no FROM yms_equipment_receipt E,gen_container G WHERE E.container_no=G.container_no AND E.status!='L' AND (E.req_no in (")
					.append(eir_Lst).append(") or E.bl_no='").append(blNoSql)
					.append("')").toString();


			if (mNo.indexOf("E") > -1 ) {
				String sql_t = new StringBuffer(
				"select trade_type from bms_manifest_hd where manifest_no = '")
				.append(mNo.replace("'", "''")).append("'").toString();
				DBSets db_t = DBTools.getDBSets(
						flowCtrl.getCurrUserID(), sql_t);
				if (!db_t.isEmpty()) {
					db_t.next();
					if(db_t.getStringValue("trade_type").equalsIgnoreCase("2")){
						sql = new StringBuffer(
								"SELECT E.*,G.ct_size,G.ct_type ,pass_in_time,vehicle_no FROM yms_equipment_receipt E,gen_container G ,yms_gate_ctrl Y WHERE E.container_no=G.container_no AND E.status!='L' AND (E.req_no in (")
								.append(eir_Lst)
								.append(") or E.bl_no='")
								.append(blNoSql)
								.append("')")
								.append(" AND E.req_no=Y.req_no(+) and pass_reason='S'")
								.toString();
					}
				}
			}
			sql = new StringBuffer(sql).append(
					" AND (E.C_FARE='1' OR E.SELF='O')").toString();

			sql = new StringBuffer(sql).append(" order by pass_in_time").toString();

			DBSets db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql);
			if (!db.isEmpty()) {
				db.addField("dest", 0);
				DBSets t = null;
				while (db.next()) {
					sql = new StringBuffer(
							"SELECT address FROM yms_er_destination WHERE req_no='")
							.append(db.getStringValue("req_no")).append("'")
							.toString();
					t = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql);
					if (!t.isEmpty()) {
						String address = "";
						while (t.next())
							address = new StringBuffer(address).append(
									t.getStringValue("address")).toString();
						db.setValue("dest", address);
					}
				}
			}
			flowCtrl.getCurrentReq().setAttribute("eirList_for_CS", db);
			flowCtrl.toNextPage();
		} catch (UserException ue) {
			flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
			flowCtrl.toErrorPage();
		} catch (Exception ex) {
			myLog.log(LogLevel.SEVERE, ex.toString());
			ex.printStackTrace();
			flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
			flowCtrl.toErrorPage();
		}
	}

	/**
	 * 客服录入费用值
	 * 
	 * @param flowCtrl
	 *            ServletCtrlUtil
	 */
	private void doManual_for_CS(ServletCtrlUtil flowCtrl) {
		try {
			String[] seq = flowCtrl.getCurrentReq().getParameterValues(
					"record_no");
			Hashtable paraHs = (Hashtable) flowCtrl.getCurrentReq()
					.getAttribute("sysParams");
			if (seq != null && paraHs != null) {
				// record numbers come from the request; quotes are doubled for the SQL literal
				String rs = new StringBuffer("('").append(String.valueOf(seq[0]).replace("'", "''")).toString();
				for (int i = 1; i < seq.length; i++)
					rs = new StringBuffer(rs).append("','").append(String.valueOf(seq[i]).replace("'", "''"))
							.toString();
				rs = new StringBuffer(rs).append("')").toString();

				String sqlStr = new StringBuffer(
						"SELECT record_no,fare_value,fare_exp,status,condition,user_id,last_modi_time FROM fms_fare_record_customer WHERE record_no in ")
						.append(rs).toString();
				DBSets db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sqlStr);
				if (db.isEmpty())
					throw new UserException("err110"); // info10:没有找到记录
				db.setSqlStr("last_modi_time", "SYSDATE");
				db.isPK("record_no");
				db.setSqlStr("status", "'1'");
				db.setSqlStr("user_id", new StringBuffer("'").append(
						flowCtrl.getCurrUserID()).append("'").toString());

				// 开始计费
				ExpressionParser parse = new ExpressionParser();
				String exp;
				String c;
				while (db.next()) {
					exp = db.getStringValue("fare_exp");
					c = db.getStringValue("condition");
					Enumeration e = paraHs.keys();
					while (e.hasMoreElements()) {
						String k = (String) e.nextElement();
						exp = StringUtil.replaceString(exp, k, (String) paraHs
								.get(k));
						c = StringUtil.replaceString(c, k, (String) paraHs
								.get(k));
					}
					try {
						db.setValue("fare_value", parse.evaluate(exp,
								"#####0.00"));
						db.setValue("condition", c);
					} catch (Exception ex) {
						throw new UserException(new StringBuffer(
								"err164&(").append(exp).append(")")
								.toString());
					}
					// 结束计费
				}
				DBTools.updateDB(db, "fms_fare_record_customer", flowCtrl
						.getCurrUserID());
			} else
				throw new UserException("err112");
			flowCtrl.getCurrentReq().setAttribute("infomsg", "inf112");
			flowCtrl.toNextPage();
		} catch (UserException ue) {
			flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
			flowCtrl.toErrorPage();
		} catch (Exception ex) {
			myLog.log(LogLevel.SEVERE, ex.toString());
			flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
			flowCtrl.toErrorPage();
		}
	}

	private void doComputeEirs_for_CS(ServletCtrlUtil flowCtrl) {
		DBTranscation trans = null;
		try {
			String[] reqNos = flowCtrl.getCurrentReq().getParameterValues("eirchk");
			String payer = flowCtrl.getCurrentReq().getParameter("payer");
			if(reqNos == null ) throw new UserException("err112");

			trans = DBTranscation.getInstance();
			for (int i = 0; i < reqNos.length; i++) {
				fComputer.doComputeCV_for_CS(reqNos[i], payer, flowCtrl.getCurrUserID());
			}
			trans.commit();
			flowCtrl.toNextPage();
		} catch (UserException ue) {
			try {
				trans.rollback();
			} catch (Exception ex) {
				flowCtrl.getCurrentReq().setAttribute("expmsg",
						ex.getMessage());
			}
			flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
			flowCtrl.toErrorPage();
		} catch (Exception ex) {
			try {
				trans.rollback();
			} catch (Exception exp) {
				flowCtrl.getCurrentReq().setAttribute("expmsg",
						ex.getMessage());
			}
			myLog.log(LogLevel.SEVERE, ex.toString());
			ex.printStackTrace();
			flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
			flowCtrl.toErrorPage();
		}
	}
	
}
