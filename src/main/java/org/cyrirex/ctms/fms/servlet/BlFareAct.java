/*
 * Handles the fee screens for a bill of lading: service reads the action flag from ServletCtrlUtil
 * and routes to one handler, and each handler reads the bill number and other inputs from request
 * attributes or parameters, queries or rewrites fee rows through SQL text, stores result sets as
 * request attributes such as bl, fareList, eirList or proxyList, and forwards to the next page or
 * the error page. Handlers come in pairs: the plain ones work on fms_fare_record and the bill or
 * manifest f_status, the _for_CS ones on fms_fare_record_customer and cf_status. Fee arithmetic is
 * delegated to FareComputer, mostly through the shared fComputer field. Several writing handlers
 * open a DBTranscation, commit at the end and roll back in their catch blocks, while others write
 * through DBTools calls directly. Every handler catches its own errors, so a UserException code
 * lands in errmsg and any other exception is logged and reported as exp100.
 */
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
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import com.handau.ctms.yms.eir.YmsReceiptBean;
import com.handau.ctms.gen.company.GenCompanyBean;
import com.handau.ctms.bms.proxy.BmsProxyBean;
import com.handau.ctms.bms.proxy.BmsProxyReqDO;
import com.handau.util.ExpressionParser;
import com.handau.util.StringUtil;

public class BlFareAct extends ActionServlet {
	/**
	 * One FareComputer for every handler of this servlet; the container normally serves all
	 * requests through one servlet instance, so concurrent requests share this object. recomputeCV
	 * and recomputeCV_for_CS also read its FARE_COMPUTER_TIPS field after their computations.
	 */
	public FareComputer fComputer = new FareComputer();

	/**
	 * Doubles each single quote so the value can sit between quotes in a SQL literal, e.g. ab'c
	 * becomes ab''c; null passes through as null. escapeSql and sqlLiteral do the same job with
	 * String.replace.
	 */
	private static String quoteSql(String s) {
		return s == null ? null : s.replaceAll("'", "''");
	}

	/**
	 * Lets the ActionServlet base class handle the request first, then looks up the
	 * ServletCtrlUtil bound to this request and response; everything below depends on that
	 * controller.
	 */
	public void service(HttpServletRequest req, HttpServletResponse res) throws javax.servlet.ServletException, java.io.IOException {
		myLog.log(LogLevel.FINE, "FareComputerAct start...");
		super.service(req, res);
		ServletCtrlUtil flowCtrl = ServletCtrlUtil.getCurrCtrlUtil(req, res);
		// A null controller means the session is gone, so lostSession produces the response and no
		// handler runs.
		if (flowCtrl == null) {
			myLog.log(LogLevel.WARNING, "FareComputerAct will cancel due to session lost.");
			ServletCtrlUtil.lostSession(req, res);
			return;
		}
		// The flag is compared by exact, case-sensitive equality and picks at most one handler; a
		// null or unmatched flag leaves this method without forwarding anywhere.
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
			else if (actFlag.equals("proxyBlNo"))
				doProxyBlNo(flowCtrl);
		}
	}

	/*
	 * 手工计费（计算费用记录中的费率表达式）
	 */
	private void doManual(ServletCtrlUtil flowCtrl) {
		// Recalculates the selected fee records: every sysParams key is replaced by its value
		// inside each record's fare_exp and condition, the expression is evaluated, and all rows
		// are written back in one updateDB call. Example: fare_exp P*2 with sysParams P = 3.5
		// becomes 3.5*2 and fare_value 7.00 under the #####0.00 format.
		try {
			// record_no is a repeated request parameter, one value per selected row; sysParams is
			// read as a request attribute holding String keys and String values.
			// getParameterValues returns null when no record is sent, so either input missing
			// gives err112.
			String[] seq = flowCtrl.getCurrentReq().getParameterValues("record_no");
			Hashtable paraHs = (Hashtable) flowCtrl.getCurrentReq().getAttribute("sysParams");
			if (seq != null && paraHs != null) {
				//转义单引号，防止SQL注入
				String recordNoList = "('" + seq[0].replaceAll("'", "''");
				for (int i = 1; i < seq.length; i++) {
					recordNoList = recordNoList + "','" + seq[i].replaceAll("'", "''");
				}
				recordNoList = recordNoList + "')";
				String sqlStr = "SELECT record_no,fare_value,fare_exp,status,condition,user_id,last_modi_time FROM fms_fare_record WHERE record_no in " + recordNoList;
				DBSets db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sqlStr);
				// No matching row means nothing to recalculate, reported as err110 before any
				// update.
				if (db.isEmpty())
					throw new UserException("err110");
				// These settings are SQL fragments rather than values, so every updated row gets
				// SYSDATE, status '1' and the current user regardless of what it held; record_no
				// is declared as the key that identifies each row in the update.
				db.setSqlStr("last_modi_time", "SYSDATE");
				db.isPK("record_no");
				db.setSqlStr("status", "'1'");
				db.setSqlStr("user_id", "'" + quoteSql(flowCtrl.getCurrUserID()) + "'");
				String exp = null;
				String condition = null;
				Enumeration e = null;
				String k = null;
				ExpressionParser parse = new ExpressionParser();
				// Each row is evaluated on its own text; the one ExpressionParser is reused for
				// all rows.
				while (db.next()) {
					exp = db.getStringValue("fare_exp");
					condition = db.getStringValue("condition");
					// Substitution is plain text replacement over the whole expression and
					// condition, so a parameter name that also occurs inside another token of the
					// expression is replaced there too, and the Hashtable gives no fixed key
					// order.
					e = paraHs.keys();
					while (e.hasMoreElements()) {
						k = (String) e.nextElement();
						exp = StringUtil.replaceString(exp, k, (String) paraHs.get(k));
						condition = StringUtil.replaceString(condition, k, (String) paraHs.get(k));
					}
					try {
						// The substituted condition is saved as well, so the record keeps the
						// concrete values that produced its fare_value.
						db.setValue("fare_value", parse.evaluate(exp, "#####0.00"));
						db.setValue("condition", condition);
					} catch (Exception ex) {
						// A row whose expression cannot be evaluated stops the whole action with
						// err164 followed by the substituted expression in parentheses; since
						// updateDB runs only after the loop, none of the selected records is
						// written.
						throw new UserException("err164&(" + exp + ")");
					}
				}
				// One batch update for every changed row, followed by the inf112 message on the
				// next page.
				DBTools.updateDB(db, "FMS_FARE_RECORD", flowCtrl.getCurrUserID());
				flowCtrl.getCurrentReq().setAttribute("infomsg", "inf112");
				flowCtrl.toNextPage();
			} else
				throw new UserException("err112");
		} catch (UserException ue) {
			flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
			flowCtrl.toErrorPage();
		} catch (Exception ex) {
			myLog.log(LogLevel.SEVERE, ex.toString());
			flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
			flowCtrl.toErrorPage();
		}
	}

	/**
	 * Lists the bill's equipment receipts joined to their fee records, where the receipt req_no
	 * equals the fee voucher_no, limited to one manifest, and adds each receipt's destination
	 * addresses as a dest column; the result goes to fareList even when it is empty.
	 */
	private void doGetEirFares(ServletCtrlUtil flowCtrl) {
		try {
			// blNo and manifestNo are request attributes, not parameters; either one missing or
			// empty gives err112 before any query.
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
				// dest is added to the result set itself so the page can read it like a database
				// column.
				db.addField("dest", 0);
				String address = "";
				while (db.next()) {
					// One extra query per row; all destination addresses of a receipt are
					// concatenated without a separator, so A and B become AB. A receipt with no
					// destination row keeps dest unset.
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
	 * Recalculates fees for each checked equipment receipt (eirchk values) for the payer named in
	 * the request, then commits.
	 */
	private void doComputeEirs(ServletCtrlUtil flowCtrl) {
		DBTranscation trans = null;
		try {
			// eirchk comes from checkboxes; with none ticked the parameter is absent and err112
			// follows. payer is passed on unchecked and can be null when the parameter is missing.
			String[] reqNos = flowCtrl.getCurrentReq().getParameterValues("eirchk");
			String payer = flowCtrl.getCurrentReq().getParameter("payer");
			// The transaction is obtained before the input check, so the catch blocks always have
			// a handle to roll back.
			trans = DBTranscation.getInstance();
			if (reqNos == null) {
				throw new UserException("err112");
			}
			for (int i = 0; i < reqNos.length; i++) {
				// Receipts are handed to doComputeCV one at a time in the order the browser sent
				// them, each with the same payer and user.
				fComputer.doComputeCV(reqNos[i], payer, flowCtrl.getCurrUserID());
			}
			// Commit only after every receipt went through; an exception from any one of them
			// reaches a catch block that rolls back.
			trans.commit();
			flowCtrl.toNextPage();
		} catch (UserException ue) {
			try {
				trans.rollback();
			} catch (Exception ex) {
				// When the rollback itself throws, its message is kept in expmsg next to the user
				// error in errmsg.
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
		// Recreates the fee records whose fee setup has opa_type 'D' for chosen containers of an
		// import bill: it refuses when such a fee is already at status 2 or above, deletes the
		// unpaid ones, reads each container's discharge date from the yard history, and inserts
		// one fee row per container that the fare standard's expression yields, all in one
		// transaction.
		DBTranscation trans = null;
		try {
			// blNo is a request attribute, while payer and container_no are request parameters;
			// payer is the company's Chinese name (chn_name) and is turned into a company id
			// further down.
			String blNo = (String) flowCtrl.getCurrentReq().getAttribute("blNo");
			String payer = flowCtrl.getCurrentReq().getParameter("payer");
			String[] ctNos = flowCtrl.getCurrentReq().getParameterValues("container_no");
			if (blNo == null || ctNos == null || payer == null || payer.equals("")) {
				throw new UserException("err112");
			}
			//转义单引号，防止SQL注入
			blNo = blNo.replaceAll("'", "''");
			payer = payer.replaceAll("'", "''");
			Timestamp inDate = null;
			String manifestNo = null;
			String cts = null;
			// Example: container numbers C1 and C2 give cts = ('C1','C2'), reused by the
			// charged-fee check, the delete and the yard query.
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
				// Only bills with dt_type F are accepted; any other type gives err216.
				if (!blDb.getStringValue("dt_type").equals("F")) {
					throw new UserException("err216");
				}
				// user is the current user id, recorded on the delete, the inserted rows and their
				// user_id column.
				String user = flowCtrl.getCurrUserID();

				DBSets t = null;
				DBSets ctDb = null;
				DBSets fStandard = null;
				DBSets fDt = null;
				Timestamp disDate = null;
				String exp = null;
				// days stays -1 when a container has no discharge date; that value switches the
				// condition text to a placeholder further down.
				int days = -1; //计算天数
				ExpressionParser parse = new ExpressionParser();

				//获取货柜提单的舱单编号
				String sql_m = "select manifest_no from bms_bill_lading where bl_no='" + blNo + "'";
				// The bill's manifest number is read again so the charged-fee check below is
				// limited to fees on that manifest.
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
				// bl_no holds a list of bill numbers each ended by ;, so prefixing ; and matching
				// %;X;% finds the bill anywhere in it: stored A1;B2; becomes ;A1;B2; and matches
				// B2 but not B. Any match with status at or above '2', compared as text, stops the
				// action with err209 before anything is deleted.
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
						+ "AND status<'2' "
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
				// Containers are found through yard history rows whose entry operation has this
				// bill's manifest number as its voucher; when none is found the deletion is still
				// committed and the page moves on with no new fees.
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
				fStandard = fComputer.getFareStandard(t.getStringValue("company_id"), (Timestamp) blDb.getValue("bl_date"), "('D')");
				//过滤掉只适用于其它条件的计费标准
				if (!fStandard.isEmpty()) {
					// Skips standards meant for io_type E or cargo_type B: next() advances until
					// the first row that is neither, and only that one row prices every container.
					// The fare_cd test below decides whether such a row was reached, raising
					// err161 otherwise.
					while (fStandard.next() && (fStandard.getStringValue("io_type").equals("E") || fStandard.getStringValue("cargo_type").equals("B"))) {
					}
				}
				if (fStandard.getValue("fare_cd") == null) {
					throw new UserException("err161");
				}
				// Template for the new rows; values given through setSqlStr are SQL fragments
				// shared by every row, so record_no comes from SEQ_FMS_FARE_RECORD.nextVal and
				// record_time from SYSDATE at insert time.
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
				// The bill number is stored with a trailing ; so the ;-prefixed LIKE searches used
				// across this class find it.
				fDt.setSqlStr("bl_no", "'" + blNo + ";'");
				fDt.setSqlStr("manifest_no", "'" + quoteSql(blDb.getStringValue("manifest_no")) + "'");
				fDt.setSqlStr("payer", "'" + payer + "'");
				fDt.setSqlStr("user_id", "'" + quoteSql(user) + "'");
				fDt.setSqlStr("record_time", "SYSDATE");
				// fare_date is the bill date converted by StringUtil.toSQLdate, the same for all
				// containers of the bill.
				fDt.setSqlStr("fare_date", StringUtil.toSQLdate((Timestamp) blDb.getValue("bl_date")));
				//根据货柜提单中每一只集装箱生成费用记录
				inDate = (Timestamp) blDb.getValue("bl_date");
				// days is added to the container rows so the count travels with the row passed to
				// parseExpression, next to ct_size and ct_type.
				ctDb.addField("days", 0);
				while (ctDb.next()) {
					// Reset per container so a missing discharge date never inherits the previous
					// container's count.
					days = -1;
					disDate = (Timestamp) ctDb.getValue("discharge_date"); //入场日
					if (disDate != null) {
						// The count between discharge date and bill date comes from
						// DateUtil.compareDays and is stored on the row as text.
						days = com.handau.util.DateUtil.compareDays(disDate, inDate);
						ctDb.setValue("days", days + "");
					}
					// parseExpression works on the container row and the standard's fare_value; a
					// null result means the standard yields no fee for this container, so no row
					// is created.
					exp = fComputer.parseExpression(ctDb, fStandard.getStringValue("fare_value"));
					if (exp != null) {
						fDt.newRecord();
						fDt.setValue("fare_cd", fStandard.getStringValue("fare_cd"));
						fDt.setValue("money_type", fStandard.getStringValue("money_type"));
						fDt.setValue("fare_ref", fStandard.getStringValue("seq"));
						fDt.setValue("container_no", ctDb.getStringValue("container_no"));
						// Builds text such as F;size;type;堆存天数:5(discharge~billdate) from the
						// bill's dt_type, the container's size and type, the day count and both
						// dates; without a discharge date it reads
						// F;size;type;堆存天数:$V{E}(null~billdate).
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
						// Only expressions with no $V placeholder left are evaluated now; the
						// others are stored with their expression and no fare_value.
						if (exp.indexOf("$V") == -1) {
							try {
								double discount = 100;
								try {
									// The standard's discount is a percentage; when it is missing
									// or not a BigDecimal the empty catch leaves 100, meaning the
									// full amount.
									discount = ((java.math.BigDecimal) fStandard.getValue("discount")).doubleValue();
								} catch (Exception nex) {
								}
								// Example: expression value 150 with discount 80 gives 150*80/100
								// = 120, stored as 120.00 with discount 80.0 recorded; at 100 the
								// value is formatted directly and the discount column stays unset.
								if (discount != 100) {
									fDt.setValue("discount", discount + "");
									fDt.setValue("fare_value", com.handau.util.ValueFormat.formatNumber((parse.evaluate(exp) * discount) / 100, "#####0.00"));
								} else {
									fDt.setValue("fare_value", parse.evaluate(exp, "#####0.00"));
								}
							} catch (Exception nex) {
								// If evaluation fails the expression is replaced by $V{M}, so the
								// row is still inserted but carries that placeholder instead of an
								// amount.
								fDt.setValue("fare_exp", "$V{M}");
							}
						}
						exp = null;
					}
				}
				// All new rows go in with one insert inside the same transaction as the delete, so
				// any failure rolls back to the old unpaid fees.
				trans.insertDB(fDt, "FMS_FARE_RECORD", user);
			} else {
				// The container list is only built when at least one number was sent; an empty
				// array gives err112.
				throw new UserException("err112");
			}

			trans.commit();
			flowCtrl.toNextPage();
		} catch (UserException ue) {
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

	/**
	 * Finds the proxy requests of the bill in bms_proxy_req, skipping status R, and the bill's
	 * containers they cover; when the table has none, BmsBillLadingBean.getProxysOfBillLading
	 * supplies the list instead, and that list is still used for the container lookup.
	 */
	private void doGetProxys(ServletCtrlUtil flowCtrl) {
		try {
			String blNo = (String) flowCtrl.getCurrentReq().getAttribute("blNo");
			if (blNo == null || blNo.equals("")) {
				throw new UserException("err112");
			}
			// The bill number is escaped inline because blNo itself is later passed unescaped to
			// the bean.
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
				// Example: req numbers R1 and R2 collect as R1,R2, ; the trailing comma is cut and
				// each remaining comma becomes ',' inside outer quotes, giving 'R1','R2'. The
				// numbers are escaped before the commas are rewritten.
				proxy_Lst = "'" + proxy_Lst.substring(0, proxy_Lst.length() - 1).replaceAll(",", "','") + "'";
				sql =
					"select distinct B.container_no from bms_bl_containers_dt B,BMS_PROXY_CONTAINER_DT P"
						+ " where B.container_no=P.container_no and B.bl_no='"
						+ blNo.replaceAll("'", "''")
						+ "'"
						+ " and P.req_no in ("
						+ proxy_Lst
						+ ")";
				// This query runs under the user id SYSTEM instead of the current user.
				db = DBTools.getDBSets("SYSTEM", sql);
				if (db != null && !db.isEmpty()) {
					String ct_Lst = "";
					while (db.next()) {
						ct_Lst += db.getStringValue("container_no") + ",";
					}
					// Container numbers are joined by commas with the last comma removed, e.g.
					// C1,C2, and ct_Lst is set only when at least one container is found.
					flowCtrl.getCurrentReq().setAttribute("ct_Lst", ct_Lst.substring(0, ct_Lst.length() - 1));
				}
			}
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

	/*
	 * 设置代理委托的提单号
	 */
	private void doProxyBlNo(ServletCtrlUtil flowCtrl) {
		// Writes the bill number onto one proxy request: a one-row DBSets keyed by req_no =
		// proxyNo with bl_no as its only other column goes to updateDB. Both values come from
		// request attributes and must be non-empty, else err112.
		try {
			String blNo = (String) flowCtrl.getCurrentReq().getAttribute("blNo");
			String proxyNo = (String) flowCtrl.getCurrentReq().getAttribute("proxyNo");
			if (blNo == null || blNo.equals("") || proxyNo == null || proxyNo.equals("")) {
				throw new UserException("err112");
			}
			DBSets db = new DBSets();
			db.addPkField("req_no", 0);
			db.addField("bl_no", 0);
			db.newRecord();
			db.setValue("req_no", proxyNo);
			db.setValue("bl_no", blNo);
			DBTools.updateDB(db, "BMS_PROXY_REQ", flowCtrl.getCurrUserID());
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
	
	/**
	 * Same quote doubling as quoteSql, using literal replace; null stays null.
	 */
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Marks the bill's fee work as finished (f_status 3) and then moves the manifest on: to 3 when
	 * no bill of the manifest is left below 3, or to 2 when the manifest is at 1 and some bills
	 * remain open. The bill update, the check and the manifest update share one transaction.
	 */
	private void doBlFareFinish(ServletCtrlUtil flowCtrl){
		DBTranscation trans = null;
		try{
			String blNo =(String)flowCtrl.getCurrentReq().getAttribute("blNo");
			String mNo =(String)flowCtrl.getCurrentReq().getAttribute("manifestNo");
			// Both numbers come from request attributes; an empty value gives err112.
			if(blNo.equals("") || mNo.equals("")) throw new UserException("err112");
			trans = DBTranscation.getInstance();
			String user = flowCtrl.getCurrUserID();
			DBSets db = new DBSets();
			// The key field pk carries a raw condition, so the same one-row DBSets can later
			// update the manifest just by swapping that condition.
			db.addPkField("pk", 0);
			db.addField("f_status", 0);
			db.newRecord();
			db.setValue("f_status","3");//完成申请
			db.setSqlStr("pk","bl_no = '"+escapeSql(blNo)+"'");
			// The bill is updated before the check below, and both run in one transaction, so this
			// bill already counts as finished when the remaining bills are counted.
			trans.updateDB(db, "BMS_BILL_LADING", user);
			//检查提单下的所有提单状态是否已经完成申报
			String sql = "SELECT M.f_status as m_status,B.f_status,M.trade_type FROM bms_manifest_hd M,(select manifest_no,f_status from bms_bill_lading where f_status<'3') B WHERE M.manifest_no=B.manifest_no(+) AND M.manifest_no='"+escapeSql(mNo)+"'";
			DBSets t = trans.getDBSets(flowCtrl.getCurrUserID(), sql);
			if(!t.isEmpty()){
				t.next();
				// The manifest stays as it is while its status is 0, its number starts with ME and
				// its trade_type is 2.
				if(t.getStringValue("m_status").equals("0") && mNo.startsWith("ME") && t.getStringValue("trade_type").equals("2")){//该情况下不更新舱单状态
					
				}else{
					if(t.getValue("f_status")==null){
						// Only the pk condition changes, so the manifest receives the same
						// f_status 3 as the bill.
						db.setSqlStr("pk","manifest_no='"+escapeSql(mNo)+"'");
						trans.updateDB(db, "BMS_MANIFEST_HD",user);
					}else{
					    	if(t.getStringValue("m_status").equals("1")){
					    		db.setSqlStr("pk","manifest_no='"+escapeSql(mNo)+"'");
					    		db.isEmpty();
					    		db.next();
					    		// The value on the shared record is overwritten to 2 before this
					    		// second update, so the manifest gets 2 instead of 3.
					    		db.setValue("f_status","2");//完成申报，待确认总金额
					    		trans.updateDB(db, "BMS_MANIFEST_HD",user);
					    	}
					}
				}
			}
			// Commit after both updates; inf206 is shown on the next page.
			trans.commit();
			flowCtrl.getCurrentReq().setAttribute("infomsg","inf206");
			flowCtrl.toNextPage();
		}catch(UserException ue){
			try{trans.rollback();}catch(Exception e){}
			flowCtrl.getCurrentReq().setAttribute("errmsg",ue.getMessage());
			flowCtrl.toErrorPage();
		}catch(Exception ex){
			try{trans.rollback();}catch(Exception e){}
			myLog.log(LogLevel.SEVERE, ex.toString());
			flowCtrl.getCurrentReq().setAttribute("expmsg","exp100");
			flowCtrl.toErrorPage();
		}
	}
	
    /**
     * Lists every container-level fee of the bill on its manifest, with the fee name from
     * fms_fare_setup and the payer taken from the linked pay note when there is one, NVL falling
     * back to the record's own payer; rows are ordered by container, payer and fee code into
     * fareList.
     */
    private void doGetCts(ServletCtrlUtil flowCtrl){
    	try{
    		String blNo = (String)flowCtrl.getCurrentReq().getAttribute("blNo");
    		if(blNo == null || blNo.equals(""))
    			throw new UserException("err112");
    		// The manifest number is looked up from the bill first; a bill that does not exist
    		// gives err110.
    		String sql_m = "select manifest_no from bms_bill_lading where bl_no='"+escapeSql(blNo)+"'";
    		DBSets db_m = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql_m);
    		if(db_m.isEmpty())
    			throw new UserException("err110");
    		db_m.next();
    		String manifestNo = db_m.getStringValue("manifest_no");
    		String sql = "SELECT R.*,S.fare_name,NVL(N.payer,R.payer) as payer" +
    		" FROM fms_fare_record R,fms_fare_setup S,fms_pay_note N" +
    		" WHERE R.fare_cd=S.fare_cd AND R.note_no=N.note_no(+)" +
    		" AND R.container_no is not null" +
    		" AND ';'||R.bl_no like '%;"+escapeSql(blNo)+";%'" +
    		" and R.manifest_no='"+escapeSql(manifestNo)+"'" +
    		" ORDER BY R.container_no,R.payer,R.fare_cd";
    		DBSets db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql);
    		flowCtrl.getCurrentReq().setAttribute("fareList", db);
			flowCtrl.toNextPage();
    	}catch(UserException ue){
			flowCtrl.getCurrentReq().setAttribute("errmsg",ue.getMessage());
			flowCtrl.toErrorPage();
		}catch(Exception ex){
			myLog.log(LogLevel.SEVERE, ex.toString());
			ex.printStackTrace();
			flowCtrl.getCurrentReq().setAttribute("expmsg","exp100");
			flowCtrl.toErrorPage();
		}
    }
    
    /**
     * Lists the bill's equipment receipts that are not in status L, either named in the list from
     * getEirLstOfBLforQ or carrying the bill number, with container size and type, and a dest
     * column of concatenated destination addresses, into eirList.
     */
    public void doGetEirs(ServletCtrlUtil flowCtrl){
    	try{
    		String mNo = (String)flowCtrl.getCurrentReq().getAttribute("mNo");
    		String blNo = (String)flowCtrl.getCurrentReq().getAttribute("blNo");
    		if(blNo == null || blNo.equals("")) throw new UserException("err112");
    		BmsBillLadingBean bean = new BmsBillLadingBean();
			// The text returned by getEirLstOfBLforQ is inserted unchanged inside IN (...), so it
			// has to be in the form of a SQL value list.
			String eir_Lst = bean.getEirLstOfBLforQ(blNo);
    		String sql = "SELECT E.*,G.ct_size,G.ct_type ,'' as pass_in_time,'' as vehicle_no " +
    				"FROM yms_equipment_receipt E,gen_container G " +
    				"WHERE E.container_no=G.container_no AND E.status!='L' " +
    				"AND (E.req_no in ("+eir_Lst+") or E.bl_no='"+escapeSql(blNo)+"')";
			// A manifest number containing E whose trade_type is 2 switches to a query that
			// outer-joins gate control rows with pass_reason S for pass_in_time and vehicle_no,
			// ordered by pass_in_time; otherwise both columns are empty-string constants.
			if(mNo.indexOf("E")>-1){
				String sql_t = "select trade_type from bms_manifest_hd where manifest_no = '"+escapeSql(mNo)+"'";
				DBSets db_t = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql_t);
				if(!db_t.isEmpty()){
					db_t.next();
					if(db_t.getStringValue("trade_type").equalsIgnoreCase("2")){
						sql = "SELECT E.*,G.ct_size,G.ct_type ,pass_in_time,vehicle_no " +
		    			"FROM yms_equipment_receipt E,gen_container G ,yms_gate_ctrl Y "+
		    			"WHERE E.container_no=G.container_no AND E.status!='L' " +
		    			"AND (E.req_no in ("+eir_Lst+") or E.bl_no='"+escapeSql(blNo)+"')"+
		    			" AND E.req_no=Y.req_no(+) and pass_reason='S'";
						sql += " order by pass_in_time";
					}
				}
			}
			DBSets db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql);
			if(!db.isEmpty()){
				db.addField("dest",0);
				DBSets t = null;
				while(db.next()){
					// One query per receipt; all of its destination addresses are joined without a
					// separator into dest.
					sql = "SELECT address FROM yms_er_destination WHERE req_no='"+escapeSql(db.getStringValue("req_no"))+"'";
					t = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql);
					if(!t.isEmpty()){
						String address = "";
						while(t.next())
							address += t.getStringValue("address");
						db.setValue("dest",address);
					}
				}
			}
			// eirList is set even when no receipt matched.
			flowCtrl.getCurrentReq().setAttribute("eirList", db);
			flowCtrl.toNextPage();
    	}catch(UserException ue){
			flowCtrl.getCurrentReq().setAttribute("errmsg",ue.getMessage());
			flowCtrl.toErrorPage();
		}catch(Exception ex){
			myLog.log(LogLevel.SEVERE, ex.toString());
			ex.printStackTrace();
			flowCtrl.getCurrentReq().setAttribute("expmsg","exp100");
			flowCtrl.toErrorPage();
		}
    }
    
    /**
     * Moves selected fee records to a new payer in one transaction; only records still below
     * status '2' whose payer differs are changed.
     */
    public void doChangePayer(ServletCtrlUtil flowCtrl){
    	DBTranscation trans = null;
    	try{
    		String payer = (String)flowCtrl.getCurrentReq().getAttribute("payer");
    		// payer and recordNos are request attributes, recordNos holding a String array; either
    		// one missing gives err112.
    		String[] recordNos = (String[])flowCtrl.getCurrentReq().getAttribute("recordNos");
    		
    		if(payer == null || recordNos == null) throw new UserException("err112");
    		String user = flowCtrl.getCurrUserID();
    		trans = DBTranscation.getInstance();
    		String recordNoList = "('";
    		for(int i=0;i<recordNos.length;i++)
    			recordNoList += escapeSql(recordNos[i])+"','";
    		// Example: numbers 1 and 2 collect as ('1','2',' ; cutting the last two characters
    		// leaves ('1','2' and the closing parenthesis gives ('1','2').
    		recordNoList = recordNoList.substring(0,recordNoList.length()-2)+")";
    		DBSets fDb = new DBSets();
    		fDb.addPkField("record_no",10);
			fDb.addField("payer",0);
			fDb.newRecord();
			// The key field carries the whole condition, so updateDB changes every record that the
			// condition selects rather than a single key.
			fDb.setSqlStr("record_no","status<'2' AND payer!='"+escapeSql(payer)+"' AND record_no in "+recordNoList);
			fDb.setValue("payer",payer);
			trans.updateDB(fDb, "FMS_FARE_RECORD", user);
			trans.commit();
			flowCtrl.toNextPage();
    	}catch(UserException ue){
			try{trans.rollback();}catch(Exception e){}
			flowCtrl.getCurrentReq().setAttribute("errmsg",ue.getMessage());
			flowCtrl.toErrorPage();
		}catch(Exception ex){
			try{trans.rollback();}catch(Exception e){}
			myLog.log(LogLevel.SEVERE, ex.toString());
			flowCtrl.getCurrentReq().setAttribute("expmsg","exp100");
			flowCtrl.toErrorPage();
		}
    }
    
    /**
     * Recalculates the bill's fees of one fee type when none of them has been billed, then lists
     * every fee of the bill. Billed means status '2' or higher but not 'C', checked in both the
     * live and the _bak table. The deletes and the new computation share one transaction; the
     * listing runs afterwards through DBTools, also when recalculation was refused.
     */
    public void doReCompute(ServletCtrlUtil flowCtrl){
    	DBTranscation trans = null;
    	try{
    		String blNo = (String)flowCtrl.getCurrentReq().getAttribute("blNo");
    		if(blNo == null || blNo.equals("")) throw new UserException("err112");
    		
    		// fare_type must be present; Z, G or O become one-item lists such as ('Z') and any
    		// other value becomes ('Z','G','O'), used after opa_type in.
    		String fareType = flowCtrl.getParameter("fare_type");
    		
    		if(fareType.equals("Z")) fareType = "('Z')";
    		else if(fareType.equals("G")) fareType = "('G')";  
    		else if(fareType.equals("O")) fareType = "('O')";
    		else fareType = "('Z','G','O')";
    		
    		// Reads the bill with its company, ship, voyage, manifest status and type; bl_date is
    		// the manifest's ar_date, or st_date when ar_date is null.
    		String sqlStr = "Select B.*,C.chn_name as company_name,S.chn_name as ship_name," +
    		"M.voyage_no, M.f_status as m_status,M.manifest_type,NVL(M.ar_date,M.st_date) as bl_date,M.upload_count " +
    		"FROM bms_bill_lading B,gen_company C,bms_manifest_hd M,gen_ship S WHERE B.company_id=C.company_id AND B.manifest_no = M.manifest_no " +
    		"AND M.ship_id=S.ship_id(+) AND B.bl_no = '"+escapeSql(blNo)+"'";
    		DBSets db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sqlStr);
    		if(db.isEmpty()) throw new UserException(
    		"err110");
    		db.next();
    		// Bills other than dt_type E get cargo_desc, all goods descriptions joined by /, e.g.
    		// A/B/C.
    		if(!db.getStringValue("dt_type").equals("E")){
    			db.addField("cargo_desc",0);
    			DBSets t = DBTools.getDBSets(flowCtrl.getCurrUserID(), 
				"SELECT goods_desc FROM bms_bl_cargo_dt WHERE bl_no='"+escapeSql(blNo)+"'");
    			if(!t.isEmpty()){
    				t.next();
    				String cargoDesc = t.getStringValue("goods_desc");
    				while(t.next())
    					cargoDesc += "/"+t.getStringValue("goods_desc");
    				db.setValue("cargo_desc", cargoDesc);
    			}
    		}
    		// The request attribute bl refers to this same db object, which is why company_name is
    		// swapped for the computation below and then put back.
    		flowCtrl.getCurrentReq().setAttribute("bl", db);
    		
    		String sql_m = "select manifest_no from bms_bill_lading where bl_no='"+escapeSql(blNo)+"'";
    		DBSets db_m = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql_m);
    		if(db_m.isEmpty())
    			throw new UserException("err110");
    		db_m.next();
    		String manifestNo = db_m.getStringValue("manifest_no");
    		
    		// Exact bl_no X; selects fees of this bill alone; billed ones of the chosen types
    		// block the recalculation.
    		sqlStr = 
    		"SELECT status,R.container_no,S.fare_name,R.fare_value FROM fms_fare_record R,fms_fare_setup S " +
    		"WHERE R.fare_cd=S.fare_cd AND R.status>='2' AND R.status!='C' AND  " +
    		"bl_no='"+escapeSql(blNo)+";' " +
    		"AND S.opa_type in "+fareType+" and R.manifest_no='"+escapeSql(manifestNo)+"'";
    		// The same query is added as a union over fms_fare_record_bak by text replacement, so
    		// archived billed fees also block it.
    		sqlStr += " union (" + sqlStr.replaceAll("fms_fare_record","fms_fare_record_bak") + ")";
    		
    		DBSets t = DBTools.getDBSets(flowCtrl.getCurrUserID(), sqlStr);
    		// When billed fees exist nothing is changed; errmsg lists each of them as container,
    		// fee name and amount, e.g. 柜号C1,费用N,金额100; and the listing below still runs.
    		if(!t.isEmpty()){
    			String errmsg = "";
    			while(t.next())
    				errmsg += "柜号"+t.getStringValue("container_no")+",费用"+t.getStringValue("fare_name")+",金额"+t.getStringValue("fare_value")+";";
    			flowCtrl.getCurrentReq().setAttribute("errmsg","提单"+blNo+"的"+fareType+"类费用存在状态是"+t.getStringValue("status")+">1的记录，不能重新核算："+errmsg);
    		}else{
    			trans = DBTranscation.getInstance();
    			DBSets fd = new DBSets();
    			fd.addPkField("pk",0);
    			fd.newRecord();
				// First deletes this bill's own fees (bl_no exactly X;) of the chosen types; the
				// check above has already shown that none of them is billed.
				fd.setSqlStr("pk","bl_no = '"+escapeSql(blNo)+";'" +
				  	         " AND fare_cd in (SELECT fare_cd FROM fms_fare_setup WHERE opa_type in "+fareType+")");
				trans.deleteDB(fd, "FMS_FARE_RECORD", flowCtrl.getCurrUserID());
				
				fd.addField("bl_no",0);
				// Fees shared with other bills, found with the ;X; LIKE pattern, are deleted only
				// when none of them is billed.
				sqlStr = "SELECT status FROM fms_fare_record R,fms_fare_setup S " +
				"WHERE R.fare_cd=S.fare_cd AND R.status>='2' AND R.status!='C' AND  " +
				"';'||bl_no like '%;"+escapeSql(blNo)+";%' " +
				"AND S.opa_type in "+fareType+" and R.manifest_no='"+escapeSql(manifestNo)+"'";
				t = DBTools.getDBSets(flowCtrl.getCurrUserID(), sqlStr);
				if(t.isEmpty()){
					fd.setSqlStr("pk","';'||bl_no like '%;"+escapeSql(blNo)+";%'" +
							" AND fare_cd in (SELECT fare_cd FROM fms_fare_setup WHERE opa_type in "+fareType+")");
					trans.deleteDB(fd, "FMS_FARE_RECORD", flowCtrl.getCurrUserID());
				}
    			//需要重新生成账单
				String payer = flowCtrl.getParameter("payer");
				sqlStr = "SELECT company_id FROM gen_company WHERE chn_name='"+escapeSql(payer)+"'";
				t = DBTools.getDBSets(flowCtrl.getCurrUserID(), sqlStr);
				t.isEmpty();
				t.next();
				t = fComputer.getFareStandard(t.getStringValue("company_id"),(Timestamp)db.getValue("bl_date"), fareType);
				String company = db.getStringValue("company_name");
				// doGetBlCts and doCompute see the payer as company_name; the bill's own name is
				// restored afterwards because db is also the bl attribute shown on the page.
				db.setValue("company_name",payer);
				DBSets ct = fComputer.doGetBlCts(db,flowCtrl.getCurrUserID());
				fComputer.doCompute(db, payer, t, flowCtrl.getCurrUserID(), ct);
				db.setValue("company_name",company);
				// Commit follows the recomputation; the listing below then reads the new rows.
				trans.commit();
    		}
    		
    		//客服费用记录，并关联设备交接单号
    		sqlStr = "SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,B.last_modi_time,B.record_time,B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type" +
    				",B.note_no,S.fare_name||'(客服)' as fare_name,NVL(N.payer,B.payer) as payer,bms_bill_lading.cf_status as f_status FROM fms_fare_record_customer B,fms_fare_setup S,fms_pay_note_customer N ,bms_bill_lading" +
    				" WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;"+escapeSql(blNo)+";%' " +
    				"and B.manifest_no='"+escapeSql(manifestNo)+"' " +
    				"and bms_bill_lading.bl_no='"+escapeSql(blNo)+"'" +
    				"order by B.status,B.payer,S.fare_cd";
    		// Wraps the customer fee query and outer-joins it to the bill's equipment receipts
    		// with C_FARE 1 or SELF O and not status L, by container and voucher, to add req_no to
    		// each row.
    		sqlStr = "select B.*,E.req_no from ("+sqlStr+") B, " +
    				"(select req_no,container_no from yms_equipment_receipt E where bl_no = '"+escapeSql(blNo)+"' AND (E.C_FARE='1' OR E.SELF='O')" +
    				" AND E.status!='L') E " +
    				"where B.container_no=decode(B.container_no,'','',E.container_no(+))" +
    				" AND B.VOUCHER_NO=DECODE(B.VOUCHER_NO,'','',E.REQ_NO(+))";
   		
    		// Manifest types starting with E list business fees from fms_fare_record together with
    		// the customer fees; for other types the customer query built above is replaced by the
    		// business fees alone.
    		String sql_type = "select manifest_type from bms_manifest_hd where manifest_no='"+escapeSql(manifestNo)+"'";
        	DBSets db_type = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql_type);
        	if(!db_type.isEmpty()){
        		db_type.next();
        		if(db_type.getStringValue("manifest_type").startsWith("E")){
        			sqlStr = "SELECT B.*,'' AS REQ_NO FROM " +
        					"(SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,B.last_modi_time,B.record_time,B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type" +
        					",B.note_no,S.fare_name,NVL(N.payer,B.payer) as payer,bms_bill_lading.f_status FROM fms_fare_record B,fms_fare_setup S,fms_pay_note N ,bms_bill_lading" +
        					" WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;"+escapeSql(blNo)+";%' " +
        					"and B.manifest_no='"+escapeSql(manifestNo)+"' " +
        					"and bms_bill_lading.bl_no='"+escapeSql(blNo)+"' " +
        					"order by B.status,B.payer,S.fare_cd) B " +
        					"union ("+sqlStr+")";
        				
        		}else{//不是进口舱单
        			sqlStr = "SELECT B.*,'' AS REQ_NO FROM (" +
        					"SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,B.last_modi_time,B.record_time,B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type" +
        					",B.note_no,S.fare_name,NVL(N.payer,B.payer) as payer,bms_bill_lading.f_status FROM fms_fare_record B,fms_fare_setup S,fms_pay_note N ,bms_bill_lading" +
        					" WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;"+escapeSql(blNo)+";%' " +
        					"and B.manifest_no='"+escapeSql(manifestNo)+"' " +
        					"and bms_bill_lading.bl_no='"+escapeSql(blNo)+"' " +
        					"order by B.status,B.payer,S.fare_cd) B ";
        		}
        		// manifest_type reaches the page only when the manifest row is found.
        		flowCtrl.getCurrentReq().setAttribute("manifest_type", db_type.getStringValue("manifest_type"));
			}
        	
        	// Adds the same rows from the backup tables. The trailing space in fms_fare_record
        	// keeps the first replacement from touching fms_fare_record_customer, which the second
        	// one turns into fms_fare_record_customer_bak.
        	sqlStr +="union ("+sqlStr.replaceAll("fms_fare_record ","fms_fare_record_bak ").replaceAll("fms_fare_record_customer ", "fms_fare_record_customer_bak ")+")";//同时查找历史备份记录
        	// Final order: payer, fee code, status, record number.
        	sqlStr = "SELECT * FROM ("+sqlStr+") order by payer,fare_cd,f_status,record_no";
			db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sqlStr);	
			
			if(!db.isEmpty() && db != null){
				// address is added to the result set and filled per row that has a req_no, with
				// all its destination addresses concatenated.
				db.addField("address",0);
				DBSets addr = null;
				while(db.next()){
					if(!db.getStringValue("req_no").equalsIgnoreCase("") && db.getStringValue("req_no") != null){
						sqlStr = "SELECT address FROM yms_er_destination WHERE req_no='"+escapeSql(db.getStringValue("req_no"))+"'";
						addr = DBTools.getDBSets(flowCtrl.getCurrUserID(), sqlStr);
						if(!addr.isEmpty()){
							String address = "";
							while(addr.next())
								address += addr.getStringValue("address");
							db.setValue("address",address);
						}
					}
				}
			}

			// fareList replaces the earlier db reference; the bl attribute still holds the bill
			// record.
			flowCtrl.getCurrentReq().setAttribute("fareList", db);
			flowCtrl.toNextPage();
    	}catch(UserException ue){
			try{trans.rollback();}catch(Exception e){}
			flowCtrl.getCurrentReq().setAttribute("errmsg",ue.getMessage());
			flowCtrl.toErrorPage();
		}catch(Exception ex){
			try{trans.rollback();}catch(Exception e){}
			myLog.log(LogLevel.SEVERE, ex.toString());
			flowCtrl.getCurrentReq().setAttribute("expmsg","exp100");
			flowCtrl.toErrorPage();
		}
    }
	/**
	 * Same flow as doReCompute, but every query, the deletes, the computation and the listing run
	 * on one DBTranscation committed at the end, and the bill number is escaped once up front;
	 * when billed fees exist it goes straight to the listing without any message.
	 */
	public void doReCompute_oldversion(ServletCtrlUtil flowCtrl)
	{
		DBTranscation trans = null;
		try
		{                    
			String blNo = (String)flowCtrl.getCurrentReq().getAttribute("blNo");
			if (blNo == null || blNo.equals(""))
				throw new UserException("err112");
			// blNo is escaped here and appended raw below; the payer is escaped where it is used.
			blNo = blNo.replace("'", "''");

			// Same mapping of fare_type to an IN list as in doReCompute.
			String fareType = flowCtrl.getParameter("fare_type");
			if (fareType.equals("Z"))
				fareType = "('Z')";
                        else if (fareType.equals("G"))
		                fareType = "('G')";
                        else if (fareType.equals("O"))
		                fareType = "('O')";
	                else
                                fareType = "('Z','G','O')";

			// The transaction is opened before the first query so that the reads, the deletes and
			// the recomputation share it.
			trans = DBTranscation.getInstance();
	
			//Get manifest info;
			String sqlStr = new StringBuffer()
				.append("Select B.*,C.chn_name as company_name,S.chn_name as ship_name,M.voyage_no, M.f_status as m_status,")
				.append("M.manifest_type,NVL(M.ar_date,M.st_date) as bl_date,M.upload_count ")
				.append("FROM bms_bill_lading B,gen_company C,bms_manifest_hd M,gen_ship S ")
			    .append("WHERE B.company_id=C.company_id AND B.manifest_no = M.manifest_no ")
                                .append("AND M.ship_id=S.ship_id(+) ")
				.append("AND B.bl_no = '").append(blNo).append("'")
				.toString();
			
			// A bill that does not exist gives err110 and a rollback.
			DBSets db = trans.getDBSets(flowCtrl.getCurrUserID(),sqlStr);
			if ( db.isEmpty() )
				throw new UserException("err110");
			db.next();

			if (!db.getStringValue("dt_type").equals("E"))
	        {
                            // 在此添加货描信息
		            db.addField("cargo_desc",0);
		            DBSets t = trans.getDBSets(flowCtrl.getCurrUserID(),new StringBuffer()
                        		    .append("SELECT goods_desc FROM bms_bl_cargo_dt ").append("WHERE bl_no='")
		                            .append(blNo).append("'")
        		                    .toString());
		            if (!t.isEmpty())
                	    {
		              t.next();
                       	      String cargoDesc = t.getStringValue("goods_desc");
	                      while (t.next())
                     	          cargoDesc = new StringBuffer(String.valueOf(cargoDesc)).append("/").append(t.getStringValue("goods_desc")).toString();
                     	   db.setValue("cargo_desc",cargoDesc);
		        }
	        }

			flowCtrl.getCurrentReq().setAttribute("bl", db);     
                        
			//Get fare list info;
                        String sql_m = new StringBuffer()
				.append("select manifest_no from bms_bill_lading ").append("where bl_no='").append(blNo).append("'")
				.toString();

			DBSets db_m = trans.getDBSets(flowCtrl.getCurrUserID(),sql_m);
			if ( db_m.isEmpty() )
				throw new UserException("err110");
			db_m.next();
			String manifestNo = db_m.getStringValue("manifest_no");
                    
			sqlStr = new StringBuffer()
				.append("SELECT status FROM fms_fare_record R,fms_fare_setup S ")
				.append("WHERE R.fare_cd=S.fare_cd AND R.status>='2' AND R.status!='C' AND  bl_no='").append(blNo).append(";' ")
                                .append("AND S.opa_type in ").append(fareType).append(" and R.manifest_no='")
	                        .append(manifestNo).append("'")
				.toString();
			sqlStr = new StringBuffer(sqlStr)
				.append(" union (").append(sqlStr.replaceAll("fms_fare_record","fms_fare_record_bak")).append(")")
				.toString();
			DBSets t = trans.getDBSets(flowCtrl.getCurrUserID(),sqlStr);
			// Recalculation only when no billed fee of the types exists for this bill alone, in
			// the live or backup table.
			if (t.isEmpty())
			{
				DBSets fd = new DBSets();
				fd.addPkField("pk",0);
				fd.newRecord();
                                fd.setSqlStr("pk",new StringBuffer().append("bl_no = '").append(blNo).append(";' AND fare_cd in (SELECT fare_cd FROM fms_fare_setup WHERE opa_type in ").append(fareType).append(")")  
					.toString());
				// Deletes this bill's own fees of the types; the shared ones follow only when none
				// of them is billed.
				trans.deleteDB(fd,"FMS_FARE_RECORD",flowCtrl.getCurrUserID());
				fd.addField("bl_no",0);
	        	sqlStr = new StringBuffer()
					.append("SELECT status FROM fms_fare_record R,fms_fare_setup S ")
					.append("WHERE R.fare_cd=S.fare_cd AND R.status>='2' AND R.status!='C' AND  ';'||bl_no like '%;").append(blNo).append(";%' ")
                                        .append("AND S.opa_type in ").append(fareType).append(" and R.manifest_no='")
                                        .append(manifestNo).append("'")
					.toString();
				t = trans.getDBSets(flowCtrl.getCurrUserID(),sqlStr);
				if (t.isEmpty())	
				{
					fd.setSqlStr("pk",new StringBuffer()
                                                .append("';'||bl_no like '%;").append(blNo).append(";%' AND fare_cd in (SELECT fare_cd FROM fms_fare_setup WHERE opa_type in ").append(fareType).append(")")
						.toString());
					trans.deleteDB(fd,"FMS_FARE_RECORD",flowCtrl.getCurrUserID());
				}
				String payer = flowCtrl.getParameter("payer");
				sqlStr = new StringBuffer()
					.append("SELECT company_id FROM gen_company ")
					.append("WHERE chn_name='").append(payer == null ? null : payer.replace("'", "''")).append("'")
					.toString();
        		      	// Company lookup by exact Chinese name, as in doReCompute.
        		      	t = trans.getDBSets(flowCtrl.getCurrUserID(),sqlStr);
				t.isEmpty();
        		      	t.next();
        		      	t = fComputer.getFareStandard(t.getStringValue("company_id"),(Timestamp)db.getValue("bl_date"),fareType);
        		      	String company = db.getStringValue("company_name");
        		      	// company_name is swapped to the payer for the computation and restored
        		      	// right after, since db is the bl attribute.
        		      	db.setValue("company_name",payer);
                                // 在此添加捆货信息、如有则处理
				DBSets ct = fComputer.doGetBlCts(db,flowCtrl.getCurrUserID());
	        	      	fComputer.doCompute(db,payer,t,flowCtrl.getCurrUserID(),ct);
        	        	db.setValue("company_name",company);
			}       
                       
                        sqlStr = new StringBuffer()
				.append("SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,B.last_modi_time,B.record_time,")
				.append("B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type,B.note_no,")
                				.append("S.fare_name||'(客服)' as fare_name,NVL(N.payer,B.payer) as payer,bms_bill_lading.cf_status as f_status FROM fms_fare_record_customer B,fms_fare_setup S,fms_pay_note_customer N ,bms_bill_lading")

				.append(" WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;").append(blNo).append(";%' ") 
				.append("and B.manifest_no='").append(manifestNo).append("' ")

				.append("and bms_bill_lading.bl_no='").append(blNo).append("'")
				.append("order by B.status,B.payer,S.fare_cd")
				.toString(); 
                                // 关联出入闸信息，取出对应的req_no
                                sqlStr = new StringBuffer()
				.append("select B.*,E.req_no from (").append(sqlStr).append(") B, ")
				.append("(select req_no,container_no from yms_equipment_receipt E where bl_no = '").append(blNo).append("' AND (E.C_FARE='1' OR E.SELF='O')").append(" AND E.status!='L') E ")
                                .append("where B.container_no=decode(B.container_no,'','',E.container_no(+))")
                                .append(" AND B.VOUCHER_NO=DECODE(B.VOUCHER_NO,'','',E.REQ_NO(+))")
				.toString();                               
                                // 按舱单类型决定是否合并客服费用
                              DBSets db_type = trans.getDBSets(flowCtrl.getCurrUserID(),new StringBuffer().append("select manifest_type from bms_manifest_hd where manifest_no='").append(manifestNo).append("'").toString());
                              // Business fees are combined with customer fees for manifest types
                              // starting with E; other types list business fees only.
                              if (!db_type.isEmpty())
                               {
                                  db_type.next();
                                 if(db_type.getStringValue("manifest_type").startsWith("E"))
                                 {
                                 sqlStr = new StringBuffer()
                                         .append("SELECT B.*,'' AS REQ_NO FROM (SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,B.last_modi_time,B.record_time,")
                                         .append("B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type,B.note_no,")
                                         .append("S.fare_name,NVL(N.payer,B.payer) as payer,bms_bill_lading.f_status FROM fms_fare_record B,fms_fare_setup S,fms_pay_note N ,bms_bill_lading")
                                         .append(" WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;").append(blNo).append(";%' ")
                                         .append("and B.manifest_no='").append(manifestNo).append("' ")
                                         .append("and bms_bill_lading.bl_no='").append(blNo).append("' ")
                                         .append("order by B.status,B.payer,S.fare_cd) B ")
                                         .append("union (").append(sqlStr).append(")")
                                         .toString();
                                 }
                               else{
                                   sqlStr = new StringBuffer()
                                         .append("SELECT B.*,'' AS REQ_NO FROM (SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,B.last_modi_time,B.record_time,")
                                         .append("B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type,B.note_no,")
                                         .append("S.fare_name,NVL(N.payer,B.payer) as payer,bms_bill_lading.f_status FROM fms_fare_record B,fms_fare_setup S,fms_pay_note N ,bms_bill_lading")
                                         .append(" WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;").append(blNo).append(";%' ")
                                         .append("and B.manifest_no='").append(manifestNo).append("' ")
                                         .append("and bms_bill_lading.bl_no='").append(blNo).append("' ")
                                         .append("order by B.status,B.payer,S.fare_cd) B ")
                                         .toString();
                                 }
                                flowCtrl.getCurrentReq().setAttribute("manifest_type",db_type.getStringValue("manifest_type"));  
                               }

                        
			// Adds the backup-table copy of the same query through the two replacements.
			sqlStr = new StringBuffer(sqlStr).append("union (")
                        .append(sqlStr.replaceAll("fms_fare_record ","fms_fare_record_bak ").replaceAll("fms_fare_record_customer ","fms_fare_record_customer_bak ")).append(")")   
			.toString();

			sqlStr = new StringBuffer()
				.append("SELECT * FROM (").append(sqlStr).append(") order by payer,fare_cd,f_status,record_no")
				.toString();
			// All listing queries also run on the transaction, so the page sees rows written by
			// the recomputation above.
			db = trans.getDBSets(flowCtrl.getCurrUserID(),sqlStr);
			// 取出其目的地地址
                        if(!db.isEmpty() && db!=null)
			{
                          db.addField("address",0);
                          DBSets addr = null;
                          while (db.next())
                          {
                            if (!db.getStringValue("req_no").equalsIgnoreCase("") && db.getStringValue("req_no")!=null)
                            {
				sqlStr = new StringBuffer()
					.append("SELECT address FROM yms_er_destination WHERE req_no='").append(db.getStringValue("req_no")).append("'")
					.toString();
				addr = trans.getDBSets(flowCtrl.getCurrUserID(),sqlStr);
   				if (!addr.isEmpty())
        	     	                {
                    	                 String address = "";
                            	         while(addr.next())
	                                   address = new StringBuffer(address).append(addr.getStringValue("address")).toString();
        	                         db.setValue("address",address);
                     	                }
                            }
                          }
			}
			flowCtrl.getCurrentReq().setAttribute("fareList", db);     
			// Commit only after the listing is built, releasing the recomputation and the reads
			// together.
			trans.commit();
			flowCtrl.toNextPage();
		}
		catch (UserException ue)
		{
			try
			{	trans.rollback(); }
			catch (Exception e) {}
			flowCtrl.getCurrentReq().setAttribute("errmsg",ue.getMessage());
			flowCtrl.toErrorPage();
		}
		catch (Exception ex)
		{
			try
			{	trans.rollback(); }
			catch (Exception e) {}
			myLog.log(LogLevel.SEVERE,ex.toString());
			flowCtrl.getCurrentReq().setAttribute("expmsg","exp100");
			flowCtrl.toErrorPage();		
		}
	}

	/**
	 * Opens the fee page for a bill: BmsBillLadingBean first adds proxy container fees in mode 0,
	 * the bill's fees are computed while its f_status is 0, fees are computed for each receipt at
	 * f_status 0 that has a resolved company, and then business and customer fees are listed with
	 * addresses. Everything after the bean call shares one transaction committed just before
	 * forwarding.
	 */
	public void doOpen(ServletCtrlUtil flowCtrl)
	{
		DBTranscation trans = null;
		try
		{                    
			String blNo = (String)flowCtrl.getCurrentReq().getAttribute("blNo");//取提单号
			if (blNo == null || blNo.equals(""))
				throw new UserException("err112");
			// billNo keeps the unescaped number for the bean calls, while blNo becomes the escaped
			// copy appended to SQL text.
			String billNo = blNo;
			blNo = blNo.replace("'", "''");

                        BmsBillLadingBean bean_bl = new BmsBillLadingBean();
                        // Called before the transaction exists and without it.
                        bean_bl.addBL2ProxysCtsFare(billNo,"0");
			trans = DBTranscation.getInstance();
	
			//Get manifest info;从提单表查询提单信息
			String sqlStr = new StringBuffer()
				.append("Select B.*,C.chn_name as company_name,S.chn_name as ship_name,M.voyage_no, M.f_status as m_status,")
				.append("M.manifest_type,NVL(M.ar_date,M.st_date) as bl_date,M.upload_count ")
				.append("FROM bms_bill_lading B,gen_company C,bms_manifest_hd M,gen_ship S ")
			    .append("WHERE B.company_id=C.company_id AND B.manifest_no = M.manifest_no ")
                                .append("AND M.ship_id=S.ship_id(+) ")
				.append("AND B.bl_no = '").append(blNo).append("'")
				.toString();
			
			// Bill, company, ship and manifest details in one row, with bl_date as ar_date or else
			// st_date.
			DBSets db = trans.getDBSets(flowCtrl.getCurrUserID(),sqlStr);
			if ( db.isEmpty() )//提单信息为空则报错
				throw new UserException("err110");
			db.next();

			if (!db.getStringValue("dt_type").equals("E")) //dt_type为E时不取现有货描
	        {
                            // 在此添加货描信息 取现有货描
		            db.addField("cargo_desc",0);
		            DBSets t = trans.getDBSets(flowCtrl.getCurrUserID(),new StringBuffer()
                        		    .append("SELECT goods_desc FROM bms_bl_cargo_dt ").append("WHERE bl_no='")
		                            .append(blNo).append("'")
        		                    .toString());
		            if (!t.isEmpty())
                	    {
		              t.next();
                       	      String cargoDesc = t.getStringValue("goods_desc");
	                      while (t.next())
                     	          cargoDesc = new StringBuffer(String.valueOf(cargoDesc)).append("/").append(t.getStringValue("goods_desc")).toString();
                     	   db.setValue("cargo_desc",cargoDesc);
		        }
	        }

			// bl is set before the computation below and refers to the same db object.
			flowCtrl.getCurrentReq().setAttribute("bl", db);     
                        
			if (db.getStringValue("f_status").equals("0"))
			{
			         // Fees are computed automatically only while the bill's f_status is 0, using
			         // the bill's own company, the bill date and all three types Z, G and O.
			         DBSets fStandard = fComputer.getFareStandard(db.getStringValue("company_id"),(Timestamp)db.getValue("bl_date"), "('Z','G','O')");
                                 // 获取捆货信息
                                 DBSets ct = fComputer.doGetBlCts(db,flowCtrl.getCurrUserID());               
				 fComputer.doCompute(db,db.getStringValue("company_name"),fStandard,flowCtrl.getCurrUserID(),ct);
			}

                        // 根据提单号查出对应的出入闸信息，并处理其费用
                         String eir_Lst = bean_bl.getEirLstOfBLforQ(billNo);//取此提单对应的eir列表

                       // Receipts come from two sources: the list from getEirLstOfBLforQ and
                       // receipts carrying the bill number, excluding status L.
                       String sql = new StringBuffer()
                                  .append("SELECT E.*,G.ct_size,G.ct_type ,'' as pass_in_time,'' as vehicle_no FROM yms_equipment_receipt E,gen_container G ")
                                  .append("WHERE E.container_no=G.container_no AND E.status!='L' and (E.req_no in (").append(eir_Lst).append(") or E.bl_no = '").append(blNo).append("')")
                                  .toString();

			//仅仅EDI转关的成本费才要区分入出闸
		        String sql_t = new StringBuffer()
				.append("select M.manifest_no,M.trade_type from bms_manifest_hd M,bms_bill_lading B where M.manifest_no = B.manifest_no and B.bl_no='").append(blNo).append("'")
				.toString();

			// Manifest number and trade type decide whether the gate-control query replaces the
			// plain one.
			DBSets db_t = trans.getDBSets(flowCtrl.getCurrUserID(),sql_t);//根据提单号获得舱单号和贸易类型
			if ( db_t.isEmpty() )//查不到则报错
				throw new UserException("err110");
			db_t.next();

			// A manifest number containing E with trade_type 2 uses gate-control rows with
			// pass_reason S, ordered by entry time.
			if(db_t.getStringValue("manifest_no").indexOf("E")>-1)//如果为EDI提单且为散货
			{
			    if (db_t.getStringValue("trade_type").equalsIgnoreCase("2"))//如果为散货
			    {
			      sql = new StringBuffer()
                                  .append("SELECT E.*,G.ct_size,G.ct_type ,pass_in_time,vehicle_no FROM yms_equipment_receipt E,gen_container G ,yms_gate_ctrl Y ")
                                  .append("WHERE E.container_no=G.container_no AND E.status!='L' and (E.req_no in (").append(eir_Lst).append(") or E.bl_no = '").append(blNo).append("')")
                                  .append(" AND E.req_no=Y.req_no(+) and pass_reason='S'")
                                  .toString();
			     sql = new StringBuffer(sql).append(" order by pass_in_time")//按入闸时间排序
                                  .toString();
			    }
			}

                       DBSets db_eir = trans.getDBSets(flowCtrl.getCurrUserID(),sql);
                       if (!db_eir.isEmpty())//如果有出入闸信息
		       {         
		         while (db_eir.next())//循环处理出入闸信息
	                 {
			   // Receipts with f_status other than 0 are skipped.
			   if (!db_eir.getStringValue("f_status").equalsIgnoreCase("0"))//如果是已收费的出入闸不处理
                             continue;

			   // The company charged for a receipt is v_company; when empty, YmsReceiptBean
			   // derives it from the vehicle, and when still empty and the receipt's self flag is
			   // S the consignee is used.
			   String v_company = db_eir.getStringValue("v_company");
                           if(v_company.equalsIgnoreCase("") || v_company==null)
                             {
                                YmsReceiptBean eir = new YmsReceiptBean();
                                eir.setVCompanyByVehicle(db_eir.getStringValue("req_no"));
                                v_company =    eir.getVCompanyByVehicle(db_eir.getStringValue("req_no"));
                              }
                           // 查原始受柜预报
                            if( (v_company.equalsIgnoreCase("") || v_company==null)  && db_eir.getStringValue("self").equalsIgnoreCase("S"))
                                 v_company=db_eir.getStringValue("consignee");  
		           // A receipt with no company after these steps gets no fee.
		           if(!v_company.equalsIgnoreCase("") && v_company!=null)
			   {
			        fComputer.doComputeCV(db_eir.getStringValue("req_no"),v_company,flowCtrl.getCurrUserID());  
                           }
			 } //while (db_eir.next())	
	               } //if (!db_eir.isEmpty())
                        
                        String sql_m = new StringBuffer()
				.append("select manifest_no from bms_bill_lading ").append("where bl_no='").append(blNo).append("'")
				.toString();

			// Manifest number for the listing, read again from the bill.
			DBSets db_m = trans.getDBSets(flowCtrl.getCurrUserID(),sql_m);
			if ( db_m.isEmpty() )
				throw new UserException("err110");
			db_m.next();
			String manifestNo = db_m.getStringValue("manifest_no");
                       
                        // Customer fee rows, tagged (客服) in fare_name, with the bill's cf_status
                        // shown as f_status.
                        sqlStr = new StringBuffer()
				.append("SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,B.last_modi_time,B.record_time,")
				.append("B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type,B.note_no,")
                				.append("S.fare_name||'(客服)' as fare_name,NVL(N.payer,B.payer) as payer,bms_bill_lading.cf_status as f_status FROM fms_fare_record_customer B,fms_fare_setup S,fms_pay_note_customer N ,bms_bill_lading")

				.append(" WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;").append(blNo).append(";%' ") 
				.append("and B.manifest_no='").append(manifestNo).append("' ")

				.append("and bms_bill_lading.bl_no='").append(blNo).append("'")
				.append("order by B.status,B.payer,S.fare_cd")
				.toString(); 
                                // 关联出入闸信息，取出对应的req_no
                                sqlStr = new StringBuffer()
				.append("select B.*,E.req_no from (").append(sqlStr).append(") B, ")
				.append("(select req_no,container_no from yms_equipment_receipt E where bl_no = '").append(blNo).append("' AND (E.C_FARE='1' OR E.SELF='O')").append(" AND E.status!='L') E ")
                                .append("where B.container_no=decode(B.container_no,'','',E.container_no(+))")
                                .append(" AND B.VOUCHER_NO=DECODE(B.VOUCHER_NO,'','',E.REQ_NO(+))")
				.toString();                               
                                // 按舱单类型决定是否合并客服费用
                              DBSets db_type = trans.getDBSets(flowCtrl.getCurrUserID(),new StringBuffer().append("select manifest_type from bms_manifest_hd where manifest_no='").append(manifestNo).append("'").toString());
                              // Business fees are combined with customer fees only for manifest
                              // types starting with E.
                              if (!db_type.isEmpty())
                               {
                                  db_type.next();
                                 if(db_type.getStringValue("manifest_type").startsWith("E"))
                                 {
                                 sqlStr = new StringBuffer()
                                         .append("SELECT B.*,'' AS REQ_NO FROM (SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,B.last_modi_time,B.record_time,")
                                         .append("B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type,B.note_no,")
                                         .append("S.fare_name,NVL(N.payer,B.payer) as payer,bms_bill_lading.f_status FROM fms_fare_record B,fms_fare_setup S,fms_pay_note N ,bms_bill_lading")
                                         .append(" WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;").append(blNo).append(";%' ")
                                         .append("and B.manifest_no='").append(manifestNo).append("' ")
                                         .append("and bms_bill_lading.bl_no='").append(blNo).append("' ")
                                         .append("order by B.status,B.payer,S.fare_cd) B ")
                                         .append("union (").append(sqlStr).append(")")
                                         .toString();
                                 }
                               else{
                                   sqlStr = new StringBuffer()
                                         .append("SELECT B.*,'' AS REQ_NO FROM (SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,B.last_modi_time,B.record_time,")
                                         .append("B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type,B.note_no,")
                                         .append("S.fare_name,NVL(N.payer,B.payer) as payer,bms_bill_lading.f_status FROM fms_fare_record B,fms_fare_setup S,fms_pay_note N ,bms_bill_lading")
                                         .append(" WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;").append(blNo).append(";%' ")
                                         .append("and B.manifest_no='").append(manifestNo).append("' ")
                                         .append("and bms_bill_lading.bl_no='").append(blNo).append("' ")
                                         .append("order by B.status,B.payer,S.fare_cd) B ")
                                         .toString();
                                 }
                                flowCtrl.getCurrentReq().setAttribute("manifest_type",db_type.getStringValue("manifest_type"));  
                               }

                        
			// Backup copies added through the two replacements, the trailing space keeping the
			// names apart.
			sqlStr = new StringBuffer(sqlStr).append("union (")
                        .append(sqlStr.replaceAll("fms_fare_record ","fms_fare_record_bak ").replaceAll("fms_fare_record_customer ","fms_fare_record_customer_bak ")).append(")")   
			.toString();

			sqlStr = new StringBuffer()
				.append("SELECT * FROM (").append(sqlStr).append(") order by payer,fare_cd,f_status,record_no")
				.toString();
			// Listing read on the same transaction, ordered by payer, fee code, status and record
			// number.
			db = trans.getDBSets(flowCtrl.getCurrUserID(),sqlStr);
			// 取出其目的地地址
                        if(!db.isEmpty() && db!=null)
			{
                          db.addField("address",0);
                          DBSets addr = null;
                          while (db.next())
                          {
                            if (!db.getStringValue("req_no").equalsIgnoreCase("") && db.getStringValue("req_no")!=null)
                            {
				sqlStr = new StringBuffer()
					.append("SELECT address FROM yms_er_destination WHERE req_no='").append(db.getStringValue("req_no")).append("'")
					.toString();
				addr = trans.getDBSets(flowCtrl.getCurrUserID(),sqlStr);
   				if (!addr.isEmpty())
        	     	                {
                    	                 String address = "";
                            	         while(addr.next())
	                                   address = new StringBuffer(address).append(addr.getStringValue("address")).toString();
        	                         db.setValue("address",address);
                     	                }
                            }
                          }
			}
			// fareList is set before the commit; a failed commit still reaches the rollback in the
			// catch blocks.
			flowCtrl.getCurrentReq().setAttribute("fareList", db);     
			trans.commit();
			flowCtrl.toNextPage();
		}
		catch (UserException ue)
		{
			try
			{	trans.rollback(); }
			catch (Exception e) {}
			flowCtrl.getCurrentReq().setAttribute("errmsg",ue.getMessage());
                        ue.printStackTrace();
			flowCtrl.toErrorPage();
		}
		catch (Exception ex)
		{
			try
			{	trans.rollback(); }
			catch (Exception e) {}
			myLog.log(LogLevel.SEVERE,ex.toString());
			flowCtrl.getCurrentReq().setAttribute("expmsg","exp100");
			flowCtrl.toErrorPage();		
		}
	}
	//计费类
    
	//-- 重新计算费用
	public void recomputeCV(ServletCtrlUtil flowCtrl){			

		// Recalculates receipt fees for every listed receipt of the bill without checking its
		// f_status and without a transaction, then lists business and customer fees as doOpen does
		// and sets infomsg from FareComputer.FARE_COMPUTER_TIPS.
		try{
			/** 取得参数 **/
			String blNo = (String)flowCtrl.getCurrentReq().getAttribute("blNo");
			
			if(blNo == null || blNo.equals("")){
				throw new UserException("err112");
			}
			//转义单引号，防止SQL注入
			blNo = blNo.replaceAll("'", "''");
		    
		    
		    /** 取得提单信息 **/
		    String sqlStr = new StringBuffer("Select ")
		                  .append("B.*,")
		                  .append("C.chn_name as company_name,")
		                  .append("S.chn_name as ship_name,")
		                  .append("M.voyage_no, ")
		                  .append("M.f_status as m_status,")
		                  .append("M.manifest_type,")
		                  .append("NVL(M.ar_date,M.st_date) as bl_date,")
		                  .append("M.upload_count ")
		                  .append("FROM ")
		                  .append("bms_bill_lading B,")
		                  .append("gen_company C,")
		                  .append("bms_manifest_hd M,")
		                  .append("gen_ship S ")
		                  .append("WHERE ")
		                  .append("B.company_id=C.company_id ")
		                  .append("AND B.manifest_no = M.manifest_no ")
		                  .append("AND M.ship_id=S.ship_id(+) ")
		                  .append("AND B.bl_no = '").append(blNo).append("'").toString();
		    
		    // The bill must exist, else err110.
		    DBSets db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sqlStr);
		    
		    if(db.isEmpty()){
		    	throw new UserException("err110");
		    }
		    
		    db.next();
		    
		    // Bills other than dt_type E get cargo_desc joined by /.
		    if(!db.getStringValue("dt_type").equals("E")){
		        db.addField("cargo_desc",0);
		        DBSets t = DBTools.getDBSets(flowCtrl.getCurrUserID(),new StringBuffer("SELECT goods_desc FROM bms_bl_cargo_dt WHERE bl_no='").append(blNo).append("'").toString());
		        if(!t.isEmpty()){        		    
		            t.next();
		            String cargoDesc = t.getStringValue("goods_desc");
		            while(t.next()) {
		            	cargoDesc = new StringBuffer(String.valueOf(cargoDesc)).append("/").append(t.getStringValue("goods_desc")).toString();
		            }
		            db.setValue("cargo_desc",cargoDesc);
		        }
		    }
		    
		    flowCtrl.getCurrentReq().setAttribute("bl",db);

		    //-- 取得所有相关箱号
		    BmsBillLadingBean bean_bl = new BmsBillLadingBean();
		    // getEirLstOfBLforQ receives the escaped number here.
		    String eir_Lst = bean_bl.getEirLstOfBLforQ(blNo); //费用查询
		    			    		    
		    String sql = new StringBuffer("SELECT E.*,G.ct_size,G.ct_type ,'' as pass_in_time,'' as vehicle_no")
		                      .append(" FROM yms_equipment_receipt E,gen_container G")
		                      .append(" WHERE E.container_no=G.container_no")
		                      .append(" AND E.status!='L' and")		                      
		                      .append(" (E.req_no in (").append(eir_Lst).append(")")
		                      .append(" or E.bl_no = '").append(blNo)
		                      .append("')")
		                      .toString();
		    String sql_t = new StringBuffer("select M.manifest_no,M.trade_type from bms_manifest_hd M,bms_bill_lading B where M.manifest_no = B.manifest_no and B.bl_no='").append(blNo).append("'").toString();
		    DBSets db_t = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql_t);
		    if(db_t.isEmpty())	throw new UserException("err110");
		    db_t.next();
			// Gate-control query only for manifest numbers containing E with trade_type 2.
			if(db_t.getStringValue("manifest_no").indexOf("E")>-1){
				if(db_t.getStringValue("trade_type").equalsIgnoreCase("2")){
					sql = new StringBuffer("SELECT E.*,G.ct_size,G.ct_type ,pass_in_time,vehicle_no")
					.append(" FROM yms_equipment_receipt E,gen_container G ,yms_gate_ctrl Y")
					.append(" WHERE E.container_no=G.container_no")
					.append(" AND E.status!='L' and")		                      
					.append(" (E.req_no in (").append(eir_Lst).append(")")
					.append(" or E.bl_no = '").append(blNo)
					.append("')")
					.append(" AND E.req_no=Y.req_no(+) and pass_reason='S'")
					.toString();
					sql+=" order by pass_in_time";
				}					
			}			    
		    
		    // Every receipt is recomputed regardless of earlier charging.
		    DBSets db_eir = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql);
		    /** 处理自提和委托运输情况 **/
		    String infomsg = "";
		    if(!db_eir.isEmpty()){
   		        while(db_eir.next()){		        
			        //计费
			        String v_company = db_eir.getStringValue("v_company");//费用委托单位 
			        // v_company falls back to the vehicle's company through YmsReceiptBean and
			        // then to the consignee for self S receipts.
			        if(v_company.equalsIgnoreCase("") || v_company == null){
			        	YmsReceiptBean eir = new YmsReceiptBean();
			        	eir.setVCompanyByVehicle(db_eir.getStringValue("req_no"));
			        	v_company = eir.getVCompanyByVehicle(db_eir.getStringValue("req_no"));
		        	} 
			        if((v_company.equalsIgnoreCase("") || v_company == null) && db_eir.getStringValue("self").equalsIgnoreCase("S")){
			        	v_company = db_eir.getStringValue("consignee");
			        }
			        if(!v_company.equalsIgnoreCase("") && v_company != null){
			        	fComputer.doComputeCV(db_eir.getStringValue("req_no"),v_company,flowCtrl.getCurrUserID());          	
		        	}
				   // infomsg is overwritten on each receipt with the current tips text, so the
				   // text after the last receipt is shown; with no receipts it stays empty.
				   infomsg = fComputer.FARE_COMPUTER_TIPS;
		        }
		    }
		    
            //-- 取得提单所属的单证号
            String sql_m = new StringBuffer("select manifest_no from bms_bill_lading where bl_no='")
            .append(blNo)
            .append("'").toString();
		    DBSets db_m = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql_m);
		    if(db_m.isEmpty())	throw new UserException("err110");
		    db_m.next();
		    // Manifest number escaped for the listing queries below.
		    String manifestNo = db_m.getStringValue("manifest_no").replaceAll("'", "''");
		    /** 构造费用主信息 **/
	    	sqlStr = new StringBuffer("SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,B.last_modi_time,B.record_time,B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type,B.note_no,S.fare_name||'(客服)' as fare_name,NVL(N.payer,B.payer) as payer,bms_bill_lading.cf_status as f_status FROM fms_fare_record_customer B,fms_fare_setup S,fms_pay_note_customer N ,bms_bill_lading WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;").append(blNo).append(";%' ")
			.append("and B.manifest_no='").append(manifestNo).append("' ")
			.append("and bms_bill_lading.bl_no='").append(blNo).append("'")	            
			.append("order by B.status,B.payer,S.fare_cd").toString();
	    	//包装一下，把req_no这个字段加进去
			sqlStr = new StringBuffer("select B.*,E.req_no from (").append(sqlStr)
			.append(") B, ")
			.append("(select req_no,container_no from yms_equipment_receipt E where bl_no = '").append(blNo)
			.append("' AND (E.C_FARE='1' OR E.SELF='O')").append(" AND E.status!='L') E ")
			.append("where B.container_no=decode(B.container_no,'','',E.container_no(+))")
			.append(" AND B.VOUCHER_NO=DECODE(B.VOUCHER_NO,'','',E.REQ_NO(+))")
			.toString();				
			
			//根据单证类型构造费用查询
			DBSets db_type = DBTools.getDBSets(flowCtrl.getCurrUserID(),new StringBuffer("select manifest_type from bms_manifest_hd where manifest_no='").append(manifestNo).append("'").toString());
			if(!db_type.isEmpty()){
				db_type.next();
				// Manifest types starting with E combine business and customer fees; others show
				// business fees only.
				if(db_type.getStringValue("manifest_type").startsWith("E")){						
					sqlStr = new StringBuffer("SELECT B.*,'' AS REQ_NO FROM (SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,B.last_modi_time,B.record_time,B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type,B.note_no,S.fare_name,NVL(N.payer,B.payer) as payer,bms_bill_lading.f_status FROM fms_fare_record B,fms_fare_setup S,fms_pay_note N ,bms_bill_lading WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;").append(blNo).append(";%' ")
					.append("and B.manifest_no='").append(manifestNo).append("' ")
					.append("and bms_bill_lading.bl_no='").append(blNo).append("' ")	            
					.append("order by B.status,B.payer,S.fare_cd) B ")
					.append("union (").append(sqlStr).append(")").toString();
				}
				else{
					sqlStr = new StringBuffer("SELECT B.*,'' AS REQ_NO FROM (SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,B.last_modi_time,B.record_time,B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type,B.note_no,S.fare_name,NVL(N.payer,B.payer) as payer,bms_bill_lading.f_status FROM fms_fare_record B,fms_fare_setup S,fms_pay_note N ,bms_bill_lading WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;").append(blNo).append(";%' ")
					.append("and B.manifest_no='").append(manifestNo).append("' ")
					.append("and bms_bill_lading.bl_no='").append(blNo).append("' ")	            
					.append("order by B.status,B.payer,S.fare_cd) B ")
					.toString();
				}
				flowCtrl.getCurrentReq().setAttribute("manifest_type", db_type.getStringValue("manifest_type"));				
			}    
		    // Adds the backup tables to the listing.
		    sqlStr = new StringBuffer(sqlStr).append("union (")//查询历史费用
		    .append(sqlStr.replaceAll("fms_fare_record ","fms_fare_record_bak ")
		    .replaceAll("fms_fare_record_customer ","fms_fare_record_customer_bak "))
		    .append(")").toString();
		    sqlStr = new StringBuffer("SELECT * FROM (").append(sqlStr).append(") order by payer,fare_cd,f_status,record_no").toString();
			db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sqlStr);
			
			//填充地址字段
			if(!db.isEmpty() && db != null){
				db.addField("address",0);
				DBSets addr=null;
				while(db.next()){					
					// The whole req_no test is negated here, so rows with an empty req_no are
					// skipped; the req_no is escaped before the address query.
					if(!(db.getStringValue("req_no").equalsIgnoreCase("") || db.getStringValue("req_no") == null)){
						sqlStr = new StringBuffer("SELECT address FROM yms_er_destination WHERE req_no='").append(db.getStringValue("req_no").replaceAll("'", "''")).append("'").toString();
						addr = DBTools.getDBSets(flowCtrl.getCurrUserID(), sqlStr);
						if(!addr.isEmpty()){
							String address = "";
							while(addr.next()){
								address=new StringBuffer(address).append(addr.getStringValue("address")).toString() ;
							}
							db.setValue("address",address);
						}
					}
				}
			}
			flowCtrl.getCurrentReq().setAttribute("fareList",db);
			// infomsg is always set, empty when there were no receipts.
			flowCtrl.getCurrentReq().setAttribute("infomsg",infomsg);
		    flowCtrl.toNextPage();
		}catch(UserException ue) {
		    flowCtrl.getCurrentReq().setAttribute("errmsg",ue.getMessage());
		    ue.printStackTrace();
		    flowCtrl.toErrorPage();
		}catch(Exception ex){
		    myLog.log(LogLevel.SEVERE,ex.toString());
		    flowCtrl.getCurrentReq().setAttribute("expmsg","exp100");
		    flowCtrl.toErrorPage();
		}
	}
	//-- 老代码
	public void recomputeCV_oldversion(ServletCtrlUtil flowCtrl){			

		// Same steps as recomputeCV but through one DBTranscation committed after the listing, and
		// without setting infomsg.
		DBTranscation trans = null;
		
		try{
			/** 取得参数 **/
			String blNo = (String)flowCtrl.getCurrentReq().getAttribute("blNo");
			if(blNo == null || blNo.equals("")){
				throw new UserException("err112");
			}
			//转义单引号，防止SQL注入
			blNo = blNo.replaceAll("'", "''");
			
		    /** 新建Connection **/
		    trans = DBTranscation.getInstance();
		    
		    /** 取得提单信息 **/
		    String sqlStr = new StringBuffer("Select ")
		                  .append("B.*,")
		                  .append("C.chn_name as company_name,")
		                  .append("S.chn_name as ship_name,")
		                  .append("M.voyage_no, ")
		                  .append("M.f_status as m_status,")
		                  .append("M.manifest_type,")
		                  .append("NVL(M.ar_date,M.st_date) as bl_date,")
		                  .append("M.upload_count ")
		                  .append("FROM bms_bill_lading B,gen_company C,bms_manifest_hd M,gen_ship S ")
		                  .append("WHERE B.company_id=C.company_id AND B.manifest_no = M.manifest_no AND M.ship_id=S.ship_id(+) ")
		                  .append("AND B.bl_no = '").append(blNo).append("'").toString();
		    
		    // All reads go through the transaction opened above.
		    DBSets db = trans.getDBSets(flowCtrl.getCurrUserID(), sqlStr);
		    if(db.isEmpty()){
		    	throw new UserException("err110");
		    }
		    db.next();
		    if(!db.getStringValue("dt_type").equals("E")){
		        db.addField("cargo_desc",0);
		        DBSets t = trans.getDBSets(flowCtrl.getCurrUserID(),new StringBuffer("SELECT goods_desc FROM bms_bl_cargo_dt WHERE bl_no='").append(blNo).append("'").toString());
		        if(!t.isEmpty()){        		    
		            t.next();
		            String cargoDesc = t.getStringValue("goods_desc");
		            while(t.next()) {
		            	cargoDesc = new StringBuffer(String.valueOf(cargoDesc)).append("/").append(t.getStringValue("goods_desc")).toString();
		            }
		            db.setValue("cargo_desc",cargoDesc);
		        }
		    }
		    flowCtrl.getCurrentReq().setAttribute("bl",db);
		    
		    //-- 取得所有相关箱号
		    BmsBillLadingBean bean_bl = new BmsBillLadingBean();
		    String eir_Lst = bean_bl.getEirLstOfBLforQ(blNo);
		    
		    String sql = new StringBuffer("SELECT E.*,G.ct_size,G.ct_type ,'' as pass_in_time,'' as vehicle_no")
		                      .append(" FROM yms_equipment_receipt E,gen_container G")
		                      .append(" WHERE E.container_no=G.container_no")
		                      .append(" AND E.status!='L' and")		                      
		                      .append(" (E.req_no in (").append(eir_Lst).append(")")
		                      .append(" or E.bl_no = '").append(blNo)
		                      .append("')")
		                      .toString();
		    String sql_t = new StringBuffer("select M.manifest_no,M.trade_type from bms_manifest_hd M,bms_bill_lading B where M.manifest_no = B.manifest_no and B.bl_no='").append(blNo).append("'").toString();
		    DBSets db_t = trans.getDBSets(flowCtrl.getCurrUserID(), sql_t);
		    if(db_t.isEmpty())	throw new UserException("err110");
		    db_t.next();
			if(db_t.getStringValue("manifest_no").indexOf("E")>-1){
				if(db_t.getStringValue("trade_type").equalsIgnoreCase("2")){
					sql = new StringBuffer("SELECT E.*,G.ct_size,G.ct_type ,pass_in_time,vehicle_no")
					.append(" FROM yms_equipment_receipt E,gen_container G ,yms_gate_ctrl Y")
					.append(" WHERE E.container_no=G.container_no")
					.append(" AND E.status!='L' and")		                      
					.append(" (E.req_no in (").append(eir_Lst).append(")")
					.append(" or E.bl_no = '").append(blNo)
					.append("')")
					.append(" AND E.req_no=Y.req_no(+) and pass_reason='S'")
					.toString();
					sql+=" order by pass_in_time";
				}					
			}			    
		    
		    // Every listed receipt is recomputed, as in recomputeCV.
		    DBSets db_eir = trans.getDBSets(flowCtrl.getCurrUserID(), sql);
		    
		    if(!db_eir.isEmpty()){
		        while(db_eir.next()){
			        //计费
			        String v_company = db_eir.getStringValue("v_company");//费用委托单位
			        if(v_company.equalsIgnoreCase("") || v_company == null){
			        	YmsReceiptBean eir = new YmsReceiptBean();
			        	eir.setVCompanyByVehicle(db_eir.getStringValue("req_no"));
			        	v_company = eir.getVCompanyByVehicle(db_eir.getStringValue("req_no"));
		        	} 
			        if((v_company.equalsIgnoreCase("") || v_company == null) && db_eir.getStringValue("self").equalsIgnoreCase("S")){
			        	v_company = db_eir.getStringValue("consignee");
			        }
			        // Receipts with no company after the fallbacks get no fee.
			        if(!v_company.equalsIgnoreCase("") && v_company != null){
			        	fComputer.doComputeCV(db_eir.getStringValue("req_no"),v_company,flowCtrl.getCurrUserID());
		        	}
		        }
		    }
            
            //-- 取得提单所属的单证号
            String sql_m = new StringBuffer("select manifest_no from bms_bill_lading where bl_no='")
            .append(blNo)
            .append("'").toString();
		    DBSets db_m = trans.getDBSets(flowCtrl.getCurrUserID(), sql_m);
		    if(db_m.isEmpty())	throw new UserException("err110");
		    db_m.next();
		    String manifestNo = db_m.getStringValue("manifest_no").replaceAll("'", "''");
		    
		    /** 构造费用主信息 **/
		    sqlStr = new StringBuffer("SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,B.last_modi_time,B.record_time,B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type,B.note_no,S.fare_name||'(客服)' as fare_name,NVL(N.payer,B.payer) as payer,bms_bill_lading.cf_status as f_status FROM fms_fare_record_customer B,fms_fare_setup S,fms_pay_note_customer N ,bms_bill_lading WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;").append(blNo).append(";%' ")
		    .append("and B.manifest_no='").append(manifestNo).append("' ")
		    .append("and bms_bill_lading.bl_no='").append(blNo).append("'")	            
		    .append("order by B.status,B.payer,S.fare_cd").toString();
		    //包装一下，把req_no这个字段加进去
		    sqlStr = new StringBuffer("select B.*,E.req_no from (").append(sqlStr)
		    .append(") B, ")
		    .append("(select req_no,container_no from yms_equipment_receipt E where bl_no = '").append(blNo)
		    .append("' AND (E.C_FARE='1' OR E.SELF='O')").append(" AND E.status!='L') E ")
		    .append("where B.container_no=decode(B.container_no,'','',E.container_no(+))")
		    .append(" AND B.VOUCHER_NO=DECODE(B.VOUCHER_NO,'','',E.REQ_NO(+))")
		    .toString();
			
			//根据单证类型构造费用查询
			DBSets db_type = trans.getDBSets(flowCtrl.getCurrUserID(),new StringBuffer("select manifest_type from bms_manifest_hd where manifest_no='").append(manifestNo).append("'").toString());
			// Business fees combined with customer fees only for manifest types starting with E.
			if(!db_type.isEmpty()){
				db_type.next();
				if(db_type.getStringValue("manifest_type").startsWith("E")){
					sqlStr = new StringBuffer("SELECT B.*,'' AS REQ_NO FROM (SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,B.last_modi_time,B.record_time,B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type,B.note_no,S.fare_name,NVL(N.payer,B.payer) as payer,bms_bill_lading.f_status FROM fms_fare_record B,fms_fare_setup S,fms_pay_note N ,bms_bill_lading WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;").append(blNo).append(";%' ")
					.append("and B.manifest_no='").append(manifestNo).append("' ")
					.append("and bms_bill_lading.bl_no='").append(blNo).append("' ")	            
					.append("order by B.status,B.payer,S.fare_cd) B ")
					.append("union (").append(sqlStr).append(")").toString();
				}
				else{
					sqlStr = new StringBuffer("SELECT B.*,'' AS REQ_NO FROM (SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,B.last_modi_time,B.record_time,B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type,B.note_no,S.fare_name,NVL(N.payer,B.payer) as payer,bms_bill_lading.f_status FROM fms_fare_record B,fms_fare_setup S,fms_pay_note N ,bms_bill_lading WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;").append(blNo).append(";%' ")
					.append("and B.manifest_no='").append(manifestNo).append("' ")
					.append("and bms_bill_lading.bl_no='").append(blNo).append("' ")	            
					.append("order by B.status,B.payer,S.fare_cd) B ")
					.toString();
				}
				flowCtrl.getCurrentReq().setAttribute("manifest_type", db_type.getStringValue("manifest_type"));				
			}    

		    sqlStr = new StringBuffer(sqlStr).append("union (")//查询历史费用
		    .append(sqlStr.replaceAll("fms_fare_record ","fms_fare_record_bak ")
		    .replaceAll("fms_fare_record_customer ","fms_fare_record_customer_bak "))
		    .append(")").toString();
		    sqlStr = new StringBuffer("SELECT * FROM (").append(sqlStr).append(") order by payer,fare_cd,f_status,record_no").toString();
		    // Listing read on the transaction, ordered by payer, fee code, status and record
		    // number.
		    db = trans.getDBSets(flowCtrl.getCurrUserID(), sqlStr);
		    
			//填充地址字段
			if(!db.isEmpty() && db != null){
				db.addField("address",0);
				DBSets addr=null;
				while(db.next()){					
					if(!(db.getStringValue("req_no").equalsIgnoreCase("") || db.getStringValue("req_no") == null)){
						sqlStr = new StringBuffer("SELECT address FROM yms_er_destination WHERE req_no='").append(db.getStringValue("req_no").replaceAll("'", "''")).append("'").toString();
						addr = trans.getDBSets(flowCtrl.getCurrUserID(), sqlStr);
						if(!addr.isEmpty()){
							String address = "";
							while(addr.next()){
								address=new StringBuffer(address).append(addr.getStringValue("address")).toString() ;
							}
							db.setValue("address",address);
						}
					}
				}
			}
			
            flowCtrl.getCurrentReq().setAttribute("fareList",db);
			
		    // Commit after the listing has been built and set on the request.
		    trans.commit();
		    flowCtrl.toNextPage();
		    
		}catch(UserException ue) {
		    try{ trans.rollback(); }catch(Exception e) {}
		    flowCtrl.getCurrentReq().setAttribute("errmsg",ue.getMessage());
		    ue.printStackTrace();
		    flowCtrl.toErrorPage();
		}catch(Exception ex){
		    try{ trans.rollback(); }catch(Exception e) {}
		    myLog.log(LogLevel.SEVERE,ex.toString());
		    flowCtrl.getCurrentReq().setAttribute("expmsg","exp100");
		    flowCtrl.toErrorPage();
		}
	}

	/**
	 * 参数:bl_no
	 * 
	 */
	public void doOpen_for_CS(ServletCtrlUtil flowCtrl) {
		// Customer-service counterpart of doOpen: after the bean adds proxy fees in mode 1, a bill
		// at cf_status 0 gets receipt fees for self O receipts, container fees at each container's
		// latest receipt, one G002 fee, container fees for proxy containers without a receipt, and
		// cf_status 1. The listing shows customer fees, plus business fees for manifests starting
		// with I. Everything after the bean call runs in one transaction.
		DBTranscation trans = null;
		try {
			String blNo = (String) flowCtrl.getCurrentReq()
					.getAttribute("blNo");
			if (blNo == null || blNo.equals(""))
				throw new UserException("err112"); // info12:参数错
			// blNo stays unescaped for the bean calls; blNoSql is the copy appended to SQL text.
			String blNoSql = blNo.replace("'", "''");

			// 生成代运委托单
			BmsBillLadingBean bean_bl = new BmsBillLadingBean();
			bean_bl.addBL2ProxysCtsFare(blNo, "1");

			trans = DBTranscation.getInstance();
			// m_status here is the manifest's cf_status, not its f_status.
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
			// Computation runs only while cf_status is 0; on success cf_status becomes 1, so
			// reopening the page lists fees without recomputing them.
			if (blDb.getStringValue("cf_status").equals("0")) {
				// Once quotes are stripped, proxyCt_Lst is handled as comma-separated
				// container/request pairs such as C1/R9,C2/R10; the parsing loop below relies on
				// that shape.
				proxyCt_Lst = bean_bl.getProxysCtsOfBLforG(blNo, "1");
				if (!proxyCt_Lst.equalsIgnoreCase(""))
					proxyCt_Lst = proxyCt_Lst.replaceAll("'", "");

				String eir_Lst = bean_bl.getEirLstOfBLforQ(blNo);
				// eir_Lst1 is a second receipt list from getCEirLstOfExBL, used only when the
				// latest-receipt query is built.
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
				// Gate-control query only when the manifest number contains E and trade_type is 2.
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
						// Receipts not at cf_status 0 are skipped.
						if (!db_eir.getStringValue("cf_status")
								.equalsIgnoreCase("0"))
							continue;
						String consignee = db_eir.getStringValue("consignee");
						GenCompanyBean bean = new GenCompanyBean();
						// The consignee is replaced by the consigner when it is empty, when
						// GenCompanyBean finds no company id for it, or when the receipt has
						// c_fare 0 and req_type E.
						if (consignee.equalsIgnoreCase("") || consignee == null
								|| bean.getCompanyId(consignee).equalsIgnoreCase("")
								|| (db_eir.getStringValue("c_fare")
										.equalsIgnoreCase("0") && db_eir
										.getStringValue("req_type")
										.equalsIgnoreCase("E"))) {
							consignee = db_eir.getStringValue("consigner");
						}
						// Only receipts with self O are charged through doComputeCV_for_CS.
						if (db_eir.getStringValue("self").equalsIgnoreCase("O"))
							fComputer.doComputeCV_for_CS(
									db_eir.getStringValue("req_no"), consignee,
									flowCtrl.getCurrUserID());

					}
				}
				// Widens the IN list by text replacement: eir_Lst 'R1' and eir_Lst1 'R2' give
				// 'R1','R2' in the query that follows.
				if (!eir_Lst1.equalsIgnoreCase(""))
					sql = sql.replaceAll(eir_Lst, new StringBuffer(eir_Lst)
							.append(",").append(eir_Lst1).toString());

				// sql_C takes each container's latest req_date and sql_G keeps only receipts at
				// that date, so a container with receipts on two dates is charged from the later
				// one; two receipts sharing the latest date both come back.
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
				int g002Count = 0;
				if (db_eir_G != null && !db_eir_G.isEmpty()) {
					String c_company = "";
					DBSets c_fDb = null;
					String ct_Lst = "";
					while (db_eir_G.next()) {
						// Receipts with c_fare 0 add no container fee.
						if (db_eir_G.getStringValue("c_fare")
								.equalsIgnoreCase("0"))
							continue;
						String consignee = db_eir_G
								.getStringValue("consignee");
						// The consignee is matched by Chinese name or short name; no match leaves
						// the company id empty for getFareStandard.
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

						// ct_Lst collects C1;C2; so each container is charged once even when
						// several of its latest receipts come back; the check is a substring
						// search.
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

						// Removes the container from the proxy list; an entry C1/R9 becomes /R9,
						// which the loop below skips because its container part is empty.
						if (proxyCt_Lst.indexOf(db_eir_G
								.getStringValue("container_no")) > -1) // 代运箱，已生成代运委托单
							proxyCt_Lst = proxyCt_Lst
									.replaceAll(db_eir_G
											.getStringValue("container_no"), "");

						// G002 is added once per run, with the first charged receipt's consignee
						// and standard.
						if (g002Count == 0) {
							// 无纸化G002费用项目
							fComputer.doCompute_for_CS_G002(blDb, consignee,
									c_fDb, flowCtrl.getCurrUserID());
							g002Count++;
						}
					}
				}

				// 代运箱，已生成代运委托单,但无对应箱操作指令,计费
				String ctNo = "";
				String req_no = "";
				// Walks the remaining proxy entries one comma at a time: C2/R10,C3/R11 gives ctNo
				// C2 with req_no R10, then C3 with R11. Entries without / produce nothing.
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
							// The proxy request's consigner is the payer name and, through
							// GenCompanyBean, the company id for the G standard.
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
							// G002 only when no receipt above has added it yet.
							if (g002Count == 0) {
								// 无纸化G002费用项目
								fComputer.doCompute_for_CS_G002(blDb,
										consignee, c_fDb, flowCtrl
												.getCurrUserID());
								g002Count++;
							}
						}
					}
				}

				// Sets the bill's cf_status to 1 in the same transaction, after all computations.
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

			// Customer fees of the bill with the bill's cf_status shown as f_status.
			sqlStr = new StringBuffer(
					"SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,B.last_modi_time,B.record_time,B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type,B.note_no,S.fare_name,NVL(N.payer,B.payer) as payer,bms_bill_lading.cf_status as f_status FROM fms_fare_record_customer B,fms_fare_setup S,fms_pay_note_customer N ,bms_bill_lading WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;")
					.append(blNoSql).append(";%' ")
					.append("and B.manifest_no='").append(manifestNo).append(
							"' ").append("and bms_bill_lading.bl_no='").append(
							blNoSql)
					.append("'").append(
							"order by B.status,B.payer,S.fare_cd").toString();
			// Outer-joins each customer fee row to the bill's receipts with C_FARE 1 or SELF O and
			// not status L, adding req_no.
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

			// Adds the backup tables; the trailing spaces keep the two table-name replacements
			// from overlapping.
			sqlStr = new StringBuffer(sqlStr).append("union (").append(
					sqlStr.replaceAll("fms_fare_record ",
							"fms_fare_record_bak ").replaceAll(
							"fms_fare_record_customer ",
							"fms_fare_record_customer_bak ")).append(")")
					.toString();
			sqlStr = new StringBuffer("SELECT * FROM (").append(sqlStr)
					.append(") order by payer,fare_cd,f_status,record_no")
					.toString();
			// Listing read on the transaction, then addresses are added for rows with a req_no.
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

			// fareList is set before the commit that releases the recomputation.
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
		// Lists the bill's receipts that carry customer fees, C_FARE 1 or SELF O, into
		// eirList_for_CS with dest addresses; the gate-control query applies to manifest numbers
		// containing E with trade_type 2.
		try {
			String mNo = (String) flowCtrl.getCurrentReq()
					.getAttribute("mNo");

			String blNo = (String) flowCtrl.getCurrentReq()
					.getAttribute("blNo");
			if (blNo == null || blNo.equals(""))
				throw new UserException("err112");
			// The escaped copy is for SQL text; the bean gets the raw number.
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
			// The filter is appended at the end, after either the receipt conditions or the
			// pass_reason condition, joined by AND.
			sql = new StringBuffer(sql).append(
					" AND (E.C_FARE='1' OR E.SELF='O')").toString();

			// Sorting by pass_in_time is always added; without the gate join that column is an
			// empty-string constant, so the order is left to the database.
			sql = new StringBuffer(sql).append(" order by pass_in_time").toString();

			DBSets db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql);
			if (!db.isEmpty()) {
				db.addField("dest", 0);
				DBSets t = null;
				// One destination query per receipt; addresses are joined without a separator into
				// dest.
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
		// Same manual evaluation as doManual against fms_fare_record_customer: sysParams values
		// are substituted into fare_exp and condition, the expression is evaluated to #####0.00,
		// and all rows are updated in one call with status '1', the current user and SYSDATE.
		try {
			String[] seq = flowCtrl.getCurrentReq().getParameterValues(
					"record_no");
			Hashtable paraHs = (Hashtable) flowCtrl.getCurrentReq()
					.getAttribute("sysParams");
			if (seq != null && paraHs != null) {
				// record numbers come from the request; quotes are doubled for the SQL literal
				String recordNoList = new StringBuffer("('").append(String.valueOf(seq[0]).replace("'", "''")).toString();
				for (int i = 1; i < seq.length; i++)
					recordNoList = new StringBuffer(recordNoList).append("','").append(String.valueOf(seq[i]).replace("'", "''"))
							.toString();
				recordNoList = new StringBuffer(recordNoList).append("')").toString();

				String sqlStr = new StringBuffer(
						"SELECT record_no,fare_value,fare_exp,status,condition,user_id,last_modi_time FROM fms_fare_record_customer WHERE record_no in ")
						.append(recordNoList).toString();
				DBSets db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sqlStr);
				// No matching customer record gives err110 before any update.
				if (db.isEmpty())
					throw new UserException("err110"); // info10:没有找到记录
				// SQL fragments applied to every updated row; record_no is the key for the update.
				db.setSqlStr("last_modi_time", "SYSDATE");
				db.isPK("record_no");
				db.setSqlStr("status", "'1'");
				db.setSqlStr("user_id", new StringBuffer("'").append(
						flowCtrl.getCurrUserID()).append("'").toString());

				// 开始计费
				ExpressionParser parse = new ExpressionParser();
				String exp;
				String condition;
				while (db.next()) {
					exp = db.getStringValue("fare_exp");
					condition = db.getStringValue("condition");
					// Text replacement of every parameter name, in Hashtable order.
					Enumeration e = paraHs.keys();
					while (e.hasMoreElements()) {
						String k = (String) e.nextElement();
						exp = StringUtil.replaceString(exp, k, (String) paraHs
								.get(k));
						condition = StringUtil.replaceString(condition, k, (String) paraHs
								.get(k));
					}
					try {
						db.setValue("fare_value", parse.evaluate(exp,
								"#####0.00"));
						db.setValue("condition", condition);
					} catch (Exception ex) {
						// Any failing expression stops before the update, so none of the selected
						// records changes; the message carries the substituted expression.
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
			// inf112 is set only after the update has run.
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

	/**
	 * Same loop as doComputeEirs, calling doComputeCV_for_CS for each checked receipt with the
	 * payer from the request.
	 */
	private void doComputeEirs_for_CS(ServletCtrlUtil flowCtrl) {
		DBTranscation trans = null;
		try {
			String[] reqNos = flowCtrl.getCurrentReq().getParameterValues("eirchk");
			String payer = flowCtrl.getCurrentReq().getParameter("payer");
			// The transaction is obtained before the input check so a rollback handle exists in
			// the catch blocks.
			trans = DBTranscation.getInstance();
			if(reqNos == null ) throw new UserException("err112");

			for (int i = 0; i < reqNos.length; i++) {
				fComputer.doComputeCV_for_CS(reqNos[i], payer, flowCtrl.getCurrUserID());
			}
			// Commit only after every receipt went through.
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
	

    /**
     * Same state change as doBlFareFinish, on cf_status: the bill goes to 3, then the manifest to
     * 3 when no bill is left below 3, or to 2 when the manifest is at 1 and some bills remain
     * open.
     */
    private void doBlFareFinish_for_CS(ServletCtrlUtil flowCtrl)
    {
        DBTranscation trans = null;
        try
        {
            String blNo = (String) flowCtrl.getCurrentReq().getAttribute("blNo");
            String mNo = (String) flowCtrl.getCurrentReq().getAttribute("manifestNo");
            // Both numbers come from request attributes; an empty one gives err112.
            if (blNo.equals("") || mNo.equals(""))
            {
                throw new UserException("err112");
            } else
            {
                //转义单引号后再拼入SQL
                blNo = blNo.replace("'", "''");
                mNo = mNo.replace("'", "''");
                trans = DBTranscation.getInstance();
                String user = flowCtrl.getCurrUserID();
                //根据提单号更新提单状态为 '3'
                DBSets db = new DBSets();
                db.addPkField("pk", 0);
                db.addField("cf_status", 0);
                db.newRecord();
                db.setValue("cf_status", "3");
                // The key field carries the raw bill condition, so one DBSets can later update the
                // manifest by swapping it.
                db.setSqlStr("pk", new StringBuffer("bl_no = '").append(blNo).append("'").toString());
                trans.updateDB(db, "BMS_BILL_LADING", user);

                // The bill update above is in the same transaction, so this bill already counts as
                // finished; the outer join keeps the manifest row and leaves cf_status null when
                // no bill of it is below 3.
                String sql = new StringBuffer("SELECT M.cf_status as m_status,B.cf_status").append(",M.trade_type").append(" FROM bms_manifest_hd M,").append("(select manifest_no,cf_status from bms_bill_lading where cf_status<'3') B ").append("WHERE M.manifest_no=B.manifest_no(+) AND M.manifest_no='").append(mNo).append("'").toString();
                //修改舱单状态
                DBSets t = trans.getDBSets(flowCtrl.getCurrUserID(), sql);
                if (!t.isEmpty())
                {
                    t.next();
                    // The manifest stays as it is while its cf_status is 0, its number starts with
                    // ME and its trade_type is 2.
                    if (t.getStringValue("m_status").equals("0")
                            && mNo.startsWith("ME")
                            && t.getStringValue("trade_type").equals("2"))
                    {
                        //此情况下不更新舱单状态
                    } else
                    {
                        if (t.getValue("cf_status") == null)
                        {
                            //提单全部计费完毕
                            db.setSqlStr("pk", new StringBuffer("manifest_no='").append(mNo).append("'").toString());
                            trans.updateDB(db, "BMS_MANIFEST_HD", user);
                        } else
                        {
                            if (t.getStringValue("m_status").equals("1"))
                            {
                                //舱单部分提单已经计费完毕
                                db.setSqlStr("pk", new StringBuffer("manifest_no='").append(mNo).append("'").toString());
                                db.isEmpty();
                                db.next();
                                // The shared record is overwritten to 2 before this second update,
                                // so the manifest gets 2.
                                db.setValue("cf_status", "2");
                                trans.updateDB(db, "BMS_MANIFEST_HD", user);
                            }

                        }
                    }
                }
                // One commit covers the bill and manifest updates; inf206 follows on the next
                // page.
                trans.commit();
                flowCtrl.getCurrentReq().setAttribute("infomsg", "inf206");
                flowCtrl.toNextPage();
            }
        } catch (UserException ue)
        {
            try
            {
                trans.rollback();
            } catch (Exception e)
            {
            }
            flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
            flowCtrl.toErrorPage();
        } catch (Exception ex)
        {
            try
            {
                trans.rollback();
            } catch (Exception e)
            {
            }
            myLog.log(LogLevel.SEVERE, ex.toString());
            flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
            flowCtrl.toErrorPage();
        }
    }

    /**
     * Recalculates customer fees for the bill's receipts with C_FARE 1 or SELF O, without a
     * transaction and charging only self O receipts, then lists customer fees, plus business fees
     * for manifests starting with I, with addresses and the tips text in infomsg.
     */
    public void recomputeCV_for_CS(ServletCtrlUtil flowCtrl)
    {
        try
        {
            String blNo = (String) flowCtrl.getCurrentReq().getAttribute("blNo");
            if (blNo == null || blNo.equals(""))
            {
                throw new UserException("err112");
            } else
            {
                //转义单引号后再拼入SQL
                String blNoSql = blNo.replace("'", "''");
                //判断提单是否存在,并得到一些显示信息.
                String sqlStr = new StringBuffer("Select B.*,").append("C.chn_name as company_name,S.chn_name as ship_name,").append("M.voyage_no, M.cf_status as m_status,M.manifest_type,NVL(M.ar_date,M.st_date) as bl_date,")
                        .append("M.upload_count ").append("FROM bms_bill_lading B,gen_company C,bms_manifest_hd M,gen_ship S ")
                        .append("WHERE B.company_id=C.company_id ")
                        .append("AND B.manifest_no = M.manifest_no AND M.ship_id=S.ship_id(+) ")
                        .append("AND B.bl_no = '").append(blNoSql).append("'").toString();
                // The bill must exist, else err110; otherwise bl is set with cargo_desc for bills
                // other than dt_type E.
                DBSets db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sqlStr);
                if (db.isEmpty())
                {
                    throw new UserException("err110");
                } else
                {
                    db.next();
                    if (!db.getStringValue("dt_type").equals("E"))
                    {
                        db.addField("cargo_desc", 0);
                        DBSets t = DBTools.getDBSets(flowCtrl.getCurrUserID(), new StringBuffer("SELECT goods_desc FROM bms_bl_cargo_dt WHERE bl_no='").append(blNoSql).append("'").toString());
                        if (!t.isEmpty())
                        {
                            t.next();
                            String cargoDesc = t.getStringValue("goods_desc");
                            while (t.next())
                            {
                                cargoDesc = new StringBuffer(String.valueOf(cargoDesc)).append("/").append(t.getStringValue("goods_desc")).toString();
                            }
                            db.setValue("cargo_desc", cargoDesc);
                        }
                    }
                    flowCtrl.getCurrentReq().setAttribute("bl", db);
                }
                BmsBillLadingBean bean_bl = new BmsBillLadingBean();
                // getEirLstOfBLforQ receives the raw number.
                String eir_Lst = bean_bl.getEirLstOfBLforQ(blNo);
                String sql = new StringBuffer("SELECT E.*,G.ct_size,G.ct_type ").append(",'' as pass_in_time,'' as vehicle_no ").append("FROM yms_equipment_receipt E,gen_container G ").append("WHERE E.container_no=G.container_no ").append("AND E.status!='L' and (E.req_no in (").append(eir_Lst).append(") or E.bl_no = '").append(blNoSql).append("')").toString();
                String sql_t = new StringBuffer("select M.manifest_no,M.trade_type from bms_manifest_hd M,bms_bill_lading B where M.manifest_no = B.manifest_no and B.bl_no='").append(blNoSql).append("'").toString();
                DBSets db_t = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql_t);
                if (db_t.isEmpty())
                {
                    throw new UserException("err110");
                }
                db_t.next();
                // Gate-control query only for manifest numbers containing E with trade_type 2.
                if (db_t.getStringValue("manifest_no").indexOf("E") > -1 && db_t.getStringValue("trade_type").equalsIgnoreCase("2"))
                {
                    //出口舱单
                    sql = new StringBuffer("SELECT E.*,G.ct_size,G.ct_type ").append(",pass_in_time,vehicle_no ").append("FROM yms_equipment_receipt E,gen_container G ,yms_gate_ctrl Y ").append("WHERE E.container_no=G.container_no ").append("AND E.status!='L' and (E.req_no in (").append(eir_Lst).append(") or E.bl_no = '").append(blNoSql).append("')")
                            .append(" AND E.req_no=Y.req_no(+) and pass_reason='S'").toString();
                }
                // Only receipts carrying customer fees are listed, always sorted by pass_in_time.
                sql = new StringBuffer(sql).append(" AND (E.C_FARE='1' OR E.SELF='O')").toString();
                sql = new StringBuffer(sql).append(" order by pass_in_time").toString();
                DBSets db_eir = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql);
                String infomsg = "";
                if (!db_eir.isEmpty())
                {
                    while (db_eir.next())
                    {
                        String consignee = db_eir.getStringValue("consignee");
                        GenCompanyBean bean = new GenCompanyBean();
                        // The consignee is replaced by the consigner when it is empty or
                        // GenCompanyBean finds no company id for it.
                        if (consignee.equalsIgnoreCase("") || consignee == null || bean.getCompanyId(consignee).equalsIgnoreCase(""))
                        {
                            consignee = db_eir.getStringValue("consigner");
                        }
                        // Only self O receipts are charged; every listed receipt still refreshes
                        // infomsg.
                        if (db_eir.getStringValue("self").equalsIgnoreCase("O"))
                        {
                            fComputer.doComputeCV_for_CS(db_eir.getStringValue("req_no"), consignee, flowCtrl.getCurrUserID());
                        }
                        // infomsg holds the tips text after the last listed receipt and stays
                        // empty when none was listed.
                        infomsg = fComputer.FARE_COMPUTER_TIPS;
                    }
                }
                //列出计费结果
                String sql_m = new StringBuffer("select manifest_no from bms_bill_lading where bl_no='").append(blNoSql).append("'").toString();
                DBSets db_m = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql_m);
                if (db_m.isEmpty())
                {
                    throw new UserException("err110");
                }
                db_m.next();
                // Manifest number escaped for the listing queries.
                String manifestNo = db_m.getStringValue("manifest_no").replace("'", "''");
                sqlStr = new StringBuffer("SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,")
                        .append("B.last_modi_time,B.record_time,B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type,B.note_no,S.fare_name,")
                        .append("NVL(N.payer,B.payer) as payer,bms_bill_lading.cf_status as f_status")
                        .append(" FROM fms_fare_record_customer B,fms_fare_setup S,fms_pay_note_customer N ,bms_bill_lading WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;").append(blNoSql).append(";%' ").append("and B.manifest_no='").append(manifestNo).append("' ")
                        .append("and bms_bill_lading.bl_no='").append(blNoSql).append("'")
                        .append("order by B.status,B.payer,S.fare_cd")
                        .toString();
                //区别对待可以有 REQNO的记录和没有REQNO的记录
                sqlStr = new StringBuffer("select B.*,E.req_no from (").append(sqlStr).append(") B, ").append("(select req_no,container_no from yms_equipment_receipt E where bl_no = '").append(blNoSql).append("' AND (E.C_FARE='1' OR E.SELF='O')").append(" AND E.status!='L') E ").append("where B.container_no=decode(B.container_no,'','',E.container_no(+))").append(" AND B.VOUCHER_NO=DECODE(B.VOUCHER_NO,'','',E.REQ_NO(+))").toString();
                //取舱单类型
                DBSets db_type = DBTools.getDBSets(flowCtrl.getCurrUserID(), new StringBuffer("select manifest_type from bms_manifest_hd where manifest_no='").append(manifestNo).append("'").toString());
                if (!db_type.isEmpty())
                {
                    db_type.next();
                    // Business fees, tagged (业务), are added only for manifest types starting with
                    // I.
                    if (db_type.getStringValue("manifest_type").startsWith("I"))
                    {
                        sqlStr = new StringBuffer("SELECT B.*,'' AS REQ_NO FROM (SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,")
                                .append("B.last_modi_time,B.record_time,B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type,B.note_no,S.fare_name||'(业务)' as fare_name,")
                                .append("NVL(N.payer,B.payer) as payer,bms_bill_lading.f_status")
                                .append(" FROM fms_fare_record B,fms_fare_setup S,fms_pay_note N ,bms_bill_lading WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;").append(blNoSql).append(";%' ").append("and B.manifest_no='").append(manifestNo).append("' ")
                                .append("and bms_bill_lading.bl_no='").append(blNoSql).append("' ")
                                .append("order by B.status,B.payer,S.fare_cd) B ")
                                .append("union (").append(sqlStr).append(")")
                                .toString();
                        flowCtrl.getCurrentReq().setAttribute("manifest_type", db_type.getStringValue("manifest_type"));
                    }
                }
                //for history
                sqlStr = new StringBuffer(sqlStr).append("union (")
                        .append(sqlStr.replaceAll("fms_fare_record ", "fms_fare_record_bak ")
                        .replaceAll("fms_fare_record_customer ", "fms_fare_record_customer_bak "))
                        .append(")")
                        .toString();
                sqlStr = new StringBuffer("SELECT * FROM (").append(sqlStr).append(") order by payer,fare_cd,f_status,record_no").toString();
                // Listing read through DBTools, ordered by payer, fee code, status and record
                // number.
                db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sqlStr);
                if (!db.isEmpty() && db != null)
                {
                    db.addField("address", 0);
                    DBSets addr = null;
                    while (db.next())
                    {
                        if (!db.getStringValue("req_no").equalsIgnoreCase("") && db.getStringValue("req_no") != null)
                        {
                            sqlStr = new StringBuffer("SELECT address FROM yms_er_destination WHERE req_no='").append(db.getStringValue("req_no").replace("'", "''")).append("'").toString();
                            addr = DBTools.getDBSets(flowCtrl.getCurrUserID(), sqlStr);
                            if (!addr.isEmpty())
                            {
                                String address = "";
                                while (addr.next())
                                {
                                    address = new StringBuffer(address).append(addr.getStringValue("address")).toString();
                                }
                                db.setValue("address", address);
                            }
                        } else
                        {
                            // Rows without req_no get no address and are reported on standard
                            // output.
                            System.out.println("req_no is empty !");
                        }
                    }
                }
                flowCtrl.getCurrentReq().setAttribute("fareList", db);
                flowCtrl.getCurrentReq().setAttribute("infomsg", infomsg);
                flowCtrl.toNextPage();
            }
        } catch (UserException ue)
        {
            flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
            ue.printStackTrace();
            flowCtrl.toErrorPage();
        } catch (Exception ex)
        {
            myLog.log(LogLevel.SEVERE, ex.toString());
            flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
            flowCtrl.toErrorPage();
        }
    }

    /**
     * Same as doGetProxys for the customer-service screens, but each req number is quoted as it is
     * appended: R1 and R2 give 'R1','R2', and then the last comma is cut.
     */
    private void doGetProxys_for_CS(ServletCtrlUtil flowCtrl)
    {
        try
        {
            String blNo = (String) flowCtrl.getCurrentReq().getAttribute("blNo");
            if (blNo == null || blNo.equals(""))
            {
                throw new UserException("err112");
            } else
            {
                //转义单引号后再拼入SQL
                String blNoSql = blNo.replace("'", "''");
                // Proxy requests of the bill that are not in status R; when there are none the
                // bean's list is used instead.
                String sql = new StringBuffer("SELECT * FROM bms_proxy_req WHERE bl_no='").append(blNoSql).append("' and status<>'R'").toString();
                DBSets db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql);
                if (db != null && !db.isEmpty())
                {
                    flowCtrl.getCurrentReq().setAttribute("proxyList", db);
                } else
                {
                    BmsBillLadingBean bean = new BmsBillLadingBean();
                    db = bean.getProxysOfBillLading(blNo);
                    flowCtrl.getCurrentReq().setAttribute("proxyList", db);
                }
                if (db != null && !db.isEmpty())
                {
                    String proxy_Lst = "";
                    while (db.next())
                    {
                        proxy_Lst = new StringBuffer(proxy_Lst).append("'").append(db.getStringValue("req_no").replace("'", "''")).append("',").toString();
                    }
                    proxy_Lst = proxy_Lst.substring(0, proxy_Lst.length() - 1);
                    sql = new StringBuffer("select distinct B.container_no from bms_bl_containers_dt B,BMS_PROXY_CONTAINER_DT P where B.container_no=P.container_no and B.bl_no='").append(blNoSql).append("' and P.req_no in (").append(proxy_Lst).append(")").toString();
                    // The container lookup runs under the user id SYSTEM.
                    db = DBTools.getDBSets("SYSTEM", sql);
                    if (db != null && !db.isEmpty())
                    {
                        String ct_Lst = "";
                        while (db.next())
                        {
                            ct_Lst = new StringBuffer(ct_Lst).append(db.getStringValue("container_no")).append(",").toString();
                        }
                        // Container numbers joined by commas, e.g. C1,C2, set only when some are
                        // found.
                        flowCtrl.getCurrentReq().setAttribute("ct_Lst", ct_Lst.substring(0, ct_Lst.length() - 1));
                    }
                }
                flowCtrl.toNextPage();
            }
        } catch (UserException ue)
        {
            flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
            flowCtrl.toErrorPage();
        } catch (Exception ex)
        {
            myLog.log(LogLevel.SEVERE, ex.toString());
            ex.printStackTrace();
            flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
            flowCtrl.toErrorPage();
        }
    }

    /**
     * Turns a fee type list into a quoted SQL IN list: outer parentheses are dropped, the text is
     * split on commas, one pair of surrounding quotes is removed from each item, inner quotes are
     * doubled and every item is quoted again. Examples: ('G') gives ('G'), Z, O gives ('Z','O'),
     * and an empty string gives ('').
     */
    private static String toInList(String value) {
        String s = value.trim();
        if (s.startsWith("(") && s.endsWith(")")) {
            s = s.substring(1, s.length() - 1);
        }
        StringBuilder sb = new StringBuilder("(");
        for (String item : s.split(",")) {
            String v = item.trim();
            // Only a pair of quotes at both ends is stripped; a lone quote stays and is doubled
            // below.
            if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) {
                v = v.substring(1, v.length() - 1);
            }
            // The builder length is 1 only before the first item, which is how commas land between
            // items.
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append('\'').append(v.replace("'", "''")).append('\'');
        }
        return sb.append(')').toString();
    }
    /**
     * 费用管理：重新核算B/L的应收费
     * 输入参数：payer：付费单位名称，fare_type：费用类别
     */
    public void doReCompute_for_CS(ServletCtrlUtil flowCtrl) {
        // Customer-side recalculation without a transaction: fees of the given types for this bill
        // are removed when none is billed, then container fees are recomputed from the latest
        // receipts and from proxy containers without receipts, with one G002 fee, all under the
        // payer from the request. The listing follows in every case, and a refused recalculation
        // leaves a message in errmsg.
        try {
            String blNo = (String) flowCtrl.getCurrentReq().getAttribute("blNo");
            if (blNo == null || blNo.equals("")) {
                throw new UserException("err112");
            }
            //拼入SQL字面量时转义单引号
            String blNoSql = blNo.replace("'", "''");
            String fareType = flowCtrl.getParameter("fare_type");//费用类别参数
            DBSets db;
            // G becomes ('G'), and toInList turns any input into a quoted list, e.g. Z into ('Z')
            // and Z,O into ('Z','O').
            if(fareType.equals("G"))fareType="('G')";
            fareType = toInList(fareType);
            //查询提单信息
            String sqlStr =
                "Select B.*,C.chn_name as company_name,S.chn_name as ship_name,M.voyage_no, " +
                    "M.cf_status as m_status,M.manifest_type,NVL(M.ar_date,M.st_date) as bl_date,M.upload_count " +
                    "FROM " +
                    "bms_bill_lading B,gen_company C,bms_manifest_hd M,gen_ship S " +
                    "WHERE B.company_id=C.company_id " +
                    "AND B.manifest_no = M.manifest_no " +
                    "AND M.ship_id=S.ship_id(+) " +
                    "AND B.bl_no = '" + blNoSql + "'";
            DBSets blDb = DBTools.getDBSets(flowCtrl.getCurrUserID(), sqlStr);
            if (blDb.isEmpty()) {
                throw new UserException("err110");
            }//提单不存在
            blDb.next();
            // Bills other than dt_type E get cargo_desc joined by /.
            if(!(blDb.getStringValue("dt_type").equals("E"))){
                //查询提单的货名
                blDb.addField("cargo_desc",0);
                sqlStr ="SELECT goods_desc FROM bms_bl_cargo_dt WHERE bl_no='"+blNoSql+"'";
                db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sqlStr);
                if (!db.isEmpty()) {
                    db.next();
                    String cargoDesc = db.getStringValue("goods_desc");
                    while(db.next()){
                        cargoDesc=cargoDesc+"/"+db.getStringValue("goods_desc");
                    }
                    blDb.setValue("cargo_desc",cargoDesc);
                }
            }
            flowCtrl.getCurrentReq().setAttribute("bl", blDb);//将提单记录放入请求的bl属性

            String sql_m = "select manifest_no from bms_bill_lading where bl_no='"+ blNoSql + "'";
            DBSets db_m = DBTools.getDBSets(flowCtrl.getCurrUserID(),sql_m);
            if (db_m.isEmpty()) {
                throw new UserException("err110");
            }//提单不存在
            db_m.next();
            // Manifest number used to limit the billed-fee checks and the listing.
            String manifestNo = db_m.getStringValue("manifest_no");
            //查询已经开单或汇总的类别相同的费条不能重新核算
            sqlStr = "SELECT status,R.container_no,S.fare_name,R.fare_value " +
                "FROM fms_fare_record_customer R,fms_fare_setup S " +
                "WHERE R.fare_cd=S.fare_cd AND R.status>='2' AND R.status!='C' AND " +
                " bl_no='"+blNoSql+";' AND S.opa_type in " + fareType +
                " and R.manifest_no='"+manifestNo+"'";

            // Union with fms_fare_record_customer_bak, so archived billed fees also block the
            // reset.
            sqlStr = sqlStr + " union (" + sqlStr.replaceAll("fms_fare_record_customer", "fms_fare_record_customer_bak") + ")";
            db= DBTools.getDBSets(flowCtrl.getCurrUserID(),sqlStr);
            //复位已经核算的相同类别的费条(等同于删除)
            if (db.isEmpty()){
                DBSets fd = new DBSets();
                fd.addPkField("pk",0);
                fd.newRecord();//重新新增一条记录
                // Deletes this bill's own customer fees of the types, bl_no exactly X;.
                fd.setSqlStr("pk", "bl_no = '" + blNoSql +
                    ";' AND fare_cd in (SELECT fare_cd FROM fms_fare_setup WHERE opa_type in " + fareType + ")");
                DBTools.deleteDB(fd, "fms_fare_record_customer", flowCtrl.getCurrUserID());

                //重新核算费用,找到对应付费方以及所有的核算基准价
                fd.addField("bl_no",0);
                sqlStr =
                    "SELECT status FROM fms_fare_record_customer R,fms_fare_setup S " +
                        "WHERE R.fare_cd=S.fare_cd AND R.status>='2' AND R.status!='C' AND " +
                        " ';'||bl_no like '%;"+blNoSql+";%' AND S.opa_type in " + fareType +
                        " and R.manifest_no='"+manifestNo+"'";
                db = DBTools.getDBSets(flowCtrl.getCurrUserID(),sqlStr);
                // Fees shared with other bills are deleted only when none of them is billed.
                if (db.isEmpty()){
                    fd.setSqlStr("pk", "';'||bl_no like '%;"+blNoSql+";%' AND fare_cd in " + "(SELECT fare_cd FROM fms_fare_setup WHERE opa_type in " +
                        fareType + ")");
                    DBTools.deleteDB(fd, "fms_fare_record_customer", flowCtrl.getCurrUserID());
                }
                String payer = flowCtrl.getParameter("payer");
                // String.valueOf turns a missing payer into the text null before quotes are
                // doubled.
                String payerSql = String.valueOf(payer).replace("'", "''");
                sqlStr =
                    "SELECT company_id FROM gen_company " +
                        "WHERE chn_name='"+payerSql+"' or shot_name='"+payerSql+"'";
                // The payer is matched by Chinese name or short name.
                db=DBTools.getDBSets(flowCtrl.getCurrUserID(),sqlStr);
                db.isEmpty();
                db.next();
                // db now holds the fare standard for the payer's company, the bill date and the
                // fee types, and is passed to every compute call below.
                db = fComputer.getFareStandard(db.getStringValue("company_id"),
                    ((Timestamp) blDb.getValue("bl_date")), fareType);

                String company=blDb.getStringValue("company_name");
                // company_name is swapped to the payer for the computations and restored after
                // them, since blDb is the bl attribute.
                blDb.setValue("company_name",payer);
                BmsBillLadingBean bean_bl = new BmsBillLadingBean();
                // Proxy entries of type G in mode 1, handled as container/request pairs once
                // quotes are stripped.
                String proxyCt_Lst = bean_bl.getProxysCtsOfBLforG(blNo,"1");// 获取本提单托运单的柜号

                if(!proxyCt_Lst.equalsIgnoreCase(""))
                {
                    proxyCt_Lst = proxyCt_Lst.replaceAll("'","");
                }
                String eir_Lst = bean_bl.getEirLstOfBLforQ(blNo);//获取提单对应的出门条列表
                String eir_Lst1= bean_bl.getCEirLstOfExBL(blNo);//获取提单对应的出门条列表
                String sql = "SELECT E.*,G.ct_size,G.ct_type ,'' as pass_in_time,'' as vehicle_no FROM yms_equipment_receipt E,gen_container G"
                             + " WHERE E.container_no=G.container_no AND E.status!='L' and (E.req_no in (" +
                             eir_Lst + ") or E.bl_no = '" + blNoSql + "')";
                String sql_t = "select M.manifest_no,M.trade_type from " +
                               "bms_manifest_hd M,bms_bill_lading B where M.manifest_no = B.manifest_no " +
                               "and B.bl_no='" + blNoSql + "'";
                DBSets db_t = DBTools.getDBSets(flowCtrl.getCurrUserID(),sql_t);
                if (db_t.isEmpty()) {
                    throw new UserException("err110");
                }
                db_t.next();
                if (db_t.getStringValue("manifest_no").indexOf("E") > -1 && db_t.getStringValue("trade_type").equalsIgnoreCase("2")) {
                    sql = "SELECT E.*,G.ct_size,G.ct_type ,pass_in_time,vehicle_no FROM yms_equipment_receipt E,gen_container G ,yms_gate_ctrl Y"
                          + " WHERE E.container_no=G.container_no AND E.status!='L' and (E.req_no in (" +
                          eir_Lst + ") or E.bl_no = '" + blNoSql + "')" + " AND E.req_no=Y.req_no(+) and pass_reason='S'";
                }
                if (!eir_Lst1.equalsIgnoreCase("")) {
                    // eir_Lst1 widens the IN list by text replacement, as in doOpen_for_CS.
                    sql = sql.replaceAll(eir_Lst, eir_Lst + "," + eir_Lst1);
                }
                // Keeps only each container's latest receipts, so a container taken out on two
                // dates is priced from the later one.
                String sql_C = "select container_no,max(req_date) as req_date from ("
                               + sql + ") E group by container_no";
                String sql_G = "select E.* from ("
                               + sql + ") E,(" + sql_C + ") C "
                               + "where E.container_no=C.container_no and E.req_date=C.req_date";
                DBSets db_eir = DBTools.getDBSets(flowCtrl.getCurrUserID(),sql_G);
                //核算柜费
                String ct_Lst = "";
                int g002Count = 0;
                if (!db_eir.isEmpty()) {
                    while(db_eir.next()){
                        // Receipts with c_fare 0 are skipped.
                        if(db_eir.getStringValue("c_fare").equalsIgnoreCase("0")){
                            continue;
                        }
                        //判断柜号是否有重复
                        //如果出现重复，则第二条不需要重新核算
                        if (ct_Lst.indexOf(db_eir.getStringValue("container_no")) == -1) {
                            // ct_Lst, e.g. C1;C2;, keeps a container from being charged twice.
                            fComputer.doCompute_for_CS(blDb, payer, db, flowCtrl.getCurrUserID(), db_eir.getStringValue("container_no"));//核算EIR的柜费用
                            ct_Lst = ct_Lst + db_eir.getStringValue("container_no") + ";";

                        }
                        // The container is removed from the proxy list so the loop below skips its
                        // entry, now /R9 style with an empty container part.
                        if (proxyCt_Lst.indexOf(db_eir.getStringValue("container_no")) > -1) {
                            proxyCt_Lst = proxyCt_Lst.replaceAll(db_eir.getStringValue("container_no"), "");
                        }
                        // Here G002 also needs c_fare 1 on the receipt, and is added once per run.
                        if (g002Count == 0 && db_eir.getStringValue("c_fare").equalsIgnoreCase("1")) {
                            fComputer.doCompute_for_CS_G002(blDb, payer,db, flowCtrl.getCurrUserID());
                            g002Count++;
                        }
                    }
                }

                //核算托转单的柜费
                String ctNo = "";
                String req_no = "";

                // Proxy containers without a latest receipt: C2/R10,C3/R11 yields C2 and then C3,
                // each charged with the same payer and standard.
                while (!proxyCt_Lst.equalsIgnoreCase("")) {
                    if (proxyCt_Lst.indexOf(",") > -1) {
                        ctNo = proxyCt_Lst.substring(0, proxyCt_Lst.indexOf(","));
                        proxyCt_Lst = proxyCt_Lst.substring(proxyCt_Lst.indexOf(",") + 1);

                    } else {
                        ctNo = proxyCt_Lst;
                        proxyCt_Lst = "";
                    }
                    if (ctNo.indexOf("/") > -1) {
                        req_no = ctNo.substring(ctNo.indexOf("/") + 1);
                        ctNo = ctNo.substring(0, ctNo.indexOf("/"));
                        if (!ctNo.equalsIgnoreCase("")) {
                            fComputer.doCompute_for_CS(blDb, payer,db, flowCtrl.getCurrUserID(), ctNo);
                            if (g002Count == 0) {
                                fComputer.doCompute_for_CS_G002(blDb, payer,db, flowCtrl.getCurrUserID());
                                g002Count++;
                            }
                        }
                    }
                }
                // The bill's own company name goes back into the bl record.
                blDb.setValue("company_name",company);

            }//end重新核算费用
            else{
                String errmsg="";
                // Lists each billed fee as container, fee name and amount after the 柜号, 费用 and 金额
                // labels.
                while(db.next()){                    
                    errmsg=errmsg+"柜号"+db.getStringValue("container_no")+
                        ",费用"+db.getStringValue("fare_name")+
                        ",金额"+db.getStringValue("fare_value")+";";                    
                }
                // The message names the bill, the quoted type list and the blocking status,
                // followed by the fee list.
                flowCtrl.getCurrentReq().setAttribute("errmsg", "提单" + blNo + "的" + fareType+"类费用存在状态是"+
                                db.getStringValue("status")+">1的记录，不能重新核算：" + errmsg);
            }
            //查询出所有的费条记录用于显示
            sqlStr = "SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,B.last_modi_time,B.record_time,B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type,B.note_no,S.fare_name,NVL(N.payer,B.payer) as payer,bms_bill_lading.cf_status as f_status "
                     + "FROM fms_fare_record_customer B,fms_fare_setup S,fms_pay_note_customer N ,bms_bill_lading "
                     + "WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;" + blNoSql +
                         ";%' "
                     + "and B.manifest_no='" + manifestNo + "' "
                     + "and bms_bill_lading.bl_no='" + blNoSql + "'" + " order by B.status,B.payer,S.fare_cd";

            //关联出门条，加入费条对应的req_no
	    	sqlStr =
	    	    "select B.*,E.req_no from (" + sqlStr + ") B, " +
                    "(select req_no,container_no from yms_equipment_receipt E " +
                    "where bl_no = '" + blNoSql + "'" +
                    " AND (E.C_FARE='1' OR E.SELF='O')" +
                    " AND E.status!='L') E " +
                    "where B.container_no=decode(B.container_no,'','',E.container_no(+))"+
                    " AND B.VOUCHER_NO=DECODE(B.VOUCHER_NO,'','',E.REQ_NO(+))";
	    	
	    	//manifest_type以I开头时，加入业务费条并在费用名后标注（业务）
	    	String sql_type="select manifest_type from bms_manifest_hd where manifest_no='"+manifestNo+"'";
            // Business fees, tagged (业务), are added only for manifest types starting with I.
            DBSets db_type = DBTools.getDBSets(flowCtrl.getCurrUserID(),sql_type);
	    	if(!db_type.isEmpty()){
	    	    db_type.next();
	    	    if(db_type.getStringValue("manifest_type").startsWith("I")){
	    	        sqlStr = "SELECT B.*,'' AS REQ_NO FROM (SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,B.last_modi_time,B.record_time,"+
	                	"B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type,B.note_no,S.fare_name||'(业务)' as fare_name,"+
	                    "NVL(N.payer,B.payer) as payer,bms_bill_lading.f_status "+
	                    "FROM fms_fare_record B,fms_fare_setup S,fms_pay_note N ,bms_bill_lading "+
	                    "WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;" + blNoSql+";%' "+ 
	                    "and B.manifest_no='"+manifestNo+"' "+ 
	    	            "and bms_bill_lading.bl_no='"+blNoSql+"' "+ 
	    	            "order by B.status,B.payer,S.fare_cd) B " + 
	                	"union (" + sqlStr + ")";
	    	        flowCtrl.getCurrentReq().setAttribute("manifest_type",db_type.getStringValue("manifest_type"));
	    	    }
	    	}
                    
    	     // Backup tables added through the two replacements.
    	     sqlStr = sqlStr + "union (" + sqlStr.replaceAll("fms_fare_record ","fms_fare_record_bak ").replaceAll("fms_fare_record_customer ","fms_fare_record_customer_bak ") + ")";
	                    
	    	sqlStr=
                "SELECT * FROM (" + sqlStr+") order by payer,fare_cd,f_status,record_no";
             //加入明细中的提货站址信息，以说明本提单的货物批次属于哪一个站址
			db = DBTools.getDBSets(flowCtrl.getCurrUserID(),sqlStr);
			if(!db.isEmpty()&&db!=null){
				db.addField("address",0);
				DBSets addr = null;
				while(db.next()){
					// Rows without req_no are reported on standard output and get no address.
					if(db.getStringValue("req_no").equalsIgnoreCase("")||db.getStringValue("req_no")==null){
						System.out.println("req_no is empty !");
						continue;
					}
					sqlStr = "SELECT address FROM yms_er_destination WHERE req_no='"+db.getStringValue("req_no")+"'";
					addr = DBTools.getDBSets(flowCtrl.getCurrUserID(), sqlStr);
					if(!addr.isEmpty()){
						String address = "";
						while(addr.next()){
							address = address + addr.getStringValue("address");//本批货物的提货站址
						}
						db.setValue("address", address);
					}
				}
			}
	    	// fareList holds the listing whether or not the recalculation ran.
	    	flowCtrl.getCurrentReq().setAttribute("fareList", db);//结果集放在fareList属性中
            flowCtrl.toNextPage();
        }
        catch (UserException ue) {
            flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
            flowCtrl.toErrorPage();
        }catch (Exception ex) {
            myLog.log(LogLevel.SEVERE, ex.toString());
            flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
            flowCtrl.toErrorPage();
        }
    }



    /**
     * Variant of doReCompute_for_CS that binds the bill number through ? placeholders and runs
     * everything, including the listing, on one DBTranscation committed at the end.
     */
    public void doReCompute_for_CS_oldversion(ServletCtrlUtil flowCtrl) {
        DBTranscation trans = null;
        try{
            String bl_no = (String)flowCtrl.getCurrentReq().getAttribute("blNo");
            if (bl_no==null||bl_no.equals("")) throw new UserException("err112");

            String fare_type = flowCtrl.getParameter("fare_type");
            if (fare_type.equals("G")) {
                fare_type = "('G')";
            }
            // Same fee type handling as doReCompute_for_CS: G becomes ('G') and toInList quotes
            // any input.
            fare_type = toInList(fare_type);
            trans = DBTranscation.getInstance();
            String sqlStr = "Select B.*,C.chn_name as company_name,S.chn_name as ship_name,M.voyage_no, M.cf_status as m_status,M.manifest_type,NVL(M.ar_date,M.st_date) as bl_date,M.upload_count FROM bms_bill_lading B,gen_company C,bms_manifest_hd M,gen_ship S WHERE B.company_id=C.company_id AND B.manifest_no = M.manifest_no AND M.ship_id=S.ship_id(+) AND B.bl_no = ?";
            // The bill number is passed as a bind value instead of being placed in the text.
            DBSets bl_db = trans.getDBSets(flowCtrl.getCurrUserID(),sqlStr,bl_no);
            if (bl_db.isEmpty()) throw new UserException("err110");
            bl_db.next();
            
            //get cargo desc
            if(!bl_db.getStringValue("dt_type").equals("E")){
            	bl_db.addField("cargo_desc",0);
            	DBSets t = trans.getDBSets(flowCtrl.getCurrUserID(),"SELECT goods_desc FROM bms_bl_cargo_dt WHERE bl_no=?",bl_no);
            	if(!t.isEmpty()){
            		t.next();
            		String t_cargo = t.getStringValue("goods_desc");
                	while(t.next()){
                		t_cargo+="/"+t.getStringValue("goods_desc");
                	}
                	bl_db.setValue("cargo_desc",t_cargo);
            	}
            }
            
            flowCtrl.getCurrentReq().setAttribute("bl",bl_db);
            
            String sql_m = "select manifest_no from bms_bill_lading where bl_no=?";
            DBSets db_m = trans.getDBSets(flowCtrl.getCurrUserID(),sql_m,bl_no);
            if (db_m.isEmpty()) throw new UserException("err110");
            db_m.next();
            String manifest_no = db_m.getStringValue("manifest_no");
            

            //判断如果该提单如果有任何一费用记录已付款或缓缴,则不再进行改提单的费用重算
            sqlStr = new StringBuffer("SELECT status FROM fms_fare_record_customer R,fms_fare_setup S WHERE R.fare_cd=S.fare_cd AND R.status>='2' AND R.status!='C' AND  bl_no=? AND S.opa_type in ").append(fare_type).append(" and R.manifest_no='").append(manifest_no).append("'").toString();
            // Each half of the union has one ?, so the value X; is bound twice to match the exact
            // bl_no.
            sqlStr += " union ("+sqlStr.replaceAll("fms_fare_record_customer","fms_fare_record_customer_bak")+")";
            DBSets t = trans.getDBSets(flowCtrl.getCurrUserID(),sqlStr,bl_no+";",bl_no+";");
            // Recalculation only when no billed fee of the types exists in the live or backup
            // table.
            if (t.isEmpty()) {//如果需要重算
                DBSets fd = new DBSets();
                fd.addPkField("pk",0);
                // Two key fields: pk carries the fare_cd condition and bl_no the exact value X;,
                // so the first delete reaches only this bill's own fees of the types.
                fd.addPkField("bl_no",0);
                fd.newRecord();
                fd.setSqlStr("pk",new StringBuffer("fare_cd in (SELECT fare_cd FROM fms_fare_setup WHERE opa_type in ").append(fare_type).append(")").toString());
                fd.setValue("bl_no",bl_no+";");
                trans.deleteDB(fd,"fms_fare_record_customer", flowCtrl.getCurrUserID());
                fd.addField("bl_no", 0);
                // Shared fees are checked with the LIKE pattern built from the bound number.
                sqlStr = new StringBuffer("SELECT status FROM fms_fare_record_customer R,fms_fare_setup S WHERE R.fare_cd=S.fare_cd AND R.status>='2' AND R.status!='C' AND  ';'||bl_no like '%;'||?||';%' AND S.opa_type in ").append(fare_type).append(" and R.manifest_no='").append(manifest_no).append("'").toString();
                t = trans.getDBSets(flowCtrl.getCurrUserID(),sqlStr,bl_no);
                if (t.isEmpty()) {
                    // For the shared-fee delete bl_no becomes a raw LIKE fragment built with
                    // sqlLiteral.
                    fd.setSqlStr("bl_no",new StringBuffer("';'||bl_no like '%;").append(sqlLiteral(bl_no)).append(";%'").toString());
                    trans.deleteDB(fd,"fms_fare_record_customer", flowCtrl.getCurrUserID());
                }
                
                String payer = flowCtrl.getParameter("payer");
                
                // The payer is matched by Chinese name or short name with quotes doubled.
                sqlStr = new StringBuffer("SELECT company_id FROM gen_company WHERE chn_name='").append(sqlLiteral(payer)).append("' or shot_name='").append(sqlLiteral(payer)).append("'").toString();
                t = trans.getDBSets(flowCtrl.getCurrUserID(),sqlStr);
                t.isEmpty();
                t.next();
                t = fComputer.getFareStandard(t.getStringValue("company_id"),(Timestamp)bl_db.getValue("bl_date"),fare_type);
                String company = bl_db.getStringValue("company_name");
                // company_name is swapped to the payer for the computation and restored after it.
                bl_db.setValue("company_name",payer);
                
                //查询该提单中所有类型为G的委托箱
                BmsBillLadingBean bean_bl = new BmsBillLadingBean();
                String proxyCt_Lst = bean_bl.getProxysCtsOfBLforG(bl_no,"1");
                if(!proxyCt_Lst.equalsIgnoreCase("")){
                	proxyCt_Lst = proxyCt_Lst.replaceAll("'","");
                }
                String eir_Lst = bean_bl.getEirLstOfBLforQ(bl_no);
                String eir_Lst1 = bean_bl.getCEirLstOfExBL(bl_no);
                
                // The receipt query keeps one ? for the bill number next to the IN list.
                String sql = new StringBuffer("SELECT E.*,G.ct_size,G.ct_type ,'' as pass_in_time,'' as vehicle_no FROM yms_equipment_receipt E,gen_container G WHERE E.container_no=G.container_no AND E.status!='L' and (E.req_no in (").append(eir_Lst).append(") or E.bl_no = ?)").toString();
                
                String sql_t = "select M.manifest_no,M.trade_type from bms_manifest_hd M,bms_bill_lading B where M.manifest_no = B.manifest_no and B.bl_no=?";
                DBSets db_t = trans.getDBSets(flowCtrl.getCurrUserID(),sql_t,bl_no);
                if (db_t.isEmpty()) throw new UserException("err110");
                
                db_t.next();
                if (db_t.getStringValue("manifest_no").indexOf("E")>-1&&db_t.getStringValue("trade_type").equalsIgnoreCase("2")){
                    sql = new StringBuffer("SELECT E.*,G.ct_size,G.ct_type ,pass_in_time,vehicle_no FROM yms_equipment_receipt E,gen_container G ,yms_gate_ctrl Y WHERE E.container_no=G.container_no AND E.status!='L' and (E.req_no in (").append(eir_Lst).append(") or E.bl_no = ?)").append(" AND E.req_no=Y.req_no(+) and pass_reason='S'").toString();
                }

                if(!eir_Lst1.equalsIgnoreCase("")){
                	// eir_Lst1 widens the IN list by text replacement.
                	sql = sql.replaceAll(eir_Lst,eir_Lst+","+eir_Lst1);
                }
                
                String sql_C = new StringBuffer("select container_no,max(req_date) as req_date from (").append(sql).append(") E group by container_no").toString();
                
                String sql_G = new StringBuffer("select E.* from (").append(sql).append(") E,(").append(sql_C).append(") C ").append("where E.container_no=C.container_no and E.req_date=C.req_date").toString();
                
                // sql appears twice in sql_G, directly and inside sql_C, each with one ?, hence
                // two bind values.
                DBSets db_eir = trans.getDBSets(flowCtrl.getCurrUserID(),sql_G,bl_no,bl_no);
                
                int g002Count = 0;
                if (!db_eir.isEmpty()){
                    String ct_Lst = "";
                    while(db_eir.next()){
                        //如果该箱的C_FARE=0，不再计
                        if(db_eir.getStringValue("c_fare").equalsIgnoreCase("0")){
                            continue;
                        }
                        // Each container is charged once, tracked in ct_Lst.
                        if (ct_Lst.indexOf(db_eir.getStringValue("container_no"))==-1) {
                            fComputer.doCompute_for_CS(bl_db,payer,t,flowCtrl.getCurrUserID(),db_eir.getStringValue("container_no"));
                            ct_Lst += db_eir.getStringValue("container_no")+";";
                        }
                        
                        if(proxyCt_Lst.indexOf(db_eir.getStringValue("container_no"))>-1){
                            proxyCt_Lst = proxyCt_Lst.replaceAll(db_eir.getStringValue("container_no"),"");
                        }
                        
                        // G002 needs c_fare 1 and is added once.
                        if(g002Count==0&&db_eir.getStringValue("c_fare").equalsIgnoreCase("1")){
                            fComputer.doCompute_for_CS_G002(bl_db,payer,t,flowCtrl.getCurrUserID());
                            g002Count++;
                        }
                    }
                }
                
                //如果proxyCt_Lst不为空则表示该提单中还有的箱子只委托没有提取过
                String ctNo = "";
                String req_no = "";
                while(!proxyCt_Lst.equalsIgnoreCase("")){
                    if(proxyCt_Lst.indexOf(",")>-1){
                        ctNo = proxyCt_Lst.substring(0,proxyCt_Lst.indexOf(","));
                        proxyCt_Lst = proxyCt_Lst.substring(proxyCt_Lst.indexOf(",")+1);
                    }else{
                        ctNo = proxyCt_Lst;
                        proxyCt_Lst = "";
                    }
                    // Proxy entries are split into container and request; an empty container part
                    // is skipped.
                    if(ctNo.indexOf("/")>-1){
                        req_no = ctNo.substring(ctNo.indexOf("/")+1);
                        ctNo = ctNo.substring(0,ctNo.indexOf("/"));
                        if(!ctNo.equalsIgnoreCase("")){
                            //计提箱费
                            fComputer.doCompute_for_CS(bl_db,payer,t,flowCtrl.getCurrUserID(),ctNo);
                            //如果该提单中提过箱子，则不必计算拖运费
                            if(g002Count==0){
                                //计拖运费
                                fComputer.doCompute_for_CS_G002(bl_db,payer,t,flowCtrl.getCurrUserID());
                                g002Count++;
                            }
                        }
                    }
                }
                
                bl_db.setValue("company_name",company);
            }
            
            sqlStr = new StringBuffer("SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,B.last_modi_time,B.record_time,B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type,B.note_no,S.fare_name,NVL(N.payer,B.payer) as payer,bms_bill_lading.cf_status as f_status FROM fms_fare_record_customer B,fms_fare_setup S,fms_pay_note_customer N ,bms_bill_lading WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;'||?||';%' ").append("and B.manifest_no='").append(manifest_no).append("' ").append("and bms_bill_lading.bl_no=? ")
            .append("order by B.status,B.payer,S.fare_cd").toString();
            // Bind values follow the ? marks: two in the customer query and one in the receipt
            // join, plus two when business fees are added; every value is bl_no, so only their
            // count matters.
            java.util.List<Object> args = new java.util.ArrayList<Object>();
            args.add(bl_no);
            args.add(bl_no);
            //联合出来所有提单中的箱子对应的提箱单,没有为空
            //公用提单的各费用中提箱单对应的箱子要和当前提单的箱子一致
            sqlStr = new StringBuffer("select B.*,E.req_no from (").append(sqlStr).append(") B, ").append("(select req_no,container_no from yms_equipment_receipt E where bl_no = ? AND (E.C_FARE='1' OR E.SELF='O')").append(" AND E.status!='L') E ").append("where B.container_no=decode(B.container_no,'','',E.container_no(+))").append(" AND B.VOUCHER_NO=DECODE(B.VOUCHER_NO,'','',E.REQ_NO(+))").toString();
            args.add(bl_no);
            
            DBSets db_type = trans.getDBSets(flowCtrl.getCurrUserID(),new StringBuffer("select manifest_type from bms_manifest_hd where manifest_no='").append(manifest_no).append("'").toString());
            if (!db_type.isEmpty()){
                db_type.next();
                if (db_type.getStringValue("manifest_type").startsWith("I")){
                    sqlStr = new StringBuffer("SELECT B.*,'' AS REQ_NO FROM (SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,B.last_modi_time,B.record_time,B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type,B.note_no,S.fare_name||'(业务)' as fare_name,NVL(N.payer,B.payer) as payer,bms_bill_lading.f_status FROM fms_fare_record B,fms_fare_setup S,fms_pay_note N ,bms_bill_lading WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;'||?||';%' ").append("and B.manifest_no='").append(manifest_no).append("' ").append("and bms_bill_lading.bl_no=? ").append("order by B.status,B.payer,S.fare_cd) B ").append("union (").append(sqlStr).append(")").toString();
                    args.add(bl_no);
                    args.add(bl_no);
                    flowCtrl.getCurrentReq().setAttribute("manifest_type",db_type.getStringValue("manifest_type"));
                }
            }
            
            sqlStr += "union ("+sqlStr.replaceAll("fms_fare_record ","fms_fare_record_bak ").replaceAll("fms_fare_record_customer ","fms_fare_record_customer_bak ")+")";
            // The backup union repeats the whole text, so the value list is doubled: 3 values
            // become 6, or 5 become 10. ArrayList.addAll copies its argument to an array first, so
            // adding the list to itself is well defined.
            args.addAll(args);
            sqlStr = "SELECT * FROM ("+sqlStr+") order by payer,fare_cd,f_status,record_no";
            // The query is run with all bind values on the transaction.
            DBSets db = trans.getDBSets(flowCtrl.getCurrUserID(),sqlStr,args.toArray());
            
            //获得送货地址
            if (!db.isEmpty() && db != null){
                db.addField("address",0);
                DBSets addr = null;
                while(db.next()){
                    // Rows without req_no are reported on standard output and get no address.
                    if (db.getStringValue("req_no").equalsIgnoreCase("") || db.getStringValue("req_no")==null){
                        System.out.println("req_no is empty !");
                        continue;
                    }
                    sqlStr = new StringBuffer("SELECT address FROM yms_er_destination WHERE req_no='").append(db.getStringValue("req_no")).append("'").toString();
                    addr = trans.getDBSets(flowCtrl.getCurrUserID(),sqlStr);
                    if (!addr.isEmpty()){
                        String address = "";
                        while(addr.next()){
                            address += addr.getStringValue("address");
                        }
                        db.setValue("address",address);
                    }
                }
            }
            
            flowCtrl.getCurrentReq().setAttribute("fareList",db);
            // Commit after the listing, releasing the deletes, the recomputation and the reads
            // together.
            trans.commit();
            flowCtrl.toNextPage();
        }catch(UserException ue){
            try{trans.rollback();}catch(Exception e){}
            flowCtrl.getCurrentReq().setAttribute("errmsg",ue.getMessage());
            flowCtrl.toErrorPage();
        }catch(Exception ex){
            try{trans.rollback();}catch(Exception e){}
            myLog.log(LogLevel.SEVERE, ex.toString());
            flowCtrl.getCurrentReq().setAttribute("expmsg","exp100");
            flowCtrl.toErrorPage();
        }
    }

    /**
     * Quote doubling for the LIKE fragment and payer text in doReCompute_for_CS_oldversion; null
     * stays null.
     */
    private static String sqlLiteral(String s) {
        return s == null ? null : s.replace("'", "''");
    }


}
