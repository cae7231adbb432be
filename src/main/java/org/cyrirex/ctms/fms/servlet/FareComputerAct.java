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

import org.cyrirex.ctms.fms.FareComputer;
import com.handau.util.db.DBTranscation;
import javax.servlet.http.HttpSession;
import java.util.Enumeration;
import com.handau.util.DateUtil;
import com.handau.gen.codeseq.CodeSeqUtil;
import java.util.Hashtable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import com.handau.util.StringUtil;
import com.handau.util.Jmaths;
import com.handau.util.ValueFormat;
import java.util.regex.Pattern;
import com.handau.util.logging.MyLogger;

public class FareComputerAct extends ActionServlet {
	/**
	 * The single FareComputer held by this servlet. The compute actions (doComputeManifest,
	 * doFirstFare, doVoucherFare, doComputeCyFareByExManifest and their _for_CS versions) all call
	 * into this same object, as does doQueryPayNote_for_CS for note totals. The tips text shown
	 * after a manifest computation is also read through it.
	 */
	public FareComputer fComputer = new FareComputer();
	
	/* ****************************************************************
	 * 
	 * SERVICE ENTRY
	 * 
	 * *****************************************************************/
	public void service(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		myLog.log(LogLevel.FINE, "FareComputerAct start...");

		// The parent's service runs before anything else here. A null flow controller is treated
		// as a lost session: the lost-session page is shown and no handler runs, so none of the
		// handlers below check flowCtrl for null.
		super.service(req, res);
		ServletCtrlUtil flowCtrl = ServletCtrlUtil.getCurrCtrlUtil(req, res);
		if (flowCtrl == null) {
			myLog.log(LogLevel.WARNING,
					"FareComputerAct will cancel due to session lost.");
			ServletCtrlUtil.lostSession(req, res);
			return;
		}

		// The action flag selects one handler by string equality. A null flag, or one that matches
		// no branch, forwards nowhere, and only the closing log line runs. Most flags come in a
		// plain and a _for_CS pair.
		String actFlag = flowCtrl.getCurrentActFlag();
		// Route the request to the handler for the current action flag
		if (actFlag != null) {
			// statFares
			if (actFlag.equals("statFares")) {
				this.doStatFares(flowCtrl);
			}
			else if (actFlag.equals("statFares_for_CS")) {
				this.doStatFares_for_CS(flowCtrl);
			}
			// queryFares
			else if (actFlag.equals("queryFares")) {
				this.doQueryFares(flowCtrl);
			}
			else if (actFlag.equals("queryFares_for_CS")) {
				this.doQueryFares_for_CS(flowCtrl);
			}
			// confirm
			else if (actFlag.equals("confirm")) {
				this.doConfirm(flowCtrl);
			}
			else if (actFlag.equals("confirm_for_CS")) {
				this.doConfirm_for_CS(flowCtrl);
			}
			// voucherFare
			else if (actFlag.equals("voucherFare")) {
				this.doVoucherFare(flowCtrl);
			}
			else if (actFlag.equals("voucherFare_for_CS")) {
				this.doVoucherFare_for_CS(flowCtrl);
			}
			// openSingle
			else if (actFlag.equals("openSingle")) {
				this.doOpenSingle(flowCtrl);
			}
			else if (actFlag.equals("openSingle_for_CS")) {
				this.doOpenSingle_for_CS(flowCtrl);
			}
			// openByVoucher
			else if (actFlag.equals("openByVoucher")) {
				this.doOpenByVoucher(flowCtrl);
			}
			else if (actFlag.equals("openByVoucher_for_CS")) {
				this.doOpenByVoucher_for_CS(flowCtrl);
			}
			// saveFareRecord
			else if (actFlag.equals("saveFareRecord")) {
				this.doSaveFareRecord(flowCtrl);
			}
			else if (actFlag.equals("saveFareRecord_for_CS")) {
				this.doSaveFareRecord_for_CS(flowCtrl);
			}
			// singleNew
			else if (actFlag.equals("singleNew")) {
				this.doSingleNew(flowCtrl);
			}
			else if (actFlag.equals("singleNew_for_CS")) {
				this.doSingleNew_for_CS(flowCtrl);
			}
			// singleConfirmSave
			else if (actFlag.equals("singleConfirmSave")) {
				this.doSingleConfirmSave(flowCtrl);
			}
			else if (actFlag.equals("singleConfirmSave_for_CS")) {
				this.doSingleConfirmSave_for_CS(flowCtrl);
			}
			// Query current shipment's bill list
			else if (actFlag.equals("blList")) {
				// manifestNo is a request attribute here, not a parameter. Its single quotes are
				// doubled before it goes into the literal. A null value is concatenated as the
				// text null, so the query then looks for manifest_no='null'.
				String manifestNo = (String) req.getAttribute("manifestNo");
				if (manifestNo != null) {
					manifestNo = manifestNo.replace("'", "''");
				}

				StringBuffer sqlBuf = new StringBuffer();
				// SELECT B.* returns every bill of lading column for the manifest, and the page
				// receives the DBSets as blList.
				sqlBuf.append("SELECT B.* FROM bms_bill_lading B ");
				sqlBuf.append("WHERE B.manifest_no='" + manifestNo + "'");

				try {
					// Query bill list
					req.setAttribute("blList", DBTools.getDBSets(flowCtrl.getCurrUserID(), sqlBuf.toString()));
					// The page is forwarded only after the list is stored. A UserException from
					// the query skips this step and puts its message in errmsg instead.
					flowCtrl.toNextPage();
				} catch (UserException ue) {
					// Query bill list error
					req.setAttribute("errmsg", ue.getMessage());
					flowCtrl.toErrorPage();
				}
			}
			// Bills of the manifest, plus the bills that share containers with them
			else if (actFlag.equals("blList_for_CS")) {
				// The bill list is built in three steps. First come the bills of the manifest
				// whose receipts have C_FARE='1' and a status other than L. Next come the other
				// bills of the same manifest that share a container with them. The result is the
				// union of those bills with the bills whose receipts have SELF='O'.
				String manifestNo = (String) req.getAttribute("manifestNo");
				if (manifestNo != null) {
					manifestNo = manifestNo.replace("'", "''");
				}
				// Find the bill of lading number
				StringBuffer sqlBuf = new StringBuffer();
				// Only bl_no is needed from this first query. DISTINCT keeps a bill with several
				// matching receipts from being added to bl_Lst more than once.
				sqlBuf.append(
						"SELECT DISTINCT B.bl_no FROM bms_bill_lading B,yms_equipment_receipt E ")
					.append("WHERE B.manifest_no='" + manifestNo + "' ")
					.append("AND B.BL_NO=E.BL_NO AND (E.C_FARE='1') AND E.STATUS<>'L'");
				// Bills of the manifest whose receipts have SELF='O'
				StringBuffer sqlBuf_Q = new StringBuffer();
				// sqlBuf_Q is not run on its own; it becomes the first half of the final UNION.
				// Its B.* column list therefore has the same columns as the select * from
				// bms_bill_lading in the second half.
				sqlBuf_Q.append(
						"SELECT DISTINCT B.* FROM bms_bill_lading B,yms_equipment_receipt E ")
					.append("WHERE B.manifest_no='" + manifestNo + "' ")
					.append("AND B.BL_NO=E.BL_NO AND (E.SELF='O') AND E.STATUS<>'L'");
				// All queries run with the current user id. Any UserException from one of them
				// goes to the error page, so blList_for_CS is not set when a step fails.
				try {
					DBSets db = DBTools.getDBSets(flowCtrl.getCurrUserID(),
							sqlBuf.toString());
					// bl_Lst starts empty and stays empty if the first query finds nothing. The
					// final query then puts one fixed text literal in its IN list, which keeps the
					// list from being empty so the statement stays valid. In that case the rows
					// come from the SELF='O' half.
					String bl_Lst = "";
					// Query the bill of lading no
					if (db != null && !db.isEmpty()) {
						// Each bill number is escaped and followed by a comma, so bills A1 and B2
						// give A1,B2, here.
						while (db.next()) {
							bl_Lst = bl_Lst + escapeQuotes(db.getStringValue("bl_no"))+",";
						}
						if (bl_Lst != null&& !bl_Lst.equalsIgnoreCase("")) {

							// This drops the last comma and quotes each item, so A1,B2, becomes
							// 'A1','B2' for an IN list. The emptiness test just above keeps
							// substring from running on an empty string.
							bl_Lst = "'" + bl_Lst.substring(0,bl_Lst.length() - 1).replaceAll(",", "','")+ "'";
							// Get all container nos
							DBSets ct = DBTools.getDBSets(flowCtrl.getCurrUserID(),
									"select container_no from bms_bl_containers_dt where bl_no in ("
											+ bl_Lst + ")");
							// Add other bills of this manifest that share a container
							if (ct != null && !ct.isEmpty()) {
								// For each container of the collected bills, this looks for other
								// bills of the same manifest that carry that container. bl_Lst
								// grows inside this loop and the query excludes bl_Lst, so a bill
								// found through one container is not added again for a later
								// container.
								while (ct.next()) {
									// Get the bill no
									DBSets bl_pin = DBTools.getDBSets(flowCtrl.getCurrUserID(),
											"select distinct bl_no from bms_bl_containers_dt where bl_no in ("
											+ "SELECT B.bl_no FROM bms_bill_lading B WHERE B.manifest_no='"
											+ manifestNo
											+ "') and bl_no not in ("
											+ bl_Lst
											+ ") "
											+"and container_no = '"
											+ escapeQuotes(ct.getStringValue("container_no")) + "'");
									// Query the bill no
									if (bl_pin != null
													&& !bl_pin.isEmpty()) {
										String bl_pin_Lst = "";
										while (bl_pin.next()) {
											// This builds the same escaped comma list as above,
											// for the bills that share the current container.
											bl_pin_Lst = bl_pin_Lst+ escapeQuotes(bl_pin.getStringValue("bl_no"))+ ",";
										}
										if (bl_pin_Lst != null
												&& !bl_pin_Lst.equalsIgnoreCase("")) {
											// Turns a list such as C3,D4, into 'C3','D4' so it can
											// be appended to bl_Lst.
											bl_pin_Lst = "'"
												+ bl_pin_Lst.substring(
														0,bl_pin_Lst.length() - 1)
												.replaceAll(",", "','") + "'";

											// The new bills are appended after a comma, so
											// 'A1','B2' plus 'C3' gives 'A1','B2','C3'. The next
											// container's query then excludes C3 as well.
											bl_Lst = bl_Lst + "," + bl_pin_Lst;
										}
									}
								}
							}
						}
					}

					// Query bill list
					req.setAttribute("blList_for_CS", DBTools.getDBSets(flowCtrl.getCurrUserID(),
								"select distinct * from ("
								+ sqlBuf_Q
								+ " union (select * from bms_bill_lading where bl_no in ("
								+ (bl_Lst.equalsIgnoreCase("") ? "'没有匹配提单'" : bl_Lst) + ")))"));
					flowCtrl.toNextPage();
				} catch (UserException ue) {
					// Query bill list error
					req.setAttribute("errmsg", ue.getMessage());
					flowCtrl.toErrorPage();
				}
			}
			// billPrint
			else if (actFlag.equals("billPrint")) {
				// Both print flags forward to the next page without loading any data here.
				flowCtrl.toNextPage();
			}
			else if (actFlag.equals("billPrint_for_CS")) {
				flowCtrl.toNextPage();
			}
			else if (actFlag.equals("firstFare")) {
				this.doFirstFare(flowCtrl);
			}
			// savePayNote
			else if (actFlag.equals("savePayNote")) {
				this.doSavePayNote(flowCtrl);
			}
			else if (actFlag.equals("savePayNote_for_CS")) {
				this.doSavePayNote_for_CS(flowCtrl);
			}
			// doConfirm
			else if (actFlag.equals("doConfirm")) {
				this.doDoConfirm(flowCtrl);
			}
			else if (actFlag.equals("doConfirm_for_CS")) {
				this.doDoConfirm_for_CS(flowCtrl);
			}
			// getPayNote
			else if (actFlag.equals("getPayNote")) {
				this.doGetPayNote(flowCtrl);
			}
			else if (actFlag.equals("getPayNote_for_CS")) {
				this.doGetPayNote_for_CS(flowCtrl);
			}
			// getPayNoteFares
			else if (actFlag.equals("getPayNoteFares")) {
				this.doGetPayNoteFares(flowCtrl);
			}
			else if (actFlag.equals("getPayNoteFares_for_CS")) {
				this.doGetPayNoteFares_for_CS(flowCtrl);
			}
			// confirmPayNote
			else if (actFlag.equals("confirmPayNote")) {
				this.doConfirmPayNote(flowCtrl);
			}
			else if (actFlag.equals("confirmPayNote_for_CS")) {
				this.doConfirmPayNote_for_CS(flowCtrl);
			}
			// unLockPayNote
			else if (actFlag.equals("unLockPayNote")) {
				this.doUnLockPayNote(flowCtrl);
			}
			else if (actFlag.equals("unLockPayNote_for_CS")) {
				this.doUnLockPayNote_for_CS(flowCtrl);
			}
			// unconfirmPayNote
			else if (actFlag.equals("unconfirmPayNote")) {
				this.doUnConfirmPayNote(flowCtrl);
			}
			else if (actFlag.equals("unconfirmPayNote_for_CS")) {
				this.doUnConfirmPayNote_for_CS(flowCtrl);
			}
			// cancelPayNote
			else if (actFlag.equals("cancelPayNote")) {
				this.doCancelPayNote(flowCtrl);
			}
			else if (actFlag.equals("cancelPayNote_for_CS")) {
				this.doCancelPayNote_for_CS(flowCtrl);
			}
			// waitConfirm
			else if (actFlag.equals("waitConfirm")) {
				this.doWaitConfirm(flowCtrl);
			}
			else if (actFlag.equals("waitConfirm_for_CS")) {
				this.doWaitConfirm_for_CS(flowCtrl);
			}
			// customerFeedback
			else if (actFlag.equals("customerFeedback")) {
				this.doCustomerFeedback(flowCtrl);
			}
			else if (actFlag.equals("customerFeedback_for_CS")) {
				this.doCustomerFeedback_for_CS(flowCtrl);
			}
			// confirmDt
			else if (actFlag.equals("confirmDt")) {
				this.doConfirmDt(flowCtrl);
			}
			else if (actFlag.equals("confirmDt_for_CS")) {
				this.doConfirmDt_for_CS(flowCtrl);
			}
			// cancelFare
			else if (actFlag.equals("cancelFare")) {
				this.doCancelFare(flowCtrl);
			}
			else if (actFlag.equals("cancelFare_for_CS")) {
				this.doCancelFare_for_CS(flowCtrl);
			}
			// customerPayList
			else if (actFlag.equals("customerPayList")) {
				this.doCustomerPayList(flowCtrl);
			}
			else if (actFlag.equals("customerPayList_for_CS")) {
				this.doCustomerPayList_for_CS(flowCtrl);
			}
			// queryPayNote
			else if (actFlag.equals("queryPayNote")) {
				this.doQueryPayNote(flowCtrl);
			}
			else if (actFlag.equals("queryPayNote_for_CS")) {
				this.doQueryPayNote_for_CS(flowCtrl);
			}
			// computeManifest
			else if (actFlag.equals("computeManifest")) {
				this.doComputeManifest(flowCtrl);
			}
			else if (actFlag.equals("computeManifest_for_CS")) {
				this.doComputeManifest_for_CS(flowCtrl);
			}
			// Export container cargo fees
			else if (actFlag.equals("CyFareByExManifest")) {
				this.doComputeCyFareByExManifest(flowCtrl);
			}
			// proxyQuery
			else if (actFlag.equals("proxyQuery")) {
				this.doProxyQuery(flowCtrl);
			}
			// eirQuery
			else if (actFlag.equals("eirQuery")) {
				this.doEirQuery(flowCtrl);
			}
			else if (actFlag.equals("eirQuery_for_CS")) {
				this.doEirQuery_for_CS(flowCtrl);
			}
			// Fee details
			else if (actFlag.equals("custNoteDtList")) {
				this.doCustNoteDtList(flowCtrl);
			}
			else if (actFlag.equals("custNoteDtList_for_CS")) {
				this.doCustNoteDtList_for_CS(flowCtrl);
			}
		}

		myLog.log(LogLevel.FINE, "FareComputerAct end...");
	}

	/**
	 * Doubles single quotes for use inside a '...' literal. Null stays null, so concatenating the
	 * result gives the text null.
	 */
	private static String escapeQuotes(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Adds a value to the bound values of a query and gives its "?" for the SQL text.
	 */
	private static String bind(List<Object> args, Object value) {
		args.add(value);
		return "?";
	}

	/**
	 * Adds each item of a list value (items joined by ',', e.g. 4','5) to the bound values of a
	 * query and gives their "?,?" for the SQL text.
	 */
	private static String bindList(List<Object> args, String value) {
		String marks = "";
		for (String item : value.split("','", -1))
			marks += (marks.length() > 0 ? "," : "") + bind(args, item);
		return marks;
	}


	
	/**
	 * 应收费用列表查询
	 * @param flowCtrl 流程控制
	 */
	private void doCustNoteDtList(ServletCtrlUtil flowCtrl) {
		// The criteria come as a DBSets request attribute, and only its first row is read, after
		// next() below. A missing or empty set is refused with err112 before any SQL is built.
		DBSets sel = (DBSets)flowCtrl.getCurrentReq().getAttribute("selCriteria");
		try {
			if (sel == null|| sel.isEmpty())
				throw new UserException("err112");		//未输入查询条件!
			String sql = "";
			// Each criterion value goes into args through bind, in the same left-to-right order as
			// its ? in the text. The statement runs with args.toArray() at the end, so every value
			// lines up with the ? that was written when it was added.
			List<Object> args = new ArrayList<Object>();
			// Moves to the first criteria row. Every getStringValue call below reads from this
			// row.
			sel.next();
			// note_no matches anywhere in the number, so 123 is bound as %123%.
			if(!sel.getStringValue("note_no").equals(""))
				sql = sql + " AND p.note_no like "+bind(args, "%"+sel.getStringValue("note_no")+"%");
			// When the company flag is set, the filter reads the payer field, not company. The
			// payer matches a GEN_COMPANY shot_name or chn_name found from that value, or equals
			// the value itself. The same value is bound five times, once for each ?. Without the
			// flag, payer is a substring match.
			if(!sel.getStringValue("company").equals("")){
				sql = sql + " AND (p.payer in (SELECT shot_name FROM GEN_COMPANY WHERE shot_name in (select shot_name from GEN_COMPANY where shot_name="+bind(args, sel.getStringValue("payer"))+" or chn_name ="+bind(args, sel.getStringValue("payer"))+")) "
				+"or p.payer in (SELECT chn_name FROM GEN_COMPANY WHERE shot_name in (select shot_name from GEN_COMPANY where shot_name="+bind(args, sel.getStringValue("payer"))+" or chn_name ="+bind(args, sel.getStringValue("payer"))+")) "
				+"or p.payer = "+bind(args, sel.getStringValue("payer"))+")" ;
			}
			else if(!sel.getStringValue("payer").equals(""))
				sql = sql + " AND p.payer like "+bind(args, "%"+sel.getStringValue("payer")+"%");
			// pay_type must match exactly, and it combines with every other filter through AND.
			if(!sel.getStringValue("pay_type").equals(""))
				sql = sql + " AND p.pay_type = "+bind(args, sel.getStringValue("pay_type"));
			if(!sel.getStringValue("io_type").equals(""))
				sql = sql + " AND p.note_no like "+bind(args, sel.getStringValue("io_type")+"%");
			// ship_name is bound without any added %, so it matches exactly unless the user types
			// wildcards.
			if(!sel.getStringValue("ship_name").equals(""))
				sql = sql + " AND p.ship_name like "+bind(args, sel.getStringValue("ship_name"));
			if(!sel.getStringValue("bl_no").equals(""))
				sql = sql + " AND p.bl_no like "+bind(args, "%"+sel.getStringValue("bl_no")+"%");
			// status is a list joined by quote-comma-quote, for example 4','5, and it is bound as
			// two values in an IN list.
			if(!sel.getStringValue("status").equals("")) {
				sql = sql + " AND p.status in ("+bindList(args, sel.getStringValue("status"))+")";
			}
			// Each bound is optional, and both dates must be in YYYY-MM-DD form. trunc drops the
			// time of day, so a note stamped late on end_date still passes. Any date_sel outside
			// the seven handled values adds no date condition.
			if(!sel.getStringValue("date_sel").equals("")){//选择了下拉框
				if(sel.getStringValue("date_sel").equals("0")){//ship_date
					if(!sel.getStringValue("start_date").equals(""))
						sql = sql + " AND trunc(p.ship_date) >= to_date("+bind(args, sel.getStringValue("start_date"))+",'YYYY-MM-DD')";
					if(!sel.getStringValue("end_date").equals(""))
						sql = sql + " AND trunc(p.ship_date) <= to_date("+bind(args, sel.getStringValue("end_date"))+",'YYYY-MM-DD')";
				}else if(sel.getStringValue("date_sel").equals("1")){//create_date
					if(!sel.getStringValue("start_date").equals(""))
						sql = sql + " AND trunc(p.create_date) >= to_date("+bind(args, sel.getStringValue("start_date"))+",'YYYY-MM-DD')";
					if(!sel.getStringValue("end_date").equals(""))
						sql = sql + " AND trunc(p.create_date) <= to_date("+bind(args, sel.getStringValue("end_date"))+",'YYYY-MM-DD')";
				}else if(sel.getStringValue("date_sel").equals("2")){//last_modi_date
					if(!sel.getStringValue("start_date").equals(""))
						sql = sql + " AND trunc(p.last_modi_date) >= to_date("+bind(args, sel.getStringValue("start_date"))+",'YYYY-MM-DD')";
					if(!sel.getStringValue("end_date").equals(""))
						sql = sql + " AND trunc(p.last_modi_date) <= to_date("+bind(args, sel.getStringValue("end_date"))+",'YYYY-MM-DD')";
				}else if(sel.getStringValue("date_sel").equals("3")){//pay_reg_time
					if(!sel.getStringValue("start_date").equals(""))
						sql = sql + " AND trunc(p.pay_reg_time) >= to_date("+bind(args, sel.getStringValue("start_date"))+",'YYYY-MM-DD')";
					if(!sel.getStringValue("end_date").equals(""))
						sql = sql + " AND trunc(p.pay_reg_time) <= to_date("+bind(args, sel.getStringValue("end_date"))+",'YYYY-MM-DD')";
				}else if(sel.getStringValue("date_sel").equals("4")){//balance_time
					if(!sel.getStringValue("start_date").equals(""))
						sql = sql + " AND trunc(p.balance_time) >= to_date("+bind(args, sel.getStringValue("start_date"))+",'YYYY-MM-DD')";
					if(!sel.getStringValue("end_date").equals(""))
						sql = sql + " AND trunc(p.balance_time) <= to_date("+bind(args, sel.getStringValue("end_date"))+",'YYYY-MM-DD')";
				}else if(sel.getStringValue("date_sel").equals("5")){//submit_date
					if(!sel.getStringValue("start_date").equals(""))
						sql = sql + " AND trunc(p.submit_date) >= to_date("+bind(args, sel.getStringValue("start_date"))+",'YYYY-MM-DD')";
					if(!sel.getStringValue("end_date").equals(""))
						sql = sql + " AND trunc(p.submit_date) <= to_date("+bind(args, sel.getStringValue("end_date"))+",'YYYY-MM-DD')";
				}else if(sel.getStringValue("date_sel").equals("6")){//feedback_date
					if(!sel.getStringValue("start_date").equals(""))
						sql = sql + " AND trunc(p.feedback_date) >= to_date("+bind(args, sel.getStringValue("start_date"))+",'YYYY-MM-DD')";
					if(!sel.getStringValue("end_date").equals(""))
						sql = sql + " AND trunc(p.feedback_date) <= to_date("+bind(args, sel.getStringValue("end_date"))+",'YYYY-MM-DD')";
				}
			}
			// user may hold a list of users to include and, after the first '-', a list to
			// exclude. For example, a,b-c,d includes a,b and excludes c,d, and every '-' is
			// stripped from the tail. Commas are then turned into quote-comma-quote so that
			// bindList splits the list back into single bound values.
			if(!sel.getStringValue("user").equals("")){
				String user_Lst=sel.getStringValue("user");
				String user_notin_Lst="";
				if(user_Lst.indexOf("-")>-1){
					user_notin_Lst=user_Lst.substring(user_Lst.indexOf("-")).replaceAll("-", "");
					user_Lst=user_Lst.substring(0,user_Lst.indexOf("-"));
				}
				// user_type chooses the column that is tested: 0 create_user, 1 last_modi_user, 3
				// pay_reg_user, 4 balance_user. Any other value, including 2, adds neither the
				// include condition nor the exclude condition.
				String u = sel.getStringValue("user_type");
				if(user_Lst!=null&&!user_Lst.equalsIgnoreCase("")){
					user_Lst=user_Lst.replaceAll(",", "','");
					if(u.equals("0"))//用户类型
						sql = sql + " AND create_user in ("+bindList(args, user_Lst)+")";
					else if(u.equals("1"))
						sql = sql + " AND last_modi_user in ("+bindList(args, user_Lst)+")";
					else if(u.equals("3"))
						sql = sql + " AND pay_reg_user in ("+bindList(args, user_Lst)+")";
					else if(u.equals("4"))
						sql = sql + " AND balance_user in ("+bindList(args, user_Lst)+")";
				}
				if(user_notin_Lst!=null&&!user_notin_Lst.equalsIgnoreCase("")){
					user_notin_Lst=user_notin_Lst.replaceAll(",", "','");
					if(u.equals("0"))//用户类型
						sql = sql + " AND create_user not in ("+bindList(args, user_notin_Lst)+")";
					else if(u.equals("1"))
						sql = sql + " AND last_modi_user not in ("+bindList(args, user_notin_Lst)+")";
					else if(u.equals("3"))
						sql = sql + " AND pay_reg_user not in ("+bindList(args, user_notin_Lst)+")";
					else if(u.equals("4"))
						sql = sql + " AND balance_user not in ("+bindList(args, user_notin_Lst)+")";
				}
				
			}
			// This condition is always added. It keeps notes whose last modifier, or whose creator
			// if the note was never modified, is a user with no company_id, the fixed id in the
			// literal, or no one at all.
			sql = sql + " AND (NVL(last_modi_user,create_user) in (select user_id from sys_users where company_id is null) or NVL(last_modi_user,create_user)='CTMS' or NVL(last_modi_user,create_user) is null)";//只显示营业公司的
			
			// Groups the joined note, fare record and fare setup rows by note and fare name.
			// fare_value is summed into rmb when money_type is RMB and into hkd otherwise. The (+)
			// join keeps notes that have no bill of lading, and total_gw is divided by 1000. The
			// criteria text is inserted right after p.note_no=r.note_no.
			sql = new StringBuilder("SELECT p.create_date,p.ship_date,p.ship_name,p.note_no,p.bl_no,b.total_gw/1000 as total_gw,b.total_cbm,p.remarks,s.fare_name,")
			.append("sum(decode(r.money_type,'RMB',r.fare_value,0)) as rmb,sum(decode(r.money_type,'RMB',0,r.fare_value)) as hkd,")
			.append("create_user,last_modi_user,pay_reg_user,balance_user ")
			.append("FROM fms_pay_note p,fms_fare_record r,fms_fare_setup s,bms_bill_lading b WHERE p.note_no=r.note_no").append(sql)
			.append(" AND r.fare_cd=s.fare_cd AND p.bl_no=b.bl_no(+) ")
			.append("GROUP BY p.create_date,p.ship_date,p.ship_name,p.note_no,p.bl_no,b.total_gw,b.total_cbm,p.remarks,s.fare_name ")
			.append(",create_user,last_modi_user,pay_reg_user,balance_user ").toString();
			
			// When status contains a 4 anywhere, the same query is repeated over
			// fms_fare_record_bak and joined by union. The trailing space in the pattern matches
			// the table name just before its alias r. The second half has the same ? marks in the
			// same order, so args is appended to itself: [x,y] becomes [x,y,x,y].
			if(sel.getStringValue("status").indexOf("4")>-1) {
				sql = new StringBuilder(sql).append(" union (").append(sql.replaceAll("fms_fare_record ", "fms_fare_record_bak ")).append(")").toString();
				args.addAll(new ArrayList<Object>(args));
			}
			// The union is wrapped in an outer select so that a single ORDER BY sorts the whole
			// result.
			sql = "select * from (" + sql + ") ORDER BY ship_date,note_no,fare_name";

			// Runs the query with the bound values. The result is stored as payList whether or not
			// it is empty.
			DBSets db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql, args.toArray());
			flowCtrl.getCurrentReq().setAttribute("payList", db);
			flowCtrl.toNextPage();
		} catch (UserException ue) {
			flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
			flowCtrl.toErrorPage();
		}
	}
	
	/**
	 * EIR查询
	 * @param flowCtrl 流程控制
	 */
	private void doEirQuery(ServletCtrlUtil flowCtrl) {
		// selCriteria, page and orderBy are request attributes. page and orderBy may be null.
		DBSets sel = (DBSets)flowCtrl.getCurrentReq().getAttribute("selCriteria");
		Integer page = (Integer)flowCtrl.getCurrentReq().getAttribute("page");
		String orderBy = (String)flowCtrl.getCurrentReq().getAttribute("orderBy");
		try {
			if (sel == null|| sel.isEmpty())
				throw new UserException("err112");		//未输入查询条件!
			String sql = "";
			List<Object> args = new ArrayList<Object>();
			// Only the first criteria row is read, and every filter below binds its value through
			// args.
			sel.next();
			if(!sel.getStringValue("bl_no").equals(""))
				sql = sql + " AND bl_no = "+bind(args, sel.getStringValue("bl_no"));
			if(!sel.getStringValue("container_no").equals(""))
				sql = sql + " AND container_no = "+bind(args, sel.getStringValue("container_no"));
			if(!sel.getStringValue("ct_in_status").equals(""))
				sql = sql + " AND ct_in_status = "+bind(args, sel.getStringValue("ct_in_status"));
			if(!sel.getStringValue("ct_out_status").equals(""))
				sql = sql + " AND ct_out_status = "+bind(args, sel.getStringValue("ct_out_status"));
			// company is cut to its first 7 characters and used as a prefix, so ABCDEFGHIJ is
			// bound as ABCDEFG%. Values shorter than 7 characters are used whole.
			if(!sel.getStringValue("company").equals("")){
				sql = sql + " AND company_id like "+bind(args, sel.getStringValue("company").substring(0,Math.min(7,sel.getStringValue("company").length())) + "%");
			}
			if(!sel.getStringValue("v_company").equals(""))
				sql = sql + " AND v_company like "+bind(args, "%"+sel.getStringValue("v_company")+"%");
			// fare_area is bound without any added %, so it is widened only by wildcards the user
			// types.
			if(!sel.getStringValue("fare_area").equals(""))
				sql = sql + " AND fare_area like "+bind(args, sel.getStringValue("fare_area"));
			if(!sel.getStringValue("req_no").equals(""))
				sql = sql + " AND req_no like "+bind(args, "%"+sel.getStringValue("req_no")+"%");
			if(!sel.getStringValue("self").equals(""))
				sql = sql + " AND self = "+bind(args, sel.getStringValue("self"));
			if(!sel.getStringValue("f_status").equals(""))
				sql = sql + " AND f_status = "+bind(args, sel.getStringValue("f_status"));
			// io_type filters req_type here, not the note number as in the pay note queries.
			if(!sel.getStringValue("io_type").equals(""))
				sql = sql + " AND req_type = "+bind(args, sel.getStringValue("io_type"));
			if(!sel.getStringValue("start_date").equals("")){
				sql = sql + " AND trunc(req_date) >= to_date("+bind(args, sel.getStringValue("start_date"))+",'YYYY-MM-DD')";
			}if(!sel.getStringValue("end_date").equals("")){
				sql = sql + " AND trunc(req_date) <= to_date("+bind(args, sel.getStringValue("end_date"))+",'YYYY-MM-DD')";
			}
			// orderBy is inserted into the text without binding, so it is used only if
			// isOrderByList accepts it. Any other value sorts by req_no.
			if(orderBy!=null && isOrderByList(orderBy))
				orderBy= new StringBuilder(" ORDER BY ").append(orderBy).toString();
			else
				orderBy= " ORDER BY req_no";
			// With no criterion at all, the query lists today's receipts whose req_no starts with
			// E followed by the yyMMdd date. Otherwise the first five characters, the leading '
			// AND ', are removed so the text can follow WHERE.
			if(sql.length() == 0)
				sql = new StringBuilder("req_no like 'E").append(DateUtil.getNowStr("yyMMdd")).append("%'").toString();
			else
				sql = sql.substring(5);
			// Receipts with status L are excluded in every case, whether or not criteria were
			// given.
			sql = new StringBuilder(sql).append(" AND E.status!='L'").toString();
			sql = new StringBuilder("SELECT E.* FROM yms_equipment_receipt E WHERE ").append(sql).append(orderBy).toString();

			DBSets db = null;
			// With a positive page, the rows are counted first. More than 15 rows are fetched one
			// page at a time and record_sum is set. 15 or fewer are fetched whole and the page
			// attribute is removed. The count, page and full queries all receive the same bound
			// values.
			if(page!=null && page>0){
				int rNum = DBTools.getCounts(sql, args.toArray());
				if(rNum>15){
					flowCtrl.getCurrentReq().setAttribute("record_sum", new Integer(rNum)); //记录总数
					db = DBTools.getPageSets(flowCtrl.getCurrUserID(), sql, page, args.toArray());
				}else{
					flowCtrl.getCurrentReq().removeAttribute("page");
					db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql, args.toArray());
				}
			}else
				db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql, args.toArray());
			flowCtrl.getCurrentReq().setAttribute("eirList", db);
			flowCtrl.toNextPage();
		} catch (UserException ue) {
			flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
			flowCtrl.toErrorPage();
		}
	}

    /**
     * 排序字段须为列名列表，每列可带 ASC/DESC
     * @param orderBy
     * @return
     */
    static boolean isOrderByList(String orderBy){
    	// A column name starts with a letter, digit or underscore and may continue with $, # or a
    	// dot. Each name may end with asc or desc in any case. The whole string must match, so
    	// "req_no desc, bl_no" passes, while text containing quotes, parentheses or '=' fails.
    	String col="[A-Za-z0-9_][A-Za-z0-9_$#.]*(\\s+(?i:asc|desc))?";
    	return orderBy.matches("\\s*"+col+"(\\s*,\\s*"+col+")*\\s*");
    }

    /**
     * 按查询条件查询代理提柜申请，无条件时默认查询当天的申请
     * @param flowCtrl
     */
    private void doProxyQuery(ServletCtrlUtil flowCtrl){
    	// Unlike doEirQuery, this method inlines the criteria as quoted literals with single
    	// quotes doubled instead of binding them.
    	DBSets sel=(DBSets)flowCtrl.getCurrentReq().getAttribute("selCriteria");
    	/** 页码 ，若存在，则启用分页查询查询，否则查询结果为单个页面*/
    	Integer page=(Integer)flowCtrl.getCurrentReq().getAttribute("page");
    	/** 取得排序的字段 */
    	String orderBy=(String)flowCtrl.getCurrentReq().getAttribute("orderBy");
        try {
        	if(sel==null || sel.isEmpty()){
        		throw new UserException("err112");
        	}
    		String sql ="";
			// Only the first criteria row is read.
			sel.next();
        	if(!sel.getStringValue("bl_no").equals("")){
	    		sql=new StringBuffer(sql).append(" AND bl_no = '")
	    		.append(sel.getStringValue("bl_no").replaceAll("'", "''")).append("'").toString();
    		}
        	// container_no finds requests through their container rows in bms_proxy_container_dt.
        	if(!sel.getStringValue("container_no").equals("")){
	    		sql=new StringBuffer(sql).append(
	    		" AND req_no in (select req_no from bms_proxy_container_dt where container_no = '")
	    		.append(sel.getStringValue("container_no").replaceAll("'", "''")).append("')").toString();
    		}
        	// company is cut to 7 characters and matched as a prefix of shipper_id.
        	if(!sel.getStringValue("company").equals("")){
	    		sql=new StringBuffer(sql).append(" AND shipper_id like '")
	    		.append(sel.getStringValue("company").substring(0,Math.min(7,sel.getStringValue("company").length())).replaceAll("'", "''")).append("%'").toString();
    		}
        	if(!sel.getStringValue("req_no").equals("")){
	    		sql=new StringBuffer(sql).append(" AND req_no like '%")
	    		.append(sel.getStringValue("req_no").replaceAll("'", "''")).append("%'").toString();
    		}
    		
    		if(!sel.getStringValue("f_status").equals("")){
	    		
	    		sql=new StringBuffer(sql).append(" AND f_status = '")
	    		.append(sel.getStringValue("f_status").replaceAll("'", "''")).append("'").toString();
    		}
    		
    		if(!sel.getStringValue("start_date").equals("")){
    			sql=new StringBuffer(sql).append(" AND trunc(req_date) >= to_date('")
    			.append(sel.getStringValue("start_date").replaceAll("'", "''")).append("','")
    			.append("YYYY-MM-DD").append("')").toString();
    		}
    		
    		if(!sel.getStringValue("end_date").equals("")){
    			sql=new StringBuffer(sql).append(" AND trunc(req_date) <= to_date('")
	    		.append(sel.getStringValue("end_date").replaceAll("'", "''")).append("','")
	    		.append("YYYY-MM-DD").append("')").toString();
    		}
    		// orderBy is trimmed and inserted only when isOrderByList accepts it. Otherwise the
    		// rows are sorted by req_no.
    		if(orderBy!=null && isOrderByList(orderBy)){
    			orderBy=new StringBuffer(" ORDER BY ").append(orderBy.trim()).toString();
    		}else{
    			orderBy=" ORDER BY req_no";
    		}
    		// With no criterion, the query lists today's requests whose req_no starts with PR
    		// followed by the yyMMdd date.
    		if(sql.length()==0){
    			sql=new StringBuffer("req_no like 'PR").append(DateUtil.getNowStr("yyMMdd"))
    			.append("%'").toString();
    		}else{
    			// 去掉开头的 " AND "
    			sql=sql.substring(5);
    		}
    	    sql=new StringBuffer("SELECT R.* FROM bms_proxy_req R WHERE ")
    	    .append(sql)
    	    .append(orderBy).toString();
    	    
    	    DBSets db=null;
    	    // The paging rule is the same as in doEirQuery: more than 15 rows are paged with
    	    // record_sum set, otherwise the page attribute is dropped and all rows are returned.
    	    // No values are bound because the text already carries the literals.
    	    if(page!=null && page.intValue()>0){   	    	
    	    	int rNum=DBTools.getCounts(sql);
    	        if(rNum>15){
    	        	flowCtrl.getCurrentReq().setAttribute("record_sum", new Integer(rNum));
    	        	db=DBTools.getPageSets(flowCtrl.getCurrUserID(),sql,page);
    	        }else{
    	        	/** 若查询结果不超过15条，则不分页 */
    	        	flowCtrl.getCurrentReq().removeAttribute("page");
    	        	db=DBTools.getDBSets(flowCtrl.getCurrUserID(),sql);
    	        }
    	    }else{
    	    	db=DBTools.getDBSets(flowCtrl.getCurrUserID(),sql);
    	    }
    		
    	    flowCtrl.getCurrentReq().setAttribute("proxyList", db);
    	    flowCtrl.toNextPage();
        } catch (UserException ue) {
            flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
            flowCtrl.toErrorPage();
        }    	
    	
    }
    
    /**
     * 查看某个缴款单对应的费用记录
     * @param flowCtrl
     */
    private void doGetPayNoteFares(ServletCtrlUtil flowCtrl){
    	// noteNo is a request attribute. A null value stays null and is concatenated as the text
    	// null, so the first query finds no note and err110 follows.
    	String noteNo=(String)flowCtrl.getCurrentReq().getAttribute("noteNo");
    	if(noteNo!=null){
    		noteNo=noteNo.replaceAll("'", "''");
    	}
    	
    	try {
    		//缴款单基础信息
        		String sql=new StringBuffer(
        			"SELECT * FROM fms_pay_note WHERE note_no='")
        			.append(noteNo).append("'").toString();
        		DBSets payNote=DBTools.getDBSets(flowCtrl.getCurrUserID(),sql);
        		// A note that does not exist ends with err110. isEmpty is called on the query
        		// result directly.
        		if(payNote.isEmpty()){
        			throw new UserException("err110");
        		}
        		//状态为4的缴款单，其费用记录存放在备份表中
        		String fTab="fms_fare_record";
        		// The status of the first row chooses the fare table: status 4 reads the backup
        		// table, any other status reads the live table.
        		payNote.next();
            	if(payNote.getStringValue("status").equals("4")){
            		fTab="fms_fare_record_bak";
            	}
            	
            	//统计费用项目
            	sql=new StringBuffer("SELECT DISTINCT s.fare_cd,s.fare_name,s.opa_type,fin_type")
            		.append(" FROM ").append(fTab).append(" r,fms_fare_setup s ")
            		.append(" WHERE r.fare_cd = s.fare_cd ")
            		.append("AND r.note_no ='").append(noteNo).append("'")
            		.toString();
            	// fareCounts lists each distinct fare item of the note, with its name, opa_type
            	// and fin_type.
            	DBSets db=DBTools.getDBSets(flowCtrl.getCurrUserID(),sql);

            	//查询某缴款单对应的费用记录，关联舱单与船舶取船名
            	sql=new StringBuffer(
                	"SELECT r.*,s.fare_name,g.chn_name as ship_name FROM ")
        		    .append(fTab).append(" r,fms_fare_setup s,bms_manifest_hd m,gen_ship g ")
        		    .append("WHERE r.fare_cd = s.fare_cd ")
        		    .append("AND r.manifest_no=m.manifest_no(+) ")
        		    .append("AND m.ship_id=g.ship_id(+) ")
        		    .append("AND r.note_no = '")
        		    .append(noteNo)
        		    .append("' ORDER BY r.manifest_no,r.bl_no,r.container_no,r.fare_cd desc")
        		    .toString();
                // The (+) outer joins keep records that have no manifest or ship, and ship_name is
                // then null. Rows are ordered by manifest, bill, container and descending fare_cd.
                DBSets fares=DBTools.getDBSets(flowCtrl.getCurrUserID(),sql);
                
            	// All three sets go to the request, not the session, so later actions do not see
            	// them.
            	flowCtrl.getCurrentReq().setAttribute("payNote", payNote);
            	flowCtrl.getCurrentReq().setAttribute("fareCounts", db);
            	flowCtrl.getCurrentReq().setAttribute("fareList", fares);
            	flowCtrl.toNextPage();
		} catch (UserException ue) {
			flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
			flowCtrl.toErrorPage();
		}
    }
    
    /**
     * 查看某个缴款单对应的费用记录 for Customer_Service
     * @param flowCtrl
     */
    private void doGetPayNoteFares_for_CS(ServletCtrlUtil flowCtrl){
    	// A null noteNo behaves as in doGetPayNoteFares: it is used as the text null and finds no
    	// note.
    	String noteNo=(String)flowCtrl.getCurrentReq().getAttribute("noteNo");
    	if(noteNo!=null){
    		noteNo=noteNo.replaceAll("'", "''");
    	}
    	
    	try {
    		//缴款单基础信息
    			String sql=new StringBuffer(
    			"SELECT * FROM fms_pay_note_customer WHERE note_no='")
    			.append(noteNo).append("'").toString();
        		// Removing every _customer from the text turns the customer table name into the
        		// plain one. The union therefore also looks the note up in fms_pay_note, so the
        		// note may be found in either table.
        		sql=new StringBuffer(sql).append(" union (").append(sql.replaceAll("_customer", "")).append(")").toString();//追加资料来源
        		DBSets payNote=DBTools.getDBSets(flowCtrl.getCurrUserID(),sql);
        		// If the note is in neither table, nothing is set and the page still opens without
        		// an error.
        		if(payNote!=null && !payNote.isEmpty()){
	        		//状态为4的缴款单，其费用记录存放在备份表中
	        		String fTab="fms_fare_record_customer";
	        		// The status is taken from the first row the union returns. Status 4 switches
	        		// to the customer backup table, and after the replace its plain counterpart is
	        		// fms_fare_record_bak.
	        		payNote.next();
	            	if(payNote.getStringValue("status").equals("4")){
	            		fTab="fms_fare_record_customer_bak";
	            	}
	            	
	            	//统计费用项目
	            	sql=new StringBuffer("SELECT DISTINCT s.fare_cd,s.fare_name,s.opa_type,fin_type")
	            		.append(" FROM ").append(fTab).append(" r,fms_fare_setup s ")
	            		.append(" WHERE r.fare_cd = s.fare_cd ")
	            		.append("AND r.note_no ='").append(noteNo).append("'")
	            		.toString();
	            	// Each query is joined by union with its copy minus _customer, so fare items
	            	// and records from both sources appear.
	            	sql=new StringBuffer(sql).append(" union (").append(sql.replaceAll("_customer", "")).append(")").toString();//追加资料来源
	            	DBSets db=DBTools.getDBSets(flowCtrl.getCurrUserID(),sql);
	
	            	//查询某缴款单对应的费用记录，关联舱单与船舶取船名
	            	sql=new StringBuffer(
	                	"SELECT r.*,s.fare_name,g.chn_name as ship_name FROM ")
	        		    .append(fTab).append(" r,fms_fare_setup s,bms_manifest_hd m,gen_ship g ")
	        		    .append("WHERE r.fare_cd = s.fare_cd ")
	        		    .append("AND r.manifest_no=m.manifest_no(+) ")
	        		    .append("AND m.ship_id=g.ship_id(+) ")
	        		    .append("AND r.note_no = '")
	        		    .append(noteNo)
	        		    .append("'")
	        		    .toString();
	        		sql=new StringBuffer(sql).append(" union (").append(sql.replaceAll("_customer", "")).append(")").toString();//追加资料来源
	        		// The outer select sorts the merged rows by manifest, bill, container and
	        		// descending fare_cd.
	        		sql=new StringBuffer("select * from (").append(sql).append(")").append(" ORDER BY manifest_no,bl_no,container_no,fare_cd desc").toString();
	                DBSets fares=DBTools.getDBSets(flowCtrl.getCurrUserID(),sql);
	                
	            	// The note goes to the request as payNote_for_CS, while the fare sets reuse
	            	// the names fareCounts and fareList from the plain action.
	            	flowCtrl.getCurrentReq().setAttribute("payNote_for_CS", payNote);
	            	flowCtrl.getCurrentReq().setAttribute("fareCounts", db);
	            	flowCtrl.getCurrentReq().setAttribute("fareList", fares);
        		}
            	flowCtrl.toNextPage();
		} catch (UserException ue) {
			flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
			flowCtrl.toErrorPage();
		}
    }
    
    /**
     * Prepares a one-row DBSets that prefills a new fare record form, together with the list of
     * fare setups (fareLst) to choose from. The voucher branch runs first, and a bill number then
     * overrides its values. A berth number is used only when no bill number is given, and a note
     * number only when neither is given.
     */
    private void doSingleNew(ServletCtrlUtil flowCtrl){
    	try {
    		String vNo=flowCtrl.getParameter("voucher_no");//放柜\出闸,提空(租箱),多次提柜
        	String blNo=flowCtrl.getParameter("bl_no");//重箱换单,
        	String berthNo=flowCtrl.getParameter("berth_in");//港务代理费
        	String noteNo=flowCtrl.getParameter("note_no");//绑扎费,杂费
        	// The blank row holds only these eight fields, and newRecord adds the row that the
        	// values below are written to.
        	DBSets db=new DBSets();
        	db.addField("voucher_no",0);
        	db.addField("berth_in",0);
        	db.addField("container_no",0);
        	db.addField("condition",0);
        	db.addField("bl_no",0);
        	db.addField("manifest_no",0);
        	db.addField("fare_date",20);
        	db.addField("note_no",0);
        	db.newRecord();
        	DBSets t=null;
        	String c="";
        	// Voucher numbers starting with E are read from yms_equipment_receipt and those
        	// starting with P from bms_proxy_req. Any other prefix fills nothing from the voucher.
        	if(vNo!=null && !vNo.equals("")){
        		if(vNo.startsWith("E")){
        			//放柜\出闸,提空(租箱)
        			t=DBTools.getDBSets(flowCtrl.getCurrUserID(),
        			new StringBuffer("SELECT E.*,B.manifest_no,B.dt_type,G.ct_size,G.ct_type")
        			.append(" FROM yms_equipment_receipt E,bms_bill_lading B,gen_container G ")
        			.append("WHERE E.bl_no=B.bl_no(+) ")
        			.append("AND G.container_no=E.container_no ")
        			.append("AND E.req_no='").append(vNo.replaceAll("'", "''")).append("'")
        			.toString());
        			// An unknown receipt number ends with err112.
        			if(t.isEmpty()){
            			throw new UserException("err112");
            		}
        			t.next();
        			db.setValue("voucher_no", vNo);
        			db.setValue("container_no", t.getStringValue("container_no"));
        			// bl_no is stored with a trailing semicolon, so B1 becomes B1;.
        			db.setValue("bl_no", new StringBuffer(t.getStringValue("bl_no")).append(";").toString());
        			db.setValue("manifest_no", t.getStringValue("manifest_no"));
        			db.setValue("fare_date", t.getValue("req_date"));
        			// condition joins dt_type, ct_size and ct_type, each followed by a semicolon,
        			// so X, Y and Z give X;Y;Z;.
        			db.setValue("condition", new StringBuffer(t.getStringValue("dt_type")).append(";")
        					.append(t.getStringValue("ct_size")).append(";")
        					.append(t.getStringValue("ct_type")).append(";").toString());
        			// E vouchers offer the fare setups whose opa_type is Q or O.
        			t=DBTools.getDBSets(flowCtrl.getCurrUserID(),
        			"SELECT * FROM fms_fare_setup WHERE opa_type in ('Q','O') ORDER BY fare_cd");
            		flowCtrl.getCurrentReq().setAttribute("fareLst", t);
        		}else if(vNo.startsWith("P")){
        			//多次提柜
        			t=DBTools.getDBSets(flowCtrl.getCurrUserID(),
        			new StringBuffer("SELECT R.bl_no,R.opa_date,R.proxy_type,B.manifest_no,B.dt_type")
        			.append(" FROM bms_proxy_req R,bms_bill_lading B ")
        			.append("WHERE R.bl_no=B.bl_no(+) ").append("AND R.req_no='")
        			.append(vNo.replaceAll("'", "''")).append("'").toString());
            		if(t.isEmpty()){
            			throw new UserException("err112");
            		}
            		t.next();
            		db.setValue("voucher_no", vNo);
            		db.setValue("bl_no", new StringBuffer(t.getStringValue("bl_no")).append(";").toString());
            		db.setValue("manifest_no", t.getStringValue("manifest_no"));
            		db.setValue("fare_date", t.getValue("opa_date"));
            		// For proxy_type C, the container_no parameters are read. The first row the
            		// gen_container query returns fills container_no and condition. Every further
            		// container goes into multiContainer as container|condition| items, for
            		// example C2|X;Y;Z;|C3|X;Y;Z;|. That first row is whichever row the query
            		// returns first, not necessarily the first parameter.
            		if(t.getStringValue("proxy_type").equals("C")){
            			//多提柜时，按请求中的柜号取出柜子信息
            			String[] ctNos=flowCtrl.getCurrentReq().getParameterValues("container_no");
            			if(ctNos!=null && ctNos.length>0){
            				// Builds an IN list from the parameters with quotes doubled, so C1 and
            				// C2 give ('C1','C2').
            				c=new StringBuffer("('").append(ctNos[0].replaceAll("'", "''")).toString();
            				for(int i=1;i<ctNos.length;i++){
            					c=new StringBuffer(c).append("','").append(ctNos[i].replaceAll("'", "''")).toString();
            				}
            				c=new StringBuffer(c).append("')").toString();
            				DBSets ct=DBTools.getDBSets(flowCtrl.getCurrUserID(),
                			new StringBuffer("SELECT container_no,ct_size,ct_type FROM gen_container WHERE container_no in ")
                			.append(c).toString());
                			if(!ct.isEmpty()){
                				ct.next();
                				db.setValue("container_no", ct.getStringValue("container_no"));
                				db.setValue("condition", new StringBuffer(t.getStringValue("dt_type")).append(";")
                						.append(ct.getStringValue("ct_size")).append(";")
                						.append(ct.getStringValue("ct_type")).append(";").toString());
                				//其余柜子拼成串传到页面
                				c="";
                				while(ct.next()){
                					c=new StringBuffer(c).append(ct.getStringValue("container_no")).append("|")
                					  .append(t.getStringValue("dt_type")).append(";")
                					  .append(ct.getStringValue("ct_size")).append(";")
                					  .append(ct.getStringValue("ct_type")).append(";|").toString();
                				}
                				if(!c.equals("")){
                					flowCtrl.getCurrentReq().setAttribute("multiContainer",c);
                				}
                			}	
            			}
            		}
            		// P vouchers offer the fare setups whose opa_type is C or O.
            		t=DBTools.getDBSets(flowCtrl.getCurrUserID(),
            		"SELECT * FROM fms_fare_setup WHERE opa_type in ('C','O') ORDER BY fare_cd");
            		flowCtrl.getCurrentReq().setAttribute("fareLst", t);
        		}
	    	}
	    	// A bill number replaces the bill, manifest and date set by a voucher. Its fare list,
	    	// with opa_type Z, Q, G, C and O, replaces the voucher's list.
	    	if(blNo!=null && !blNo.equals("")){
	    		//重箱换单
	    		t=DBTools.getDBSets(flowCtrl.getCurrUserID(),
	    		new StringBuffer("SELECT M.manifest_no,B.dt_type,NVL(M.ar_date,M.st_date) as bl_date")
	    		.append(" FROM bms_manifest_hd M,bms_bill_lading B ")
	    		.append("WHERE M.manifest_no=B.manifest_no ")
	    		.append("AND B.bl_no='")
	    		.append(blNo.replaceAll("'", "''")).append("'")
	    		.toString());
	    		if(t.isEmpty()){
	    			throw new UserException("err112");
        		}
	    		t.next();
		    	db.setValue("bl_no",new StringBuffer(blNo).append(";").toString());
		    	db.setValue("manifest_no",t.getStringValue("manifest_no"));
		    	// fare_date is the manifest's ar_date, or its st_date when ar_date is null.
		    	db.setValue("fare_date",t.getValue("bl_date"));
            	//按请求中的柜号取出柜子信息
		    	String[] ctNos=flowCtrl.getCurrentReq().getParameterValues("container_no");
        		// Containers are handled as in the proxy branch, taking dt_type from the bill.
        		if(ctNos!=null && ctNos.length>0){
        			c=new StringBuffer("('").append(ctNos[0].replaceAll("'", "''")).toString();
        			for(int i=1;i<ctNos.length;i++){
        				c=new StringBuffer(c).append("','").append(ctNos[i].replaceAll("'", "''")).toString();
        			}
        			c=new StringBuffer(c).append("')").toString();
        			DBSets ct=DBTools.getDBSets(flowCtrl.getCurrUserID(),
        			new StringBuffer("SELECT container_no,ct_size,ct_type FROM gen_container WHERE container_no in ")
        			.append(c).toString());
        			if(!ct.isEmpty()){
        				ct.next();
        				db.setValue("container_no", ct.getStringValue("container_no"));
        				db.setValue("condition", new StringBuffer(t.getStringValue("dt_type"))
        						.append(";").append(ct.getStringValue("ct_size")).append(";")
        						.append(ct.getStringValue("ct_type")).append(";").toString());
        				//其余柜子拼成串传到页面
        				c="";
        				while(ct.next()){
        					c=new StringBuffer(c).append(ct.getStringValue("container_no")).append("|")
        					  .append(t.getStringValue("dt_type")).append(";")
        					  .append(ct.getStringValue("ct_size")).append(";")
        					  .append(ct.getStringValue("ct_type")).append(";|").toString();
        				}
        				if(!c.equals("")){
        					flowCtrl.getCurrentReq().setAttribute("multiContainer",c);
        				}
        			}	
        		}
        		
	    		t=DBTools.getDBSets(flowCtrl.getCurrUserID(),
	    		"SELECT * FROM fms_fare_setup WHERE opa_type in ('Z','Q','G','C','O') ORDER BY fare_cd");
	    		flowCtrl.getCurrentReq().setAttribute("fareLst", t);
	    	}else if(berthNo!=null && !berthNo.equals("")){
	    		//港务代理费
	    		db.setValue("berth_in", berthNo);
	    		// A berth number fills only berth_in and fare_date (the berth's in_date) and
	    		// offers opa_type K and O. An unknown berth gives err112.
	    		t=DBTools.getDBSets(flowCtrl.getCurrUserID(),
	    		new StringBuffer("SELECT in_date FROM bms_berth_act WHERE berth_in='")
	    		.append(berthNo.replaceAll("'", "''")).append("'").toString());
	    		if(t.isEmpty()){
	    			throw new UserException("err112");
        		}
	    		t.next();
	    		db.setValue("fare_date",t.getValue("in_date"));
	    		t=DBTools.getDBSets(flowCtrl.getCurrUserID(),
	    		"SELECT * FROM fms_fare_setup WHERE opa_type in ('K','O') ORDER BY fare_cd");
	    		flowCtrl.getCurrentReq().setAttribute("fareLst", t);
	    	}else if(noteNo!=null && !noteNo.equals("")){
	    		//绑扎费,杂费
	    		db.setValue("note_no", noteNo);
	    		// A note number alone sets note_no and offers only the opa_type O fares.
	    		t=DBTools.getDBSets(flowCtrl.getCurrUserID(),
	    		"SELECT * FROM fms_fare_setup WHERE opa_type in ('O') ORDER BY fare_cd");
	    		flowCtrl.getCurrentReq().setAttribute("fareLst", t);
	    	}else if(vNo==null || vNo.equals("")){
	    		//未提供任何凭证号时报错
	    		throw new UserException("err112");
	    	}
	    	if(blNo!=null && !blNo.equals("")){
	    		t=DBTools.getDBSets(flowCtrl.getCurrUserID(),
	    		new StringBuffer("SELECT M.manifest_no,B.dt_type,NVL(M.ar_date,M.st_date) as bl_date")
	    		.append(" FROM bms_manifest_hd M,bms_bill_lading B ")
	    		.append("WHERE M.manifest_no=B.manifest_no ")
	    		.append("AND B.bl_no='").append(blNo.replaceAll("'", "''")).append("'")
	    		.toString());
	    		if(t!=null && !t.isEmpty()){
	    			t.next();
			    	db.setValue("fare_date",t.getValue("bl_date"));
	    		}
	    	}
	    	// The prepared row goes to the request as fareRecord.
	    	flowCtrl.getCurrentReq().setAttribute("fareRecord", db);
	        flowCtrl.toNextPage();
		} catch (UserException ue) {
	    	flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
	    	flowCtrl.toErrorPage();
		}
    }


	/**
	 * 
	 * 就是计算运费的
	 */
    private void doComputeManifest(ServletCtrlUtil flowCtrl) {
        // Computes every fare of the manifest in one transaction through FareComputer. The last
        // argument is "1" here and "0" in doFirstFare.
        DBTranscation trans = null;
        try {
            trans = DBTranscation.getInstance();
            // The manifest number is read from the manifest_no request attribute.
            String mNo = (String)flowCtrl.getCurrentReq().getAttribute("manifest_no");
            fComputer.computeFaresByManifest(trans.getConn(), mNo,
                              flowCtrl.getCurrUserID(), flowCtrl.getCurrUserID(),"1");
            // The commit runs only if the computation returned without an exception.
            trans.commit();
            flowCtrl.getCurrentReq().setAttribute("infomsg","inf157");
            // The first infomsg is replaced at once by the tips text, a newline, '#' and that key,
            // giving tips\n#inf157.
            flowCtrl.getCurrentReq().setAttribute("infomsg",
                            fComputer.FARE_COMPUTER_TIPS + "\n#" + flowCtrl.getCurrentReq().getAttribute("infomsg"));
            flowCtrl.toNextPage();
        }
        catch(UserException ue) {
            // If getInstance itself failed, trans is null and the rollback throws. The inner catch
            // then stores that message in expmsg.
            try {
                trans.rollback();
            }
            catch(Exception ex) {
                flowCtrl.getCurrentReq().setAttribute("expmsg", ex.getMessage());
            }
            flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
            flowCtrl.toErrorPage();
        }
        catch(Exception ex) {
            try {
                trans.rollback();
            }
            catch(Exception e) {
                flowCtrl.getCurrentReq().setAttribute("expmsg", ex.getMessage());
            }
            // Any other exception is logged at SEVERE level and shown to the user only as exp100.
            myLog.log(LogLevel.SEVERE, ex.toString());
            flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
            flowCtrl.toErrorPage();
        }
    }

	/**
	 * 舱单第一次打开时计算费用，已计算的不重算
	 */
    private void doFirstFare(ServletCtrlUtil flowCtrl) {
        DBTranscation trans = null;
        try {
            trans = DBTranscation.getInstance();
            // The attribute read here is manifestNo, while doComputeManifest reads manifest_no.
            String mNo = (String)flowCtrl.getCurrentReq().getAttribute("manifestNo");
            fComputer.computeFaresByManifest(trans.getConn(), mNo,
                              flowCtrl.getCurrUserID(), flowCtrl.getCurrUserID(),"0");
            // Unlike doComputeManifest, no infomsg is set on success.
            trans.commit();
            flowCtrl.toNextPage();
        }
        catch(UserException ue) {
            try {
                trans.rollback();
            }
            catch(Exception ex) {
                flowCtrl.getCurrentReq().setAttribute("expmsg", ex.getMessage());
            }
            flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
            flowCtrl.toErrorPage();
        }
        catch(Exception ex) {
            try {
                trans.rollback();
            }
            catch(Exception e) {
                flowCtrl.getCurrentReq().setAttribute("expmsg", ex.getMessage());
            }
            myLog.log(LogLevel.SEVERE, ex.toString());
            flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
            flowCtrl.toErrorPage();
        }
    }

	private void doQueryPayNote(ServletCtrlUtil flowCtrl) {
		// Criteria, page and orderBy are request attributes. The criteria must hold a row, or
		// err112 follows.
		DBSets sel=(DBSets)flowCtrl.getCurrentReq().getAttribute("selCriteria");
		Integer page = (Integer) flowCtrl.getCurrentReq().getAttribute("page");
		String orderBy=(String)flowCtrl.getCurrentReq().getAttribute("orderBy");
		try{
			if(sel!=null && !sel.isEmpty())
			{
				sel.next();
				String sql="";				
				// Values are bound through args in the same order as their ? marks in the text.
				List<Object> args = new ArrayList<Object>();

				// note_no is used as a prefix here (ABC becomes ABC%), unlike doCustNoteDtList,
				// which matches anywhere in the number.
				if(!sel.getStringValue("note_no").equals(""))			 sql+=" AND p.note_no like "+bind(args, sel.getStringValue("note_no")+"%");
				// With the company flag set, payer is matched three ways as in doCustNoteDtList,
				// with the payer value bound five times. Without the flag, payer must be equal.
				if(!sel.getStringValue("company").equals("")){
					sql+= " AND (p.payer in (SELECT shot_name FROM GEN_COMPANY WHERE shot_name in (select shot_name from GEN_COMPANY where shot_name="+bind(args, sel.getStringValue("payer"))+" or chn_name ="+bind(args, sel.getStringValue("payer"))+")"+")"+
						  " or p.payer in (SELECT chn_name FROM GEN_COMPANY WHERE shot_name in "+
						  "(select shot_name from GEN_COMPANY where shot_name="+bind(args, sel.getStringValue("payer"))+" or chn_name ="+bind(args, sel.getStringValue("payer"))+")"+
						  ") or p.payer = "+bind(args, sel.getStringValue("payer"))+")";			
				}
				else if(!sel.getStringValue("payer").equals(""))		 sql+=" AND p.payer="+bind(args, sel.getStringValue("payer"));		 
				// ship_name is used as a prefix, and bl_no matches anywhere in the number.
				if(!sel.getStringValue("ship_name").equals(""))  sql+=" AND p.ship_name like "+bind(args, sel.getStringValue("ship_name")+"%");
				if(!sel.getStringValue("bl_no").equals(""))		 sql+= " AND p.bl_no like "+bind(args, "%"+sel.getStringValue("bl_no")+"%"); 
				if(!sel.getStringValue("pay_type").equals(""))   sql+=" AND p.pay_type = "+bind(args, sel.getStringValue("pay_type"));
				if(!sel.getStringValue("io_type").equals(""))	 sql+=" AND p.note_no like "+bind(args, sel.getStringValue("io_type")+"%");
				// A status list is bound item by item. Without one, notes with status C are left
				// out.
				if(!sel.getStringValue("status").equals(""))	 sql+=" AND p.status in ("+bindList(args, sel.getStringValue("status"))+")";
				else                                             sql+=" AND p.status <>'C'";
				           
				// date_sel chooses the date column as in doCustNoteDtList. The format string is
				// assembled from pieces, but it is still 'YYYY-MM-DD'.
				if(!sel.getStringValue("date_sel").equals("")){
					if(sel.getStringValue("date_sel").equals("0")){
						if(!sel.getStringValue("start_date").equals(""))
							sql+= " AND trunc(p.ship_date) >= to_date("+bind(args, sel.getStringValue("start_date"))+",'"+"YYYY-MM-DD"+"')";
						if(!sel.getStringValue("end_date").equals(""))
							sql+= " AND trunc(p.ship_date) <= to_date("+bind(args, sel.getStringValue("end_date"))+",'"+"YYYY-MM-DD"+"')";
					}else if(sel.getStringValue("date_sel").equals("1")){
						if(!sel.getStringValue("start_date").equals(""))
							sql+= " AND trunc(p.create_date) >= to_date("+bind(args, sel.getStringValue("start_date"))+",'"+"YYYY-MM-DD"+"')";
						if(!sel.getStringValue("end_date").equals(""))
							sql+= " AND trunc(p.create_date) <= to_date("+bind(args, sel.getStringValue("end_date"))+",'"+"YYYY-MM-DD"+"')";
					}else if(sel.getStringValue("date_sel").equals("2")){
						if(!sel.getStringValue("start_date").equals(""))
							sql+= " AND trunc(p.last_modi_date) >= to_date("+bind(args, sel.getStringValue("start_date"))+",'"+"YYYY-MM-DD"+"')";
						if(!sel.getStringValue("end_date").equals(""))
							sql+= " AND trunc(p.last_modi_date) <= to_date("+bind(args, sel.getStringValue("end_date"))+",'"+"YYYY-MM-DD"+"')";
					}else if(sel.getStringValue("date_sel").equals("3")){
						if(!sel.getStringValue("start_date").equals(""))
							sql+= " AND trunc(p.pay_reg_time) >= to_date("+bind(args, sel.getStringValue("start_date"))+",'"+"YYYY-MM-DD"+"')";
						if(!sel.getStringValue("end_date").equals(""))
							sql+= " AND trunc(p.pay_reg_time) <= to_date("+bind(args, sel.getStringValue("end_date"))+",'"+"YYYY-MM-DD"+"')";
					}else if(sel.getStringValue("date_sel").equals("4")){
						if(!sel.getStringValue("start_date").equals(""))
							sql+= " AND trunc(p.balance_time) >= to_date("+bind(args, sel.getStringValue("start_date"))+",'"+"YYYY-MM-DD"+"')";
						if(!sel.getStringValue("end_date").equals(""))
							sql+= " AND trunc(p.balance_time) <= to_date("+bind(args, sel.getStringValue("end_date"))+",'"+"YYYY-MM-DD"+"')";
					}else if(sel.getStringValue("date_sel").equals("5")){
						if(!sel.getStringValue("start_date").equals(""))
							sql+= " AND trunc(p.submit_date) >= to_date("+bind(args, sel.getStringValue("start_date"))+",'"+"YYYY-MM-DD"+"')";
						if(!sel.getStringValue("end_date").equals(""))
							sql+= " AND trunc(p.submit_date) <= to_date("+bind(args, sel.getStringValue("end_date"))+",'"+"YYYY-MM-DD"+"')";
					}else if(sel.getStringValue("date_sel").equals("6")){
						if(!sel.getStringValue("start_date").equals(""))
							sql+= " AND trunc(p.feedback_date) >= to_date("+bind(args, sel.getStringValue("start_date"))+",'"+"YYYY-MM-DD"+"')";
						if(!sel.getStringValue("end_date").equals(""))
							sql+= " AND trunc(p.feedback_date) <= to_date("+bind(args, sel.getStringValue("end_date"))+",'"+"YYYY-MM-DD"+"')";
					}	
				}
				if(!sel.getStringValue("user").equals("")){
					// users after the first "-" are excluded, the ones before it are included
					String user_Lst = sel.getStringValue("user");
					String user_notin_Lst = "";
					if(user_Lst.indexOf("-")>-1){
						user_notin_Lst = user_Lst.substring(user_Lst.indexOf("-")).replaceAll("-","");
						user_Lst = user_Lst.substring(0,user_Lst.indexOf("-"));
					}
					String u=sel.getStringValue("user_type");
					if(user_Lst!=null&&!user_Lst.equalsIgnoreCase("")){
						// Commas become quote-comma-quote so that bindList splits the list back
						// into one bound value per user.
						user_Lst = user_Lst.replaceAll(",","','");						
						if(u.equals("0"))
							sql+=" AND create_user in ("+bindList(args, user_Lst)+")";
						else if(u.equals("1"))
							sql+=" AND last_modi_user in ("+bindList(args, user_Lst)+")";
						else if(u.equals("3"))
							sql+=" AND pay_reg_user in ("+bindList(args, user_Lst)+")";
						else if(u.equals("4"))
							sql+=" AND balance_user in ("+bindList(args, user_Lst)+")";
					}
					if(user_notin_Lst!=null&&!user_notin_Lst.equalsIgnoreCase("")){
						user_notin_Lst = user_notin_Lst.replaceAll(",","','");											
						if(u.equals("0"))
							sql+=" AND create_user not in ("+bindList(args, user_notin_Lst)+")";
						else if(u.equals("1"))
							sql+=" AND last_modi_user not in ("+bindList(args, user_notin_Lst)+")";
						else if(u.equals("3"))
							sql+=" AND pay_reg_user not in ("+bindList(args, user_notin_Lst)+")";
						else if(u.equals("4"))
							sql+=" AND balance_user not in ("+bindList(args, user_notin_Lst)+")";
					}
				}				
				// Keeps only notes last changed, or created if never changed, by a user without a
				// company_id, by the fixed id in the literal, or by no one.
				sql+=" AND (NVL(last_modi_user,create_user) in (select user_id from sys_users where company_id is null) or NVL(last_modi_user,create_user)='CTMS' or NVL(last_modi_user,create_user) is null)";				
				// orderBy is used only if isOrderByList accepts it. The default order is
				// p.create_date.
				if(orderBy!=null && isOrderByList(orderBy))
					orderBy=" ORDER BY "+orderBy;
				else
					orderBy=" ORDER BY p.create_date";
				// The note_no IS NOT NULL condition gives the collected fragments, each of which
				// starts with AND, something to follow.
				sql="SELECT p.* FROM fms_pay_note p WHERE p.note_no IS NOT NULL"+sql;
				DBSets db = null;
				// A positive page counts the rows first. More than 15 rows are fetched one page at
				// a time through getOrderPageSets with the order clause, and record_sum is set.
				if (page!=null&&page.intValue()>0) {
					int rNum = DBTools.getCounts(sql, args.toArray());
					if (rNum > 15) {
						flowCtrl.getCurrentReq().setAttribute("record_sum",
								new Integer(rNum));
						if (orderBy != null)
							db = DBTools.getOrderPageSets(flowCtrl
									.getCurrUserID(), sql + orderBy, page, args.toArray());
						else
							db = DBTools.getPageSets(
									flowCtrl.getCurrUserID(), sql, page, args.toArray());
					} else {
						// For 15 rows or fewer, the page attribute is removed and the whole
						// ordered list is returned.
						flowCtrl.getCurrentReq().removeAttribute("page");
						db = DBTools.getDBSets(flowCtrl.getCurrUserID(),
								sql + orderBy, args.toArray());
					}
				} else {
					db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql
							+ orderBy, args.toArray());
				}			
				flowCtrl.getCurrentReq().setAttribute("payList",db);
				flowCtrl.toNextPage();				
			}
			else
				throw new  UserException("err112");
			
		}catch(UserException ue){
			flowCtrl.getCurrentReq().setAttribute("errmsg",ue.getMessage());
			flowCtrl.toErrorPage();
		}	
		
	}
	
	/**
	 * Lists the pay notes of the current user's own company. The company id must be longer than
	 * one character. Its last character is dropped and the rest is used as a prefix, so C0012
	 * matches company ids like C001%, and payers are matched by those companies' chn_name.
	 */
	private void doCustomerPayList(ServletCtrlUtil flowCtrl) {
		String company = flowCtrl.getCurrCompany();
		try{
			if(company!=null && company.length()>1){
				// The criteria arrive here as a Hashtable, not a DBSets. A missing key gives null
				// and skips its filter.
				Hashtable hs = (Hashtable)flowCtrl.getCurrentReq().getAttribute("selCriteria");
				  List<Object> args = new ArrayList<Object>();
				  String sql = "SELECT * FROM fms_pay_note WHERE payer in (SELECT chn_name FROM gen_company WHERE company_id like "+bind(args, company.substring(0,company.length()-1)+"%")+")";
  				  String status =	(String)hs.get("status"); 
				  if(status!=null) sql+=" AND status = "+bind(args, status);
			      String tmp = (String)hs.get("from_date");
				  // With status 5, the date range is ignored. Otherwise from_date and to_date
				  // bound create_date, which is compared without trunc.
				  if(tmp!=null && !"5".equalsIgnoreCase(status))    sql+=" AND create_date >= to_date("+bind(args, tmp)+",'yyyy-mm-dd')";
				  tmp = (String)hs.get("to_date");
				  if(tmp!=null && !"5".equalsIgnoreCase(status))    sql+=" AND create_date <= to_date("+bind(args, tmp)+",'yyyy-mm-dd')";
				  sql+=" order by create_date desc";
	  		      flowCtrl.getCurrentReq().setAttribute("payList",DBTools.getDBSets(flowCtrl.getCurrUserID(),sql,args.toArray()));				
			}
			// A user with no usable company id still reaches the next page, just without payList.
			flowCtrl.toNextPage();
		}catch(UserException ue){
			flowCtrl.getCurrentReq().setAttribute("errmsg",ue.getMessage());
			flowCtrl.toErrorPage();
		}	
	}
	
	

	/**
	 * One condition of a checked fare of the cancel form: a column equal to a quoted text or to a
	 * number, or a column that is null, with the blanks, brackets and AND around it.
	 */
	private static final Pattern FARE_TERM = Pattern.compile(
		"(?i)[\\s()]*(?:AND[\\s()]+)?([a-z_][\\w.]*)\\s*(?:=\\s*(?:'((?:[^']|'')*)'|(-?\\d+(?:\\.\\d+)?))|IS\\s+NULL)[\\s()]*");

	/**
	 * Reads a checked fare of the cancel form, conditions joined by AND with (!blank) for a blank
	 * (e.g. fare_cd='G001'(!blank)AND(!blank)container_no='TGHU1000001'), as the columns and values
	 * it names: gives the same conditions with each value as a ? and adds the values to args. A
	 * fare that holds anything else gives err112.
	 */
	private static String fareCondition(String fare, List<Object> args) throws UserException {
		// The pattern is a regex whose parentheses form a group, so only !blank is replaced and
		// its brackets remain. FARE_TERM's [\s()]* absorbs them:
		// fare_cd='G001'(!blank)AND(!blank)x=1 becomes fare_cd='G001'( )AND( )x=1.
		String text = fare.replaceAll("(!blank)", " "), cond = "";
		Matcher m = FARE_TERM.matcher(text);
		// Each pass must match a whole term at the current position, and m.end() moves past it.
		// Any text between or after the terms that is not itself a term fails lookingAt and gives
		// err112, so the whole string must consist of terms.
		for (int at = 0; at < text.length(); at = m.end()) {
			if (!m.region(at, text.length()).lookingAt())
				throw new UserException("err112");
			// A quoted value has its doubled quotes undone before binding, a number is bound as a
			// BigDecimal, and IS NULL becomes is null with nothing bound. For example,
			// fare_cd='G001' AND qty=2 gives fare_cd=? AND qty=?, with G001 and 2 added to args.
			cond += (cond.length() > 0 ? " AND " : "") + m.group(1) + (m.group(2) == null && m.group(3) == null ? " is null"
					: "=" + bind(args, m.group(2) != null ? m.group(2).replace("''", "'") : new java.math.BigDecimal(m.group(3))));
		}
		// An empty string never enters the loop and is refused here.
		if (cond.length() == 0)
			throw new UserException("err112");
		return cond;
	}

	private void doCancelFare(ServletCtrlUtil flowCtrl) {
		// farechk is a request attribute holding the checked fares as strings. What they mean
		// depends on blNo and manifestNo below.
		String[] fares = (String[])flowCtrl.getCurrentReq().getAttribute("farechk");
		try{
			// This is a one-row update set: status becomes C and confirm_time becomes SYSDATE.
			// fare_cd is marked as the key, and further down it is given SQL text instead of a
			// value; that text names the records to update.
			DBSets db = new DBSets();
			db.addField("status",1);
			db.addField("confirm_time",21);
			db.addPkField("fare_cd",0);
			db.newRecord();
			db.setValue("status","C");
			db.setSqlStr("confirm_time","SYSDATE");	
			String d = "";
			List<Object> args = new ArrayList<Object>();
			
			String tmp = (String)flowCtrl.getCurrentReq().getAttribute("blNo");
			// With a bill number, each checked fare becomes a subquery for the records that match
			// its conditions on that bill. The subqueries are joined by UNION, and every value,
			// including the bill number, is bound.
			if(StringUtil.noEmptyString(tmp)!=null){				
				if(fares!=null && fares.length>0)	{
					d+="SELECT record_no FROM fms_fare_record WHERE "+fareCondition(fares[0],args)+" AND bl_no="+bind(args,tmp);	
					for(int i=1;fares!=null&&i<fares.length;i++)
				    d+=" UNION SELECT record_no FROM fms_fare_record WHERE "+fareCondition(fares[i],args)+" AND bl_no="+bind(args,tmp);
				}
			}
			else{
				tmp = (String)flowCtrl.getCurrentReq().getAttribute("manifestNo");
				// With no bill and no manifest, each checked value is bound as a record number, so
				// three values give ?,?,?.
				if(StringUtil.noEmptyString(tmp)==null){
					// no B/L and no manifest: the checked values are record numbers themselves
					for(int i=0;fares!=null&&i<fares.length;i++)
						d+=bind(args,fares[i])+",";
					if(d.length()>0) d=d.substring(0,d.length()-1);
				}
				else if(fares!=null && fares.length>0){				
				    d+="SELECT record_no FROM fms_fare_record WHERE "+fareCondition(fares[0],args)+" AND manifest_no="+bind(args,tmp);
				    for(int i=1;fares!=null&&i<fares.length;i++)
					   d+=" UNION SELECT record_no FROM fms_fare_record WHERE "+fareCondition(fares[i],args)+" AND manifest_no="+bind(args,tmp);
				}
			}
			if(d.length()==0)
				throw new UserException("err112");	// no fare checked
			// the numbers of the records the checked fares name, read with their values bound (-1 names none)
			DBSets r = DBTools.getDBSets(flowCtrl.getCurrUserID(),"SELECT record_no FROM fms_fare_record WHERE record_no in ("+d+")",args.toArray());
			// The numbers found are written out as literals after -1. Records 12 and 15 give
			// -1,12,15, and no match gives just -1, so the IN list always has at least one entry.
			d="-1";
			while(r.next())
				d+=","+r.getStringValue("record_no");
			// Only records whose status is below '2', compared as text, are cancelled. Other
			// records in the list are left unchanged.
			db.setSqlStr("fare_cd","status<'2' AND record_no in ("+d+")");
			DBTools.updateDB(db,"FMS_FARE_RECORD",flowCtrl.getCurrUserID());
			flowCtrl.toNextPage();
		}catch(UserException ue){
			flowCtrl.getCurrentReq().setAttribute("errmsg",ue.getMessage());
			flowCtrl.toErrorPage();
		}
	}
	
	
	   

/**
 * Servlet actions for pay notes and their fare records. Each action reads its input from the
 * request or session through flowCtrl and ends on the next page or the error page. A UserException
 * puts its message key in errmsg; any other exception is logged and reported as expmsg "exp100".
 */
    private void doConfirmDt(ServletCtrlUtil flowCtrl) {
        String[] fares = (String[]) flowCtrl.getCurrentReq().getAttribute("farechk");
        // The pay note header comes from the payNote request attribute, and the checked values in
        // farechk are record numbers.
        DBSets payNote = (DBSets) flowCtrl.getCurrentReq().getAttribute("payNote");
        // Builds the IN list from the checked record numbers. For {"A1","B2"} the loop gives
        // "('A1','B2'," and the trim and close give "('A1','B2')". With no entries d stays "(",
        // the length check skips the trim, and the list becomes "()".
        String d = "(";
        for (int i = 0; fares != null && i < fares.length; i++) {
            // each record number is quoted as a literal so it cannot alter the statement
            d += "'" + String.valueOf(fares[i]).replace("'", "''") + "',";
        }
        // Only drops the trailing comma when the loop added at least one entry.
        if (d.length() > 2) {
            d = d.substring(0, d.length() - 1);
        }
        d += ")";
        String sql = "SELECT r.*,s.fare_name FROM fms_fare_record r,fms_fare_setup s "
                + " WHERE r.fare_cd = s.fare_cd AND r.record_no in " + d + " ORDER BY r.fare_cd";

        // preConfirmFare checks these fares, numbers the note and stores both in the session for
        // the save or confirm step.
        preConfirmFare(flowCtrl, sql, payNote);
        flowCtrl.toNextPage();
    }

    private void doCustomerFeedback(ServletCtrlUtil flowCtrl) {
        try {
            String user = flowCtrl.getCurrUserID();
            DBSets payNote = (DBSets) flowCtrl.getCurrentReq().getAttribute("payNote");
            if (payNote == null || payNote.isEmpty()) {
                throw new UserException("err112");
            }
            // Only the first row of payNote is stamped with the feedback date and user.
            payNote.isPK("note_no");
            // note_no is made the key of the update, and the two feedback fields are added before
            // next() moves to the row they are set on.
            payNote.addField("feedback_date", 20);
            payNote.addField("feedback_user", 0);

            payNote.next();
            payNote.setSqlStr("feedback_date", "SYSDATE");
            payNote.setValue("feedback_user", user);

            // The update is written directly through DBTools, outside any transaction.
            DBTools.updateDB(payNote, "FMS_PAY_NOTE", user);
            flowCtrl.getCurrentReq().setAttribute("infomsg", "inf203");
            flowCtrl.getCurrentReq().setAttribute("retVal", "OK");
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

    private void doWaitConfirm(ServletCtrlUtil flowCtrl) {
        try {
            String user = flowCtrl.getCurrUserID();
            HttpSession session = flowCtrl.getCurrentSession();
            // The note comes from the session, where doGetPayNote or a confirm step stored it, not
            // from the request.
            DBSets payNote = (DBSets) session.getAttribute("payNote");
            // Every field is set read-only, and then the fields passed to needUpdate are
            // re-enabled, so this update writes only the key and the submit fields.
            if (payNote != null && !payNote.isEmpty()) {
                Enumeration e = payNote.getFieldNames();
                while (e.hasMoreElements()) {
                    String fName = (String) e.nextElement();
                    payNote.readOnly(fName);
                }
            } else {
                throw new UserException("err112");
            }

            payNote.isPK("note_no");
            payNote.needUpdate("submit_date");
            payNote.needUpdate("submit_user");
            payNote.needUpdate("status");

            // The result of isEmpty is not used. It is called before next(), as in the other note
            // updates of this class.
            payNote.isEmpty();

            // next() moves to the first row; only that row gets the new values.
            payNote.next();
            payNote.setSqlStr("submit_date", "SYSDATE");
            payNote.setValue("submit_user", user);
            // The note gets status 5, with SYSDATE and the current user written to the submit
            // fields.
            payNote.setValue("status", "5");

            DBTools.updateDB(payNote, "FMS_PAY_NOTE", user);
            flowCtrl.getCurrentReq().setAttribute("infomsg", "inf203");
            flowCtrl.getCurrentReq().setAttribute("retVal", "OK");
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
     * Cancels the pay note and releases its fare records in one transaction. The session copies
     * are removed only after commit, so after a failure they are still there and the cancel can be
     * retried.
     */
    private void doCancelPayNote(ServletCtrlUtil flowCtrl) {
        DBTranscation trans = null;
        try {
            trans = DBTranscation.getInstance();
            String user = flowCtrl.getCurrUserID();
            HttpSession session = flowCtrl.getCurrentSession();
            // Both the note and the fares it confirmed are read from the session, as doGetPayNote
            // stores them.
            DBSets payNote = (DBSets) session.getAttribute("payNote");
            DBSets confirmFares = (DBSets) session.getAttribute("confirmFares");
            if (payNote != null && !payNote.isEmpty()) {
                Enumeration e = payNote.getFieldNames();
                while (e.hasMoreElements()) {
                    String fName = (String) e.nextElement();
                    payNote.readOnly(fName);
                }
            } else {
                throw new UserException("err112");
            }

            // note_no is the key, and only last_modi_date, last_modi_user and status are written,
            // plus remarks when a summary is added below.
            payNote.isPK("note_no");
            payNote.needUpdate("last_modi_date");
            payNote.needUpdate("last_modi_user");
            payNote.needUpdate("status");

            payNote.isEmpty();

            payNote.next();
            payNote.setSqlStr("last_modi_date", "SYSDATE");
            payNote.setValue("last_modi_user", user);
            payNote.setValue("status", "C");

            DBSets fares = null;
            // Appends a per-fare summary to remarks only when confirmFares holds rows. remarks is
            // marked for update only when statFares returns at least one row.
            if (confirmFares != null && !confirmFares.isEmpty()) {
                // statFares groups the confirmed fares by fare item. Each item is appended as
                // name:money/, so two items give A:100/ B:50/ after the fixed label.
                fares = FareComputer.statFares(confirmFares);
                String remarks = payNote.getStringValue("remarks");
                if (!fares.isEmpty()) {
                    remarks += " 费用代码:金额 - ";
                    payNote.needUpdate("remarks");
                }
                while (fares.next()) {
                    remarks += (fares.getStringValue("fare_name") + ":" + fares.getStringValue("money") + "/ ");
                }
                // Caps the text at 250 characters plus "...", so the stored value can be up to 253
                // characters long.
                if (remarks.length() > 250) {
                    remarks = remarks.substring(0, 250) + "...";
                }
                payNote.setValue("remarks", remarks);
            }

            // The note number is read after the row is positioned. It is used for the fare update
            // below and for retVal.
            String noteNo = payNote.getStringValue("note_no");

            // The pay note is written before its fare records. Both writes belong to trans and
            // become permanent only at commit.
            trans.updateDB(payNote, "FMS_PAY_NOTE", user);

            fares = new DBSets();
            fares.addPkField("record_no", 0);
            fares.addField("status", 1);
            fares.addField("note_no", 0);

            fares.newRecord();
            // record_no carries the SQL text note_no='…' instead of a single value. noteNo has its
            // quotes doubled, as in the other literals here.
            fares.setSqlStr("record_no", "note_no='" + noteNo.replace("'", "''") + "'");
            fares.setValue("note_no", "");
            // Every fare record of the note has its note_no cleared and its status set to 0.
            fares.setValue("status", "0");

            trans.updateDB(fares, "FMS_FARE_RECORD", user);
            // The note and its fare records are committed together, so a failure in either write
            // leaves both unchanged.
            trans.commit();
            session.removeAttribute("payNote");
            session.removeAttribute("confirmFares");
            flowCtrl.getCurrentReq().setAttribute("infomsg", "inf201");
            flowCtrl.getCurrentReq().setAttribute("retVal", noteNo);
            flowCtrl.toNextPage();

        } catch (UserException ue) {
            // If getInstance failed, trans is null and rollback throws. The inner catch absorbs
            // that and leaves its message in expmsg next to errmsg.
            try {
                trans.rollback();
            } catch (Exception ex) {
                flowCtrl.getCurrentReq().setAttribute("expmsg", ex.getMessage());
            }
            flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
            flowCtrl.toErrorPage();
        } catch (Exception ex) {
            // Any expmsg set by a failed rollback is replaced by "exp100" two lines below.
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
     * Returns the note to status "0" and sets all of its fare records to status "2". If payNote is
     * missing from the session, getFieldNames throws a NullPointerException, which the generic
     * handler reports as exp100.
     */
    private void doUnConfirmPayNote(ServletCtrlUtil flowCtrl) {
        DBTranscation trans = null;
        try {
            trans = DBTranscation.getInstance();
            String user = flowCtrl.getCurrUserID();
            HttpSession session = flowCtrl.getCurrentSession();
            DBSets payNote = (DBSets) session.getAttribute("payNote");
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

            // The note number is read from the positioned row and is used for the fare update
            // below.
            String noteNo = payNote.getStringValue("note_no");

            trans.updateDB(payNote, "FMS_PAY_NOTE", user);

            DBSets fares = new DBSets();
            fares.addField("status", 1);
            // note_no is the key here, so the update selects fare records by note rather than by
            // record number.
            fares.addPkField("note_no", 0);

            fares.newRecord();
            fares.setValue("note_no", noteNo);
            fares.setValue("status", "2");

            // The fare records of the note get status 2 in the same transaction as the note
            // update.
            trans.updateDB(fares, "FMS_FARE_RECORD", user);
            trans.commit();
            flowCtrl.getCurrentReq().setAttribute("infomsg", "inf202");
            flowCtrl.getCurrentReq().setAttribute("retVal", noteNo);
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
     * Restores the fare records of the note from the backup table, all in one transaction. If the
     * copy or the delete fails, everything is rolled back.
     */
    private void doUnLockPayNote(ServletCtrlUtil flowCtrl) {
        DBTranscation trans = null;
        try {
            trans = DBTranscation.getInstance();
            String user = flowCtrl.getCurrUserID();
            HttpSession session = flowCtrl.getCurrentSession();
            DBSets payNote = (DBSets) session.getAttribute("payNote");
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

            String noteNo = payNote.getStringValue("note_no");

            // The note goes back to status 0 before its records are restored.
            trans.updateDB(payNote, "FMS_PAY_NOTE", user);

            // move the backed-up fare records back into the live table
            DBSets fares = trans.getDBSets(flowCtrl.getCurrUserID(), "SELECT * FROM fms_fare_record_bak WHERE note_no='" + noteNo.replace("'", "''") + "'");
            // The quotes make this an SQL string literal, so every restored record is inserted
            // with status '2'.
            fares.setSqlStr("status", "'2'");
            trans.insertDB(fares, "FMS_FARE_RECORD", user);
            
            // Runs only after the insert, and removes the backup rows by payNote's key, note_no.
            // If the order were reversed, the rows would be gone before they were copied.
            trans.deleteDB(payNote, "FMS_FARE_RECORD_BAK", user);
            
            // The note update, the restored records and the delete of the backup rows are
            // committed together.
            trans.commit();
            
            flowCtrl.getCurrentReq().setAttribute("infomsg", "inf200");
            flowCtrl.getCurrentReq().setAttribute("retVal", noteNo);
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
     * Handles the customer note ("payNote_for_CS") and then the regular note ("payNote"). Either
     * one may be absent. If both are absent, nothing is written, yet the page still reports
     * success and retVal is "".
     */
    private void doUnLockPayNote_for_CS(ServletCtrlUtil flowCtrl) {

        DBTranscation trans = null;
        String noteNo = "";
        try {
            trans = DBTranscation.getInstance();
            String user = flowCtrl.getCurrUserID();
            HttpSession session = flowCtrl.getCurrentSession();
            DBSets payNote = (DBSets) session.getAttribute("payNote_for_CS");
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

                // noteNo is overwritten below when the regular note exists, so retVal names the
                // last note processed.
                noteNo = payNote.getStringValue("note_no");

                trans.updateDB(payNote, "FMS_PAY_NOTE_CUSTOMER", user);

                DBSets fares = trans.getDBSets(flowCtrl.getCurrUserID(), "SELECT * FROM fms_fare_record_customer_bak WHERE note_no='" + noteNo.replace("'", "''") + "'");
                // An empty backup skips both the insert and the delete, and the note status still
                // changes.
                if(fares!= null && !fares.isEmpty()){
                    fares.setSqlStr("status", "'2'");
                    trans.insertDB(fares, "FMS_FARE_RECORD_CUSTOMER", user);
                    trans.deleteDB(payNote, "FMS_FARE_RECORD_CUSTOMER_BAK", user);
                }
            }
            
            // The regular note is then processed in the same way, inside the same transaction.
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
                DBSets fares = trans.getDBSets(flowCtrl.getCurrUserID(), "SELECT * FROM fms_fare_record_bak WHERE note_no='" + noteNo.replace("'", "''") + "'");
                if(fares!=null && !fares.isEmpty()){
                    fares.setSqlStr("status", "'2'");
                    trans.insertDB(fares, "FMS_FARE_RECORD", user);
                    trans.deleteDB(payNote, "FMS_FARE_RECORD_BAK", user);
                }
            }
            // A single commit covers both notes and their records.
            trans.commit();
            flowCtrl.getCurrentReq().setAttribute("infomsg", "inf200");
            flowCtrl.getCurrentReq().setAttribute("retVal", noteNo);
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
		 * Moves an existing note to the status given by confirm_status and sets its fare records
		 * to a matching status, all in one transaction. Targets 1 and 2 give the records 3, target
		 * 3 gives 4, and target 4 gives 5 and moves the records to the backup table. A note with
		 * status C, an unchanged status or an unknown target is refused.
		 */
		private void doConfirmPayNote(ServletCtrlUtil flowCtrl){
			DBTranscation trans = null;
			try {
			    trans = DBTranscation.getInstance(); 
			    
			    String user = flowCtrl.getCurrUserID();
			    // note_no is a request parameter here. String.valueOf turns null into the text
			    // null, which matches no note and leads to err112.
			    String noteNo = flowCtrl.getCurrentReq().getParameter("note_no");
			    //SQL字符串中的单引号要转义
			    String noteNoSql = String.valueOf(noteNo).replace("'", "''");
			    //设置SQL语句，查询交费单信息
			    String sql = "select note_no,status from fms_pay_note where note_no='"+noteNoSql+"'";
			    DBSets payNote = trans.getDBSets(flowCtrl.getCurrUserID(),sql);
					// note_no is made the key before the status fields are added, so the update
					// below selects the note by its number.
					payNote.isPK("note_no");
					if (payNote.isEmpty()) //交费单不存在
						throw new UserException("err112");
					payNote.next();
					//交费单和费用历史记录的状态
					String payStatus  = flowCtrl.getCurrentReq().getParameter("confirm_status");
					String fareStatus = null;
					String retMsg = null;
					//检查交费单的状态
					if (payNote.getStringValue("status").equals("C")){//取消的，不允许修改
						throw new UserException("err219");
					}
					// Asking for the note's current status again is refused with err109.
					if (payNote.getStringValue("status").equals(payStatus)){//如果状态相同，不进行修改
						throw new UserException("err109");
					}
					//不同的状态要作不同的处理
					if ("1".equals(payStatus) || "2".equals(payStatus)){ //已到帐
						// Targets 1 and 2 give the records status 3 and only stamp the last
						// modification on the note.
						fareStatus = "3";
				        retMsg = "inf207";
				        payNote.addField("last_modi_date",21);//修改时间
						payNote.addField("last_modi_user",0);//修改人
				        payNote.setSqlStr("last_modi_date","SYSDATE");
				        payNote.setValue("last_modi_user",user);//最后修改人，更新人
						
					}else if ("3".equals(payStatus)){//已生成付款单
						// A note still at status 0 cannot move to 3 (err218) or to 4 (err220).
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
			        
			    // Settling, target 4, copies the note's records into FMS_FARE_RECORD_BAK and then
			    // deletes them from FMS_FARE_RECORD by payNote's key, note_no. The copy comes
			    // first, so nothing is deleted before it is written to the backup table.
			    if ("4".equals(payStatus)){ //如果已经结算,把FMS_FARE_RECORD的记录放到FMS_FARE_RECORD_BAK中
			        //查找费用历史记录
					sql = "SELECT * FROM fms_fare_record WHERE note_no='"+noteNoSql+"'";
					DBSets fares = trans.getDBSets(flowCtrl.getCurrUserID(),sql);
					// The quotes make '5' an SQL literal, which is applied to every copied row.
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
					// For other targets, every record of the note is updated by note_no to the new
					// fare status.
					trans.updateDB(item, "FMS_FARE_RECORD", user);
			    }
				// The commit covers the note and its records together.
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
		/**
		 * Applies the same status rules as doConfirmPayNote to the customer note, and then to the
		 * regular note with the same number, in one transaction. A note missing from one table is
		 * skipped. If neither note exists, retMsg stays null and err112 follows. A refusal on
		 * either note rolls back both.
		 */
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
			    // Pass 1 uses the *_customer tables and pass 2 the plain ones.
			    if(i==1){
			        sql = "select note_no,status from fms_pay_note_customer where note_no='" + noteNoSql + "'";
					payNote = trans.getDBSets(flowCtrl.getCurrUserID(), sql);
			    }else{
			        sql = "select note_no,status from fms_pay_note where note_no='" + noteNoSql + "'";
			        payNote = trans.getDBSets(flowCtrl.getCurrUserID(), sql);
			    }
				
				if(payNote == null || payNote.isEmpty()){continue;}
				payNote.isPK("note_no");
				// isEmpty is called again before next(), and its result is not used.
				payNote.isEmpty();
				payNote.next();
				//交费单和费用历史记录的状态
				String payStatus  = flowCtrl.getCurrentReq().getParameter("confirm_status");
				String fareStatus = null;
				//检查交费单的状态
				if (payNote.getStringValue("status").equals("C")) {//取消的，不允许修改
				    // A cancelled or unchanged status here gives a literal message naming the
				    // note, not a message key.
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
					    // When there are no records to move, continue skips to the next pass. The
					    // note's status update above is kept.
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
				
				// retMsg holds the message of the last note handled.
				if (retMsg == null) //两个交费单都不存在
					throw new UserException("err112");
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
			// noteNo is a request attribute. String.valueOf turns null into the text null, which
			// finds no note and gives err110.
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
				// A settled note, status 4, reads its records from the backup table.
				if (payNote.getStringValue("status").equals("4")) { //已经结算的，费用记录在FMS_FARE_RECORD_BAK中
				    sql = "SELECT r.*,s.fare_name FROM fms_fare_record_bak r,fms_fare_setup s "+
					   " WHERE r.fare_cd = s.fare_cd AND r.note_no ='"+ noteNoSql+"' ORDER BY r.fare_cd";
				} else { 
					sql = "SELECT r.*,s.fare_name FROM fms_fare_record r,fms_fare_setup s "+
					   " WHERE r.fare_cd = s.fare_cd AND r.note_no ='"+ noteNoSql+"' ORDER BY r.fare_cd";
				}
				DBSets db = DBTools.getDBSets(flowCtrl.getCurrUserID(),sql);
                HttpSession session = flowCtrl.getCurrentSession();
				// The note and its fares are stored in the session for the cancel, unconfirm,
				// unlock and wait-confirm actions, which read them back under these two names.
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
				// The note is looked up in both note tables through a union, and the first row
				// returned decides the status.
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
				// Customer records, labelled 客服 in fare_name, go to the session as
				// confirmFares_for_CS.
				DBSets db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql + " ORDER BY r.fare_cd");
				session.setAttribute("payNote_for_CS",payNote);
				session.setAttribute("confirmFares_for_CS",db);
								
				// Removing _customer and replacing the 客服 label with 业务 gives the same query on
				// the plain tables, whose result is stored as confirmFares. The same payNote
				// object is also stored under payNote.
				String sql1 = sql.replaceAll("_customer","").replaceAll("客服","业务");
				db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql1 + " ORDER BY r.fare_cd");				
				session.setAttribute("payNote",payNote);
				session.setAttribute("confirmFares",db);
				

				// The union of both queries, sorted by fare_cd and fare_name, is stored under the
				// _for_ALL names.
				sql += " union ("+sql1+")";
				sql = "select * from (" + sql + ")";
				db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql + " ORDER BY fare_cd,fare_name");
				session.setAttribute("payNote_for_ALL",payNote);
				session.setAttribute("confirmFares_for_ALL",db);
								
				// The request gets the combined set under confirmFares_for_CS, while the session
				// entry of that name holds only the customer records.
				flowCtrl.getCurrentReq().setAttribute("payNote_for_CS",payNote);
				flowCtrl.getCurrentReq().setAttribute("confirmFares_for_CS",db);
				flowCtrl.toNextPage();
			} catch (UserException ue) {
			    flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
				///转向错误页面
				flowCtrl.toErrorPage();
			}
		}
		/**
		 * Confirms the note prepared in the session. The note is inserted with status 1, and its
		 * fares get its number, the confirm time and status '3', all in one transaction.
		 */
		private void doDoConfirm(ServletCtrlUtil flowCtrl){
			DBTranscation trans = null;
			try {
			    trans = DBTranscation.getInstance(); 
			    
			    String user = flowCtrl.getCurrUserID();
				//取出会话中的交费单
			    HttpSession session = flowCtrl.getCurrentSession();
			    // Without a payNote in the session, addField throws a NullPointerException, which
			    // is reported as exp100.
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
				// Only confirm_time and note_no are added to the fields to update here. status was
				// marked for update when preConfirmFare stored this set.
				fares.needUpdate("confirm_time");
				fares.needUpdate("note_no");
				fares.setSqlStr("note_no","'" + noteNo + "'");
				fares.setSqlStr("confirm_time","SYSDATE");
				fares.setSqlStr("status","'3'");
				trans.updateDB(fares, "FMS_FARE_RECORD", user);
									
				trans.commit();
				// The session entries are removed only after commit, so a failed confirm can be
				// retried with the same data.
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


  /**
   * Saves the prepared note as a draft: it is inserted with status 0, and its fares get its number
   * and confirm time, in one transaction. Fare status is not set here, so a set stored by
   * preConfirmFare keeps the '2' given there. The session entries are left in place.
   */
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
      // The fares are updated after the note insert, in the same transaction.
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


  /**
   * Creates a note and one fare record for it in one transaction, from the fareRecord and payNote
   * request attributes.
   */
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
      // The note number is O, the note's pay_type and the current yyMM, followed by a 5-position
      // sequence from CodeSeqUtil. The sequence is keyed by payNote_ plus that prefix and drawn on
      // the transaction's connection. With pay_type M, the prefix is OM followed by yyMM.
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

      // record_no comes from the sequence SEQ_FMS_FARE_RECORD inside the insert. The record gets
      // status 2, the new note number, the user and SYSDATE.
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
      // The new note number is returned to the page as noteNo.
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

  /**
   * Inserts the fareRecord row when it has no record_no and updates it otherwise. No transaction
   * is used.
   */
  private void doSaveFareRecord(ServletCtrlUtil flowCtrl) {
    DBSets db = (DBSets) flowCtrl.getCurrentReq().getAttribute("fareRecord");
    try {
      if (db == null || db.isEmpty()) {
        throw new UserException("err112");
      }
      db.next();
      if (db.getStringValue("record_no").equals("")) {
        // A new record takes its number from the sequence. Its status is '1' without a note and
        // '2' with one.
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
        // user_id is set as a quoted SQL literal of the current user.
        db.setSqlStr("user_id", new StringBuffer("'").
                     append(flowCtrl.getCurrUserID()).append("'").toString());
        db.setSqlStr("record_time", "SYSDATE");
        DBTools.insertDB(db, "FMS_FARE_RECORD", flowCtrl.getCurrUserID());
      }
      else {
        // An existing record is updated by record_no, with user_id and last_modi_time stamped.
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
    // A missing voucher, or one of a single character, lists the records whose fare code starts
    // with O and whose status is below '3'.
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
        // For P vouchers, the first half lists the voucher's records that have no container. The
        // second half lists each container of the request with its records, outer-joined so that a
        // container with no record still appears with null fare columns. The rows are sorted by
        // container.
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
          // Any other voucher lists its records sorted by status.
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
    // record_no comes from the recordNo request attribute. A null value becomes the text null and
    // finds nothing.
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

  /**
   * Computes the fares of one voucher. E numbers go to doComputeCV, which is not given the
   * transaction, and P numbers go to doComputePR, which is. Any other first letter computes
   * nothing, yet the commit and the next page still happen.
   */
  private void doVoucherFare(ServletCtrlUtil flowCtrl) {
    DBTranscation trans = null;
    String reqNo;
    String payer;
    try {
      reqNo = (String) flowCtrl.getCurrentReq().getAttribute("voucherNo");
      payer = (String) flowCtrl.getCurrentReq().getAttribute("payer");
      trans = DBTranscation.getInstance();
      if (reqNo == null) {
        throw new UserException("err112");
      }
      // An empty voucher string makes charAt throw StringIndexOutOfBoundsException, which the
      // generic handler reports as exp100.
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

  /**
   * Selects unconfirmed fares, meaning no note and status 0 or 1, by the criteria in selCriteria
   * and the fare codes checked on the page. It then hands them to preConfirmFare, which checks
   * them and prepares the note.
   */
  private void doConfirm(ServletCtrlUtil flowCtrl) {
    String sql, fareCd[];
    DBSets payNote = (DBSets) flowCtrl.getCurrentReq().getAttribute("payNote");
    // The criteria are inlined as literals with their quotes doubled.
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
            append(db.getStringValue("payer").replace("'", "''")).append("' or chn_name ='").
            append(db.getStringValue("payer").replace("'", "''")).
            append("')").
            append(
                ") or r.payer in (SELECT chn_name FROM GEN_COMPANY WHERE shot_name in ").
            append("(select shot_name from GEN_COMPANY where shot_name='").
            append(db.getStringValue("payer").replace("'", "''")).append("' or chn_name ='").
            append(db.getStringValue("payer").replace("'", "''")).
            append("')").append(") or r.payer = '").append(db.getStringValue(
                "payer").replace("'", "''")).append("')").toString();
      }
      else if (!db.getStringValue("payer").equals("")) {
        sql = new StringBuffer(sql).append(" AND r.payer='").append(db.getStringValue(
            "payer").replace("'", "''")).append("'").toString();
      }
      // io_type O means records with no manifest. Other types match manifest numbers that start
      // with M followed by the type.
      if (!db.getStringValue("io_type").equals("")) {
        if (db.getStringValue("io_type").equals("O"))
          sql = new StringBuffer(sql).append(" AND r.manifest_no is null").toString();
        else
          sql = new StringBuffer(sql).append(
              " AND r.manifest_no like 'M").append(db.getStringValue("io_type").replace("'", "''")).
              append("%'").toString();
      }
      if (!db.getStringValue("manifest_no").equals("")) {
        sql = new StringBuffer(sql).append(
            " AND r.manifest_no='").append(db.getStringValue("manifest_no").replace("'", "''")).append(
            "'").toString();
      }
      // ship_id selects manifests of that ship whose voyage_no contains voyage_no. An empty voyage
      // gives %%, which matches any voyage.
      if (!db.getStringValue("ship_id").equals("")) {
        sql = new StringBuffer(sql).append(
            " AND r.manifest_no in (SELECT manifest_no FROM bms_manifest_hd WHERE ship_id='").
            append(db.getStringValue("ship_id").replace("'", "''")).append("' AND voyage_no like '%").
            append(db.getStringValue("voyage_no").replace("'", "''")).append("%')").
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
      // Only fares with status 0 or 1 can be selected here.
      sql = new
          StringBuffer(sql).append(" AND r.status in ('0','1')").
          toString();
      // restrict to the fare codes checked on the page
      fareCd = flowCtrl.getCurrentReq().getParameterValues("farechk");
      // The farechk parameters limit the result to those fare codes, so G001 and G002 give in
      // ('G001','G002').
      if (fareCd != null && fareCd.length > 0) {
        sql = new StringBuffer(sql).append("AND r.fare_cd in ('").append(fareCd[0].replace("'", "''")).
            append("'").toString();
        for (int i = 1; i < fareCd.length; i++) {
          sql = new StringBuffer(sql).append(",'").append(fareCd[i].replace("'", "''")).append("'").
              toString();
        }
        sql = new StringBuffer(sql).append(")").toString();
      }
      // note_no is null keeps out fares that are already on a note.
      sql = new StringBuffer(
          "SELECT r.*,s.fare_name,g.chn_name as ship_name FROM fms_fare_record r,fms_fare_setup s,bms_manifest_hd m,gen_ship g ").
          append(
          "WHERE r.fare_cd = s.fare_cd AND r.manifest_no=m.manifest_no(+) AND m.ship_id=g.ship_id(+) AND r.note_no is null ").
          append(sql).
          append(" ORDER BY r.fare_cd").toString();
      // user_flag keeps fares recorded by users with no company_id or by the fixed id in the
      // literal. Unlike doQueryFares, the note's users are not checked.
      if (!db.getStringValue("user_flag").equals("")) {
        sql = new StringBuffer(
            "select * from (").append(sql).append(
            ") r,fms_pay_note p where r.note_no=p.note_no(+)").
            append(
            " and (r.user_id in (select user_id from sys_users where company_id is null) or r.user_id='CTMS')").
            toString();
      }
    }
    // preConfirmFare stores the result in the session and sends its own errors to the error page.
    preConfirmFare(flowCtrl, sql, payNote);
    flowCtrl.toNextPage();
  }


    private static String quote(String value)
    {
        // Doubling single quotes keeps the value inside its SQL string literal. Null becomes an
        // empty string.
        return value == null ? "" : value.replace("'", "''");
    }

    private static String quoteList(String value)
    {
        if (value == null)
            return "";
        // Splitting on the quote-comma-quote separator with limit -1 keeps empty items, so each
        // value is escaped alone and the caller's outer quotes finish the list. For example, A','B
        // becomes in ('A','B').
        String[] items = value.split("','", -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++)
        {
            if (i > 0)
                sb.append("','");
            sb.append(quote(items[i]));
        }
        return sb.toString();
    }

    private void doQueryFares(ServletCtrlUtil flowCtrl)
    {
        String sql = "";
        // selCriteria is read as a request attribute, and only its first row is used.
        DBSets db = (DBSets)flowCtrl.getCurrentReq().getAttribute("selCriteria");
        if (!db.isEmpty())
        {
            db.next();
            // fare_cd may be a list joined by quote-comma-quote, for example G001','G002, which
            // quoteList escapes item by item.
            if( !db.getStringValue("fare_cd").equals("") )
                sql += " AND r.fare_cd in ('" + quoteList(db.getStringValue("fare_cd")) + "')";
            if( !db.getStringValue("note_no").equals("") )
                sql += " AND r.note_no='" + quote(db.getStringValue("note_no")) + "'";
            
            // When the company criterion is set, payer matches by GEN_COMPANY short name or
            // Chinese name, both resolved from the payer value, as well as by the value itself.
            if( !db.getStringValue("company").equals("") )
              sql += " AND (r.payer in (SELECT shot_name FROM GEN_COMPANY WHERE shot_name in (select shot_name from GEN_COMPANY where shot_name='" + 
                                     quote(db.getStringValue("payer")) + "' or chn_name ='" + quote(db.getStringValue("payer")) + "')" +
                        ") or r.payer in (SELECT chn_name FROM GEN_COMPANY WHERE shot_name in " +
                        "(select shot_name from GEN_COMPANY where shot_name='" + 
                        quote(db.getStringValue("payer")) + "' or chn_name ='" + quote(db.getStringValue("payer")) + "')" +
                        ") or r.payer = '" + quote(db.getStringValue("payer")) + "')";            
                      
            else if( !db.getStringValue("payer").equals("") )   
               sql += " AND r.payer='" + quote(db.getStringValue("payer")) + "'";        
            if( !db.getStringValue("io_type").equals("") ) {
            	if ( db.getStringValue("io_type").equals("O") )
            		sql += " AND r.manifest_no is null";
            	else
                    sql += " AND r.manifest_no like 'M" + quote(db.getStringValue("io_type")) + "%'";
            }

            if( !db.getStringValue("manifest_no").equals("") )
                sql += " AND r.manifest_no='" + quote(db.getStringValue("manifest_no")) + "'";
            if( !db.getStringValue("ship_id").equals("") )
            {
                sql += " AND r.manifest_no in (SELECT manifest_no" +
                      " FROM bms_manifest_hd WHERE ship_id='" + quote(db.getStringValue("ship_id")) +
                      "' AND voyage_no like '%" + quote(db.getStringValue("voyage_no")) + "%')";
               
            }
            if( !db.getStringValue("bl_no").equals("") )
                  sql += " AND r.bl_no like '%" + quote(db.getStringValue("bl_no")) + "%'";
            if( !db.getStringValue("voucher_no").equals("") )
                sql += " AND r.voucher_no='" + quote(db.getStringValue("voucher_no")) + "'";
            if( !db.getStringValue("money_type").equals("") )
                sql += " AND r.money_type='"+quote(db.getStringValue("money_type"))+"'";
            if( !db.getStringValue("opa_type").equals("") )
                sql += " AND s.opa_type='"+quote(db.getStringValue("opa_type"))+"'";
            if( !db.getStringValue("container_no").equals("") )
                sql += " AND r.container_no like '" + quote(db.getStringValue("container_no")) + "%'";
            
            if( !db.getStringValue("start_date").equals("") )
                sql += " AND trunc(r.fare_date) >= to_date('" + quote(db.getStringValue("start_date")) + "','YYYY-MM-DD')";
            if( !db.getStringValue("end_date").equals("") )
                sql += " AND trunc(r.fare_date) <= to_date('" + quote(db.getStringValue("end_date")) + "','YYYY-MM-DD')";
            if( !db.getStringValue("status").equals("") ) {
            	// Status A means every status except C. Any other value is read as a quoted list.
            	if (!db.getStringValue("status").equals("A"))
            	    sql += " AND r.status in ('" + quoteList(db.getStringValue("status")) + "')";
            	else
            		sql += " AND r.status <> 'C'";
            }
            // This excludes zero fare values. Records with a null fare_value fail both comparisons
            // as well.
            if( !db.getStringValue("no_zero_fare").equals("") )
                sql += " AND (r.fare_value < 0 or r.fare_value > 0)"; 

            // The criteria are collected first and spliced in here, which is why every fragment
            // starts with " AND". The (+) outer joins keep records that have no manifest or ship.
            sql = "SELECT r.*,s.fare_name,g.chn_name as ship_name FROM fms_fare_record r,fms_fare_setup s,bms_manifest_hd m,gen_ship g" +
                  " WHERE r.fare_cd = s.fare_cd AND r.manifest_no=m.manifest_no(+) AND m.ship_id=g.ship_id(+) " + sql +
                  " ORDER BY r.payer,r.manifest_no,r.bl_no,r.container_no";
            if (db.getStringValue("user_flag").equals(""))
            	;
            else
            {
            	// A non-empty user_flag wraps the query. It keeps only records whose user has no
            	// company_id or is CTMS. It also requires the note's last modifier (or its creator
            	// if never modified) to meet the same test, or the record to have no note.
            	sql = "select * from ("+sql+") r,fms_pay_note p where r.note_no=p.note_no(+)"
            	      + " and (r.user_id in (select user_id from sys_users where company_id is null)"
            	      + " or r.user_id='CTMS')";
            	sql = sql + " AND (NVL(p.last_modi_user,p.create_user) in (select user_id from sys_users where company_id is null)"
          	      + " or NVL(p.last_modi_user,p.create_user)='CTMS' or NVL(p.last_modi_user,p.create_user) is null)";
            }
        }
        try
        {
            // fareList holds the result. A query error goes to the error page instead.
            flowCtrl.getCurrentReq().setAttribute("fareList", DBTools.getDBSets(flowCtrl.getCurrUserID(),sql));
            flowCtrl.toNextPage();
        }
        catch (UserException ue)
        {
            flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
            flowCtrl.toErrorPage();
        }
    }

    
    
    /**
     * Sums fare values per fare, status, note, currency, user and payer for the given criteria,
     * and returns the result as fareList.
     */
    private void doStatFares(ServletCtrlUtil flowCtrl)
    {
       String sql = "";
        DBSets db = (DBSets)flowCtrl.getCurrentReq().getAttribute("selCriteria");
        if (!db.isEmpty())
        {
            db.next();
            
            if( !db.getStringValue("company").equals("") )
                sql += " AND (r.payer in (SELECT shot_name FROM GEN_COMPANY WHERE shot_name in (select shot_name from GEN_COMPANY where shot_name='" + 
                 		       quote(db.getStringValue("payer")) + "' or chn_name ='" + quote(db.getStringValue("payer")) + "')" +
               		            ") or r.payer in (SELECT chn_name FROM GEN_COMPANY WHERE shot_name in " +
                		        "(select shot_name from GEN_COMPANY where shot_name='" + 
                		        quote(db.getStringValue("payer")) + "' or chn_name ='" + quote(db.getStringValue("payer")) + "')" +
               		            ") or r.payer = '" + quote(db.getStringValue("payer")) + "')";            
                           
            else if( !db.getStringValue("payer").equals("") )
                sql += " AND r.payer='" + quote(db.getStringValue("payer")) + "'";
            // like_payer adds a substring match on payer alongside the exact payer filters above.
            if( !db.getStringValue("like_payer").equals("") )
            	sql += " AND r.payer like '%" + quote(db.getStringValue("like_payer")) + "%'";
            
            if( !db.getStringValue("io_type").equals("") ) {
            	// Type O selects records with no manifest. Other types match manifest numbers that
            	// start with M followed by the type.
            	if ( db.getStringValue("io_type").equals("O") )
            		sql += " AND r.manifest_no is null";
            	else
                    sql += " AND r.manifest_no like 'M" + quote(db.getStringValue("io_type")) + "%'";
            }
            if( !db.getStringValue("manifest_no").equals("") )
                sql += " AND r.manifest_no='" + quote(db.getStringValue("manifest_no")) + "'";
            if( !db.getStringValue("ship_id").equals("") )
                sql += " AND r.manifest_no in (SELECT manifest_no" +
                       " FROM bms_manifest_hd WHERE ship_id='" + quote(db.getStringValue("ship_id")) +
                       "' AND voyage_no like '%" + quote(db.getStringValue("voyage_no")) + "%')";

            if( !db.getStringValue("bl_no").equals("") )
                sql += " AND r.bl_no like '%" + quote(db.getStringValue("bl_no")) + "%'";
            if( !db.getStringValue("voucher_no").equals("") )
              sql += " AND r.voucher_no='" + quote(db.getStringValue("voucher_no")) + "'";
            if( !db.getStringValue("money_type").equals("") )
              sql += " AND r.money_type='"+quote(db.getStringValue("money_type"))+"'";
            if( !db.getStringValue("opa_type").equals("") )
              sql += " AND s.opa_type='"+quote(db.getStringValue("opa_type"))+"'";
            if( !db.getStringValue("container_no").equals("") )
              sql += " AND r.container_no like '" + quote(db.getStringValue("container_no")) + "%'";
          
            // The start bound compares fare_date without trunc. Since to_date gives the start of
            // that day, the whole start day is still included.
            if( !db.getStringValue("start_date").equals("") )
                sql += " AND r.fare_date >= to_date('" + quote(db.getStringValue("start_date")) + "','YYYY-MM-DD')";
            if( !db.getStringValue("end_date").equals("") )
                sql += " AND trunc(r.fare_date) <= to_date('" + quote(db.getStringValue("end_date")) + "','YYYY-MM-DD')";
           if( !db.getStringValue("status").equals("") ) {
            	if (!db.getStringValue("status").equals("A"))
            	    sql += " AND r.status in ('" + quoteList(db.getStringValue("status")) + "')";
            	else
            		sql += " AND r.status <> 'C'";
            }
            if( !db.getStringValue("no_zero_fare").equals("") )
                sql += " AND (r.fare_value < 0 or r.fare_value > 0)";

            // A fare with no value is grouped under a fixed money_type label instead of its
            // currency, and it adds zero to the sum. The GROUP BY repeats the same decode so each
            // row matches its group.
            sql = "SELECT r.fare_cd,s.fare_name,r.status,r.note_no,decode(r.fare_value,null,'待录入',r.money_type) as money_type,r.user_id,r.payer,sum(decode(r.fare_value,null,0,r.fare_value)) as fare_value" +
                  " FROM fms_fare_record r,fms_fare_setup s" +
                  " WHERE r.fare_cd = s.fare_cd " + sql +
                  " GROUP BY r.fare_cd,s.fare_name,r.status,r.note_no,decode(r.fare_value,null,'待录入',r.money_type),r.user_id,r.payer" +
                  " ORDER BY r.payer,r.status,r.fare_cd";
            if (db.getStringValue("user_flag").equals(""))
            	;
            else
            {
            	sql = "select * from ("+sql+") r,fms_pay_note p where r.note_no=p.note_no(+)"
            	      + " and (r.user_id in (select user_id from sys_users where company_id is null)"
            	      + " or r.user_id='CTMS')";
            	sql = sql + " AND (NVL(p.last_modi_user,p.create_user) in (select user_id from sys_users where company_id is null)"
          	      + " or NVL(p.last_modi_user,p.create_user)='CTMS' or NVL(p.last_modi_user,p.create_user) is null)";
            }            
        }
        try
        {
            // The result replaces any earlier fareList in the request.
            flowCtrl.getCurrentReq().setAttribute("fareList", DBTools.getDBSets(flowCtrl.getCurrUserID(),sql));
            flowCtrl.toNextPage();
        }
        catch (UserException ue)
        {
            flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
            flowCtrl.toErrorPage();
        }
    }
    

  
    
    /**
     * Checks the selected fares, gives the pay note a new number and ship header, and stores the
     * fares and the note in the session for the confirm step.
     */
    private void preConfirmFare(ServletCtrlUtil flowCtrl, String sql,DBSets payNote)
    {
        try
        {
          DBSets db;
         // The fares come from the caller's SQL, which has already applied the selection.
         db = DBTools.getDBSets(flowCtrl.getCurrUserID(),sql);
          // An empty fare selection and an empty pay note both report err112.
          if (db.isEmpty())
            throw new UserException("err112");

          if (payNote.isEmpty())
            throw new UserException("err112");
          
            String mNo = "";
            // A fare that already carries a note number adds its fare name once to the err212
            // message. This check runs only after the loop. A fare with an empty value aborts at
            // once with err217.
            while (db.next())
            {
                if (!db.getStringValue("note_no").equals(""))
                    if (mNo.indexOf(db.getStringValue("fare_name")) == -1)
                        mNo += db.getStringValue("fare_name") + ',';
                if (!db.getStringValue("fare_value").equals(""))
                    ;
                else
                    throw new UserException("err217");
            }
            if (mNo.length() > 0)
                throw new UserException("err212&" + mNo);
         
          // The result of isEmpty is unused. It and next() are called before the field loop, as in
          // the other updates.
          db.isEmpty();
          db.next();
          
          payNote.next();
          String manifestNo= flowCtrl.getParameter("manifest_no");
          // Without a manifest_no parameter, the manifest is looked up from the note's bill of
          // lading. If there is no match, it stays empty.
          if(manifestNo == null && !payNote.getStringValue("bl_no").equals("") )
          {
              DBSets t = DBTools.getDBSets(flowCtrl.getCurrUserID(),"SELECT manifest_no FROM bms_bill_lading WHERE bl_no='"+quote(payNote.getStringValue("bl_no"))+"'");
              if(!t.isEmpty())
              { 
                  t.next(); 
                  manifestNo = t.getStringValue("manifest_no");
              }
          }
          if (manifestNo == null)
              manifestNo = "";
          String bNo= flowCtrl.getParameter("berth_in");         
          if (bNo == null)
              bNo = "";
          if (manifestNo.length()>2) {// manifest fare
              mNo = "" + manifestNo.charAt(1);// second char, I or E                  
          } else {
              if (!bNo.equals("")) { // berth fare
                  mNo = "S";
              } else { // no manifest or berth: the note covers the date range
                  // With no manifest or berth, the note is labelled with the requested date range
                  // and dated at end_date.
                  mNo = "M";
                  payNote.setValue("pay_type","M"); 
                  payNote.addField("ship_name", 0);
                  payNote.setValue("ship_name", flowCtrl.getParameter("start_date")+ " ~ " + flowCtrl.getParameter("end_date"));                  
                  payNote.addField("ship_date", 20);
                  payNote.setValue("ship_date",DateUtil.strToTimestamp(flowCtrl.getParameter("end_date")));
              }
          }
          // pay_type defaults to M before it becomes part of the note number.
          if(payNote.getStringValue("pay_type").equals(""))           
              payNote.setValue("pay_type","M");                      
          // The note number is the prefix, then pay_type, then yyMM, then a sequence from
          // CodeSeqUtil keyed by "payNote_" plus that text with a length argument of 5. So each
          // prefix and month draws from its own counter. For manifest MI123 with pay_type M the
          // key text is IMyyMM.
          mNo += payNote.getStringValue("pay_type") + DateUtil.getNowStr("yyMM");
          // getPK is called here without a connection, unlike the single-record saves, which pass
          // the transaction's connection.
          payNote.setValue("note_no", mNo+CodeSeqUtil.getPK("payNote_" + mNo,5));
         
          // All fields are marked read-only first, then status is re-enabled, record_no is marked
          // as the key and status is set to the SQL literal '2'. The order matters because the
          // read-only loop would otherwise cover status too.
          Enumeration e = db.getFieldNames();
          String fName;
          while (e.hasMoreElements())
          {
            fName = (String)e.nextElement();
            db.readOnly(fName);
          }
          db.needUpdate("status");
          db.isPK("record_no");
          
            db.setSqlStr("status","'2'");
            
            HttpSession session = flowCtrl.getCurrentSession();
            // The confirm step reads these fares from the session, so they must be stored before
            // the note fields are filled in.
            session.setAttribute("confirmFares", db);
           
            
            //get payNote's values
            if (!db.isEmpty())
            {
                sql = "";
                // The ship header comes from the manifest, or else from the berth record. In the
                // date-range case sql stays empty and the values set above are kept.
                if (!manifestNo.equals("")) {
                    sql = "SELECT S.chn_name||'/'||M.voyage_no as ship_name,NVL(st_date,ar_date) as ship_date"
                            + " FROM bms_manifest_hd M,gen_ship S"
                            + " WHERE M.ship_id=S.ship_id(+) AND M.manifest_no='"
                            + quote(manifestNo) + "'";
                } else if (!bNo.equals("")) {
                    sql = "SELECT S.chn_name as ship_name,in_date as ship_date"
                            + " FROM bms_berth_act M,gen_ship S"
                            + " WHERE M.ship_id=S.ship_id AND M.berth_in='"
                            + quote(bNo) + "'";
                }
                if (!sql.equals(""))
                {
                  DBSets bHead = DBTools.getDBSets(flowCtrl.getCurrUserID(),sql);
                  bHead.next();
                  
                  // The fields are added before moving to the first row so that the setValue calls
                  // below have somewhere to write.
                  payNote.addField("ship_name", 0);
                  payNote.addField("ship_date", 20);
                  
                  payNote.isEmpty(); //initial
                  payNote.next();
                  
                  payNote.setValue("ship_name", bHead.getValue("ship_name"));
                  payNote.setValue("ship_date", bHead.getValue("ship_date"));
                }
            }
            
            // cargo_desc holds every goods description joined by spaces, then a slash and the
            // first container, with "..." if there are more. For example, goods A and B with
            // containers C1 and C2 give "A B/C1...".
            if( !payNote.getStringValue("bl_no").equals("") )  {
                 payNote.addField("cargo_desc", 0);
                 String cargoDesc = "";
                 DBSets t = DBTools.getDBSets(flowCtrl.getCurrUserID(),"SELECT goods_desc FROM bms_bl_cargo_dt WHERE bl_no='"+quote(payNote.getStringValue("bl_no"))+"'");
                 if(!t.isEmpty())
                 {
                   t.next();
                   cargoDesc = t.getStringValue("goods_desc");
                   while(t.next())
                     cargoDesc += " "+t.getStringValue("goods_desc");
                 }
                 t = DBTools.getDBSets(flowCtrl.getCurrUserID(),"SELECT container_no FROM bms_bl_containers_dt WHERE bl_no='"+quote(payNote.getStringValue("bl_no"))+"'");
                 if(!t.isEmpty())
                 {
                   t.next();
                   cargoDesc += "/"+t.getStringValue("container_no");
                   if(t.next()) cargoDesc += "...";
                 }
                 payNote.setValue("cargo_desc", cargoDesc);
               }
            
            // The completed note is stored as payNote, which the save, confirm and cancel steps
            // read.
            session.setAttribute("payNote", payNote);
        }
        catch (UserException ue)
        {
            flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
            flowCtrl.toErrorPage();
        }
        catch (Exception ex)
        {
            // Any other exception is logged and shown as the generic exp100.
            myLog.log(LogLevel.SEVERE,ex.toString());
            ex.printStackTrace();
            flowCtrl.getCurrentReq().setAttribute("expmsg","exp100");
            flowCtrl.toErrorPage();
        }
    }
     
	
	/**
	 * 按舱单号计算堆场费用
	 */
	private void doComputeCyFareByExManifest(ServletCtrlUtil flowCtrl) {
		// Computes yard fares for the manifest in the manifest_no attribute in one transaction,
		// and reports inf157 with the tips text, as doComputeManifest does.
		DBTranscation trans=null;
		try {
			trans = DBTranscation.getInstance();
			String mNo = (String) flowCtrl.getCurrentReq().getAttribute("manifest_no");
			String userId = flowCtrl.getCurrUserID();
			fComputer.computeCyFaresByExManifest(trans.getConn(),mNo,userId);
			trans.commit();
            flowCtrl.getCurrentReq().setAttribute("infomsg","inf157");
            flowCtrl.getCurrentReq().setAttribute("infomsg",fComputer.FARE_COMPUTER_TIPS+"\n#"+flowCtrl.getCurrentReq().getAttribute("infomsg"));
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
			myLog.log(LogLevel.SEVERE,ex.toString());
			flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
			flowCtrl.toErrorPage();
		}
	}

	/**
	 * 按凭证号计算费用
	 */
	private void doVoucherFare_for_CS(ServletCtrlUtil flowCtrl) {
		// E vouchers use the customer computation doComputeCV_for_CS. P vouchers use the same
		// doComputePR as the plain action. An empty string or another prefix behaves as in
		// doVoucherFare.
		DBTranscation trans=null;
		try {
			String reqNo = (String) flowCtrl.getCurrentReq().getAttribute("voucherNo");
			String payer = (String) flowCtrl.getCurrentReq().getAttribute("payer");
			trans = DBTranscation.getInstance();
			if(reqNo==null)throw new UserException("err112");
			if(reqNo.charAt(0)=='E'){
				fComputer.doComputeCV_for_CS(reqNo,payer,flowCtrl.getCurrUserID());
			}
			else if(reqNo.charAt(0)=='P'){
				fComputer.doComputePR(trans,reqNo,payer,flowCtrl.getCurrUserID());
			}
			trans.commit();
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
			myLog.log(LogLevel.SEVERE,ex.toString());
			ex.printStackTrace();
			flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
			flowCtrl.toErrorPage();
		}
	}
	
	/**
	 * 按凭证号查询费用记录
	 */
	private void doOpenByVoucher_for_CS(ServletCtrlUtil flowCtrl){
		String vNo=(String)flowCtrl.getCurrentReq().getAttribute("voucherNo");
		try{
			String sql = "";
			// A voucher of at least two characters is looked up in the customer table. Otherwise
			// the customer records with O fare codes and status below '3' are listed.
			if(vNo!=null&&vNo.length()>1){
				if(vNo.startsWith("P")){
					sql = new StringBuffer()
					.append("SELECT null as container,r.*,s.fare_name||'(客服)' as fare_name")
					.append(" FROM fms_fare_record_customer r,fms_fare_setup s")
					.append(" where r.fare_cd=s.fare_cd AND voucher_no = '")
					.append(vNo.replace("'", "''")).append("' and container_no is null UNION ")
					.append("SELECT d.container_no as container,r.*,s.fare_name||'(客服)' as fare_name ")
					.append("FROM (select * from fms_fare_record_customer where voucher_no = '").append(vNo.replace("'", "''")).append("') r,")
					.append("(select * from bms_proxy_container_dt where req_no='").append(vNo.replace("'", "''")).append("') d,")
					.append("fms_fare_setup s ")
					.append("WHERE d.container_no=r.container_no(+) and r.fare_cd=s.fare_cd(+)")
					.toString();
				}
				else {
					sql = new StringBuffer()
					.append("SELECT r.*,s.fare_name||'(客服)' as fare_name")
					.append(" FROM fms_fare_record_customer r,fms_fare_setup s ")
					.append(" WHERE r.fare_cd = s.fare_cd ")
					.append(" AND r.voucher_no = '").append(vNo.replace("'", "''")).append("'")
					.toString();
				}
			}else {
				/**
				 * 未指定凭证号时，显示状态小于3的O类费用
				 */
				sql = "SELECT r.*,s.fare_name||'(客服)' as fare_name"
					+ " FROM fms_fare_record_customer r,fms_fare_setup s "
					+ " WHERE r.fare_cd = s.fare_cd AND r.status < '3'"
					+ " AND r.fare_cd like 'O%'";
			}
			
			/**
			 * 客服开单与业务开单记录合并显示
			 */
			sql = sql 
				+ " union (" 
				+ sql.replaceAll("_customer", "").replaceAll("客服", "业务") 
				+ ")";
			
			/**
			 * 按状态排列
			 */
			sql = "select * "
				+ "FROM (" + sql + ")"
				+ " ORDER BY status";
			
			flowCtrl.getCurrentReq().setAttribute("fareList_for_CS",DBTools.getDBSets(flowCtrl.getCurrUserID(),sql));
			flowCtrl.toNextPage();
		}catch(UserException ue){
			flowCtrl.getCurrentReq().setAttribute("errmsg",ue.getMessage());
			flowCtrl.toErrorPage();
		}
	}
	
	/**
	 * 保存客服费用记录：无记录号时新增，否则修改
	 */
	private void doSaveFareRecord_for_CS(ServletCtrlUtil flowCtrl){
		// Applies the same insert-or-update rule as doSaveFareRecord, on FMS_FARE_RECORD_CUSTOMER
		// with its own sequence. The record comes from the fareRecord_for_CS attribute.
		DBSets db=(DBSets)flowCtrl.getCurrentReq().getAttribute("fareRecord_for_CS");
		try{
	        if(db==null||db.isEmpty())throw new UserException("err112");
			db.next();
			if(db.getStringValue("record_no").equals("")){
				db.setSqlStr("record_no","SEQ_FMS_FARE_RECORD_CUSTOMER.nextVal");
				db.addField("status",1);
				if(db.getStringValue("note_no").equals(""))
					db.setSqlStr("status","'1'");
				else
					db.setSqlStr("status","'2'");
				db.addField("user_id",0);
                db.addField("record_time",21);
				db.setSqlStr("user_id","'"+flowCtrl.getCurrUserID()+"'");
				db.setSqlStr("record_time","SYSDATE");
				DBTools.insertDB(db,"FMS_FARE_RECORD_CUSTOMER",flowCtrl.getCurrUserID());
			}else {
				db.isPK("record_no");
				db.addField("user_id",0);
				db.addField("last_modi_time",21);
				db.setSqlStr("user_id","'"+flowCtrl.getCurrUserID()+"'");
				db.setSqlStr("last_modi_time","SYSDATE");
				DBTools.updateDB(db,"FMS_FARE_RECORD_CUSTOMER",flowCtrl.getCurrUserID());
			}
			flowCtrl.getCurrentReq().setAttribute("retVal",db.getStringValue("record_no"));
			flowCtrl.getCurrentReq().setAttribute("infomsg","inf100");
			flowCtrl.toNextPage();
		}catch(UserException ue){
			flowCtrl.getCurrentReq().setAttribute("errmsg",ue.getMessage());
			flowCtrl.toErrorPage();
		}
	}
	
	/**
	 * 新建单条客服费用记录，并准备可选的费用项目
	 */
	private void doSingleNew_for_CS(ServletCtrlUtil flowCtrl){
		// Mirrors doSingleNew, but uses the _for_CS attribute names for the prepared row and the
		// fare list.
		try{
			String vNo=flowCtrl.getParameter("voucher_no");
			String blNo=flowCtrl.getParameter("bl_no"); 
			String berthNo=flowCtrl.getParameter("berth_in");
			String noteNo=flowCtrl.getParameter("note_no");
			DBSets db=new DBSets();
			db.addField("voucher_no",0);
			db.addField("berth_in",0);
			db.addField("container_no",0);
			db.addField("condition",0);
			db.addField("bl_no",0);
			db.addField("manifest_no",0);
			db.addField("fare_date",20);
			db.addField("note_no",0);
			db.newRecord();
			if(vNo!=null&&!vNo.equals("")){
				DBSets t;
				if(vNo.startsWith("E")){
					t=DBTools.getDBSets(flowCtrl.getCurrUserID(),"SELECT E.*,B.manifest_no,B.dt_type,G.ct_size,G.ct_type FROM yms_equipment_receipt E,bms_bill_lading B,gen_container G WHERE E.bl_no=B.bl_no(+) AND G.container_no=E.container_no AND E.req_no='"+vNo.replace("'", "''")+"'");  
					if(t.isEmpty())throw new UserException("err112");
					t.next();
					db.setValue("voucher_no",vNo);
					db.setValue("container_no",t.getStringValue("container_no"));
					db.setValue("bl_no",t.getStringValue("bl_no")+";");
					db.setValue("manifest_no",t.getStringValue("manifest_no"));
					db.setValue("fare_date",t.getValue("req_date"));
					db.setValue("condition",t.getStringValue("dt_type")+";"+t.getStringValue("ct_size")+";"+t.getStringValue("ct_type")+";");
					// For E vouchers, the offered fares leave out fare code Q003.
					t=DBTools.getDBSets(flowCtrl.getCurrUserID(),"SELECT * FROM fms_fare_setup WHERE opa_type in ('Q','O') AND FARE_CD NOT IN ('Q003') ORDER BY fare_cd");
					flowCtrl.getCurrentReq().setAttribute("fareLst_for_CS",t);
				}else if(vNo.startsWith("P")){
					t=DBTools.getDBSets(flowCtrl.getCurrUserID(),"SELECT R.bl_no,R.opa_date,R.proxy_type,B.manifest_no,B.dt_type FROM bms_proxy_req R,bms_bill_lading B WHERE R.bl_no=B.bl_no(+) AND R.req_no='"+vNo.replace("'", "''")+"'");
					if(t.isEmpty())throw new UserException("err112");
					t.next();
					db.setValue("voucher_no",vNo);
					db.setValue("bl_no",t.getStringValue("bl_no")+";");
					db.setValue("manifest_no",t.getStringValue("manifest_no"));
					db.setValue("fare_date",t.getValue("opa_date"));
					if(t.getStringValue("proxy_type").equals("C")){
						String[] ctNos=flowCtrl.getCurrentReq().getParameterValues("container_no");
						if(ctNos!=null&&ctNos.length>0){
							// Builds a quoted IN list from the container parameters, for example
							// ('C1','C2').
							String c="('"+ctNos[0].replace("'", "''");
							for(int i=1;i<ctNos.length;i++)
								c+="','"+ctNos[i].replace("'", "''");
							c+="')";
							DBSets ct=DBTools.getDBSets(flowCtrl.getCurrUserID(),"SELECT container_no,ct_size,ct_type FROM gen_container WHERE container_no in "+c);
							if(!ct.isEmpty()){
								ct.next();
								db.setValue("container_no",ct.getStringValue("container_no"));
								db.setValue("condition",t.getStringValue("dt_type")+";"+ct.getStringValue("ct_size")+";"+ct.getStringValue("ct_type")+";");
								c="";
								while(ct.next()){
									c+=ct.getStringValue("container_no")+"|"+t.getStringValue("dt_type")+";"+ct.getStringValue("ct_size")+";"+ct.getStringValue("ct_type")+";|";
								}
								if(!c.equals(""))
									flowCtrl.getCurrentReq().setAttribute("multiContainer",c);
							}
						}
					}
					t=DBTools.getDBSets(flowCtrl.getCurrUserID(),"SELECT * FROM fms_fare_setup WHERE opa_type in ('C','O') ORDER BY fare_cd");
					flowCtrl.getCurrentReq().setAttribute("fareLst_for_CS",t);
				}
			}
			if(blNo!=null&&!blNo.equals("")){
				
				DBSets t;
				t=DBTools.getDBSets(flowCtrl.getCurrUserID(),"SELECT M.manifest_no,B.dt_type,NVL(M.ar_date,M.st_date) as bl_date FROM bms_manifest_hd M,bms_bill_lading B WHERE M.manifest_no=B.manifest_no AND B.bl_no='"+blNo.replace("'", "''")+"'");
				if(t.isEmpty())throw new UserException("err112");
				t.next();
				db.setValue("bl_no",blNo+";");
				db.setValue("manifest_no",t.getStringValue("manifest_no"));
				db.setValue("fare_date",t.getValue("bl_date"));
				
				String[] ctNos=flowCtrl.getCurrentReq().getParameterValues("container_no");
				if(ctNos!=null&&ctNos.length>0){
					String c="('"+ctNos[0].replace("'", "''");
					for(int i=1;i<ctNos.length;i++)
						c+="','"+ctNos[i].replace("'", "''");
					c+="')";
					DBSets ct=DBTools.getDBSets(flowCtrl.getCurrUserID(),"SELECT container_no,ct_size,ct_type FROM gen_container WHERE container_no in "+c);
					if(!ct.isEmpty()){
						ct.next();
						db.setValue("container_no",ct.getStringValue("container_no"));
						db.setValue("condition",t.getStringValue("dt_type")+";"+ct.getStringValue("ct_size")+";"+ct.getStringValue("ct_type")+";");
						c="";
						while(ct.next()){
							c+=ct.getStringValue("container_no")+"|"+t.getStringValue("dt_type")+";"+ct.getStringValue("ct_size")+";"+ct.getStringValue("ct_type")+";|";
						}
						if(!c.equals(""))
							flowCtrl.getCurrentReq().setAttribute("multiContainer",c);
					}
				}
				
				t=DBTools.getDBSets(flowCtrl.getCurrUserID(),"SELECT * FROM fms_fare_setup WHERE opa_type in ('Z','Q','G','C','O') ORDER BY fare_cd");
				flowCtrl.getCurrentReq().setAttribute("fareLst_for_CS",t);
			}else if(berthNo!=null&&!berthNo.equals("")){
				db.setValue("berth_in",berthNo);
				DBSets t=DBTools.getDBSets(flowCtrl.getCurrUserID(),"SELECT in_date FROM bms_berth_act WHERE berth_in='"+berthNo.replace("'", "''")+"'");
				if(t.isEmpty())throw new UserException("err112");
				t.next();
				db.setValue("fare_date",t.getValue("in_date"));
				t=DBTools.getDBSets(flowCtrl.getCurrUserID(),"SELECT * FROM fms_fare_setup WHERE opa_type in ('K','O') ORDER BY fare_cd");
				flowCtrl.getCurrentReq().setAttribute("fareLst_for_CS",t);
			}else if(noteNo!=null&&!noteNo.equals("")){
				db.setValue("note_no",noteNo);
				DBSets t=DBTools.getDBSets(flowCtrl.getCurrUserID(),"SELECT * FROM fms_fare_setup WHERE opa_type in ('O') ORDER BY fare_cd");
				flowCtrl.getCurrentReq().setAttribute("fareLst_for_CS",t);
			}else if(vNo==null||vNo.equals(""))throw new UserException("err112");
			
			/**
			 * 补入日期
			 */
			if (blNo!=null&&!blNo.equals("")) {
				DBSets t;
				t=DBTools.getDBSets(flowCtrl.getCurrUserID(),"SELECT M.manifest_no,B.dt_type,NVL(M.ar_date,M.st_date) as bl_date FROM bms_manifest_hd M,bms_bill_lading B WHERE M.manifest_no=B.manifest_no AND B.bl_no='"+blNo.replace("'", "''")+"'");
				if (t!=null&&!t.isEmpty()){
					t.next();
					db.setValue("fare_date",t.getValue("bl_date"));
				}
			}
			
			flowCtrl.getCurrentReq().setAttribute("fareRecord_for_CS",db);
			flowCtrl.toNextPage();
		}catch(UserException ue){
			flowCtrl.getCurrentReq().setAttribute("errmsg",ue.getMessage());
			flowCtrl.toErrorPage();
		}
	}
	
	/**
	 * 按记录号打开费用记录
	 */
    private void doOpenSingle_for_CS(ServletCtrlUtil flowCtrl){
        // Looks the record number up in the customer record table.
        String rNo=(String)flowCtrl.getCurrentReq().getAttribute("recordNo");
        try{
        	String sql = new StringBuffer()
        		.append("SELECT r.*,s.fare_name||'(客服)' as fare_name")
        		.append(" FROM fms_fare_record_customer r,fms_fare_setup s ")
        		.append(" WHERE r.fare_cd = s.fare_cd ")
        		.append(" AND r.record_no='").append(String.valueOf(rNo).replace("'", "''")).append("'")
        		.toString();
        	// The union adds the same record number from the plain table, labelled 业务, so a number
        	// present in both tables yields two rows.
        	sql = sql
				+ " union (" 
				+ sql.replaceAll("_customer", "").replaceAll("客服", "业务") 
				+ ")";
        	
        	flowCtrl.getCurrentReq().setAttribute("fareRecord_for_CS",DBTools.getDBSets(flowCtrl.getCurrUserID(),sql));
            flowCtrl.toNextPage();
        }catch(UserException ue){
            flowCtrl.getCurrentReq().setAttribute("errmsg",ue.getMessage());
            flowCtrl.toErrorPage();
        }
    }
    
    

  /** 
   * 客服 确认付款通知单
   * 功能：确认付款通知单
   * @param flowCtrl ServletCtrlUtil
   */
  private void doDoConfirm_for_CS(ServletCtrlUtil flowCtrl) {
	// Confirms the customer note and the regular note from the session in one transaction. Each
	// note is inserted with status 1 only if its confirmed fares exist, and those fares get its
	// number, the confirm time and status '3'. retVal is OK even if neither note was written.
	DBTranscation trans = null;
	String noteNo = "";
    try {
	  trans = DBTranscation.getInstance();
	  String user = flowCtrl.getCurrUserID(); //获得当前用户编号
	  HttpSession session = flowCtrl.getCurrentSession();
	  //=====================================1.客服 新生成付款通知单
	    // 取得页面传来的值
	  DBSets payNote = (DBSets) session.getAttribute("payNote_for_CS");
	  // The customer note is handled first. A missing note or an empty fare set is skipped without
	  // error.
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
	  
      // All four session entries are removed only after the commit.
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
	// Sums customer fare records per manifest, date, ship, fare, bill, note, currency, user and
	// payer. It joins the same report over the plain tables by union and returns it with a grand
	// total, optionally paged.
	String sql = "";
    DBSets db = (DBSets) flowCtrl.getCurrentReq().getAttribute("selCriteria_for_CS");
    Integer page = (Integer) flowCtrl.getCurrentReq().getAttribute("page");
    // fBak_status becomes Y when status 5 is requested, and the query is then switched to the
    // backup table.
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
        // fare_cd_sel is a list ending in ';'. G001;G002; loses its last character, is quoted, and
        // each ';' becomes quote-comma-quote, giving 'G001','G002'.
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
            sql = sql + " AND trunc(r.fare_date) <= to_date('" + quoteSqlValue(db.getStringValue("end_date")) + "','YYYY-MM-DD')";
        }
        if (!db.getStringValue("no_zero_fare").equals(""))
        	sql = sql + " AND (r.fare_value < 0 or r.fare_value > 0)";        	

        // A gives every status except C, N gives records with no fare value, 5 reads the backup
        // table with no status filter, and any other value is an exact status.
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

        // user_flag also tests the joined note's users, so it refers to the p alias of the pay
        // note join in the detail query.
        if (!db.getStringValue("user_flag").equals("")) {
            sql = sql + " AND (r.user_id in (select user_id from sys_users where company_id is null) or r.user_id='CTMS')";
            sql = sql + " AND (NVL(p.last_modi_user,p.create_user) in (select user_id from sys_users where company_id is null) or NVL(p.last_modi_user,p.create_user)='CTMS' or NVL(p.last_modi_user,p.create_user) is null)";
 
        }
        // a_payer filters on the note's payer rather than on the record's payer.
        if (!db.getStringValue("a_payer").equals("")) {
        	sql = sql + " AND p.payer='" + quoteSqlValue(db.getStringValue("a_payer")) + "'";
        }
        
        
   }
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
       // The replace runs on the finished text, so every fms_fare_record_customer in it becomes
       // the backup table. The union copy then turns it into fms_fare_record_bak.
       sql = sql.replaceAll("fms_fare_record_customer","fms_fare_record_customer_bak");
    }
    //合并业务费用记录的统计结果
    sql = sql + " union (" + sql.replaceAll("_customer","").replaceAll("客服","业务") + ")";

///////////////求总和  
    String sql_sum = "select sum(fare_value) as fare_sum from (" + sql + ") F";
    // The total is taken over the union before sorting. The list query is sorted by date, ship and
    // keys and then wrapped once more.
    sql = "select F.* FROM ("+sql+") F ORDER BY fare_date,ship_name" +
			",manifest_no,f_bl_no,note_no,a_payer,payer,status,fare_cd";
    
    sql = "select F.* FROM (" + sql + ") F";
    
    //如果不需bl_no,那么将其删除
    if (db.getStringValue("flag_bl_no").equals("")) {
    	// Without flag_bl_no, the bill and user columns are removed from both queries by deleting
    	// ',column' pieces, for example ,r.bl_no as f_bl_no in the select list and ,f_bl_no in the
    	// GROUP BY. The outer groups then merge rows that differed only in those columns.
    	sql = sql.replaceAll(",r.user_id","").replaceAll(",b.bl_no as blNo","").replaceAll(",b.bl_no","");
    	sql = sql.replaceAll(",r.bl_no as f_bl_no","").replaceAll(",p.bl_no","").replaceAll(",r.bl_no","");
    	sql = sql.replaceAll(",f_bl_no","").replaceAll(",bl_no","").replaceAll(",user_id","");
        	
        sql_sum = sql_sum.replaceAll(",r.user_id","").replaceAll(",b.bl_no as blNo","").replaceAll(",b.bl_no","");
        sql_sum = sql_sum.replaceAll(",r.bl_no as f_bl_no","").replaceAll(",p.bl_no","").replaceAll(",r.bl_no","");
        sql_sum = sql_sum.replaceAll(",f_bl_no","").replaceAll(",bl_no","").replaceAll(",user_id","");
    }
    // Without flag_payer, the payer columns are removed the same way. a_payer is kept because its
    // text does not contain ,payer.
    if (db.getStringValue("flag_payer").equals("")) {
    	sql = sql.replaceAll(",r.payer","").replaceAll(",payer","");    	
        sql_sum = sql_sum.replaceAll(",r.payer","").replaceAll(",payer","");
    }
    
    // fare_sum stays "0" when the total query returns no row.
    String fare_sum="0";
    try {
      DBSets fareSum = DBTools.getDBSets(flowCtrl.getCurrUserID(),sql_sum);
      if(fareSum!=null && !fareSum.isEmpty()) {
        fareSum.next();
        fare_sum = fareSum.getStringValue("fare_sum",11);
      }
	  // A positive page uses the same rule as elsewhere: over 15 rows are paged with record_sum
	  // set, otherwise the page attribute is removed and all rows are returned.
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
	
    // 将值写入 SQL 字符串常量时，单引号需成对书写
    private static String literal(String value) {
        return value == null ? null : value.replace("'", "''");
    }
	
    //确认账费(客服)
    private void doConfirm_for_CS(ServletCtrlUtil flowCtrl)
    {
    	// Customer counterpart of doConfirm. It selects unconfirmed customer fares and hands them
    	// to preConfirmFare_for_CS, which also builds the query for the plain table.
    	String sql = "";
    	DBSets db=((DBSets)flowCtrl.getCurrentReq().getAttribute("selCriteria_for_CS"));    	
    		DBSets payNote = (DBSets)flowCtrl.getCurrentReq().getAttribute("payNote_for_CS");    		
    		if(!db.isEmpty()){
    			db.next();    			    			
    			if(!db.getStringValue("company").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND (r.payer in (SELECT shot_name FROM GEN_COMPANY WHERE shot_name in (select shot_name from GEN_COMPANY where shot_name='")
					.append(literal(db.getStringValue("payer"))).append("' or chn_name ='")
					.append(literal(db.getStringValue("payer"))).append("')")
					.append(") or r.payer in (SELECT chn_name FROM GEN_COMPANY WHERE shot_name in ")
					.append("(select shot_name from GEN_COMPANY where shot_name='")
					.append(literal(db.getStringValue("payer"))).append("' or chn_name ='")
					.append(literal(db.getStringValue("payer"))).append("')")					
					.append(") or r.payer = '").append(literal(db.getStringValue("payer")))
					.append("')").toString();
    			} else if(!db.getStringValue("payer").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND r.payer='").append(literal(db.getStringValue("payer"))).append("'").toString();
    			}
    			if(!db.getStringValue("io_type").equals("")) {
    				if(db.getStringValue("io_type").equals("O")){
    					sql = new StringBuffer(sql).
    							append(" AND r.manifest_no is null").toString();
    				}else{
    					sql = new StringBuffer(sql).
    							append(" AND r.manifest_no like 'M").append(literal(db.getStringValue("io_type"))).append("%'").toString();	    					    				
    				}    				
    			}
    			if(!db.getStringValue("manifest_no").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND r.manifest_no='").append(literal(db.getStringValue("manifest_no"))).append("'").toString();    				
    			}
    			if(!db.getStringValue("ship_id").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND r.manifest_no in (SELECT manifest_no FROM bms_manifest_hd WHERE ship_id='").append(literal(db.getStringValue("ship_id"))).append("' AND voyage_no like '%").append(literal(db.getStringValue("voyage_no"))).append("%')").toString();
    			}
    			if(!db.getStringValue("bl_no").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND r.bl_no like '%").append(literal(db.getStringValue("bl_no"))).append("%'").toString();
    			}
    			if(!db.getStringValue("voucher_no").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND r.voucher_no='").append(literal(db.getStringValue("voucher_no"))).append("'").toString();
    			}
    			if(!db.getStringValue("opa_type").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND s.opa_type='").append(literal(db.getStringValue("opa_type"))).append("'").toString();
    			}
    			if(!db.getStringValue("note_no").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND r.note_no like '").append(literal(db.getStringValue("note_no"))).append("%'").toString();
    			}
    			// fare_cd_sel 为以分号结尾的费目代码列表
    			String tmp = db.getStringValue("fare_cd_sel");   			
    			if(!tmp.equals("")){
    				tmp = new StringBuffer("'").
    					append(literal(tmp.substring(0,tmp.length()-1))).
    					append("'").toString();
    				tmp = tmp.replaceAll(";","','");    			
    				sql = new StringBuffer(sql).append(" AND r.fare_cd in (").append(tmp).append(")").toString();	
    			}	
    			if(!db.getStringValue("container_no").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND r.container_no like '").append(literal(db.getStringValue("container_no"))).append("%'").toString();
    			}
    			if(!db.getStringValue("start_date").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND trunc(r.fare_date) >= to_date('").append(literal(db.getStringValue("start_date"))).append("','YYYY-MM-DD')").toString();
    			}
    			if(!db.getStringValue("end_date").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND trunc(r.fare_date) <= to_date('").append(literal(db.getStringValue("end_date"))).append("','YYYY-MM-DD')").toString();
    			}
    			if(!db.getStringValue("no_zero_fare").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND (r.fare_value < 0 or r.fare_value > 0)").toString();
    			}
    			// Any non-empty status gives status 0 or 1, and the value itself is not used.
    			if(!db.getStringValue("status").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND r.status in ('0','1')").toString();
    			}
    			if(!db.getStringValue("user_flag").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND (r.user_id in (select user_id from sys_users where company_id is null) or r.user_id='CTMS')").toString();
    			}
    			// 选中的费目，取 '/' 之前的费目代码
    			String fareCd[] = flowCtrl.getCurrentReq().getParameterValues("farechk");    			            
                // Each checked value must contain '/', and the fare code is the part before it, so
                // G001/A gives G001.
                if (fareCd != null && fareCd.length > 0) {
                	sql = new StringBuffer(sql).append(" AND r.fare_cd in ('").append(fareCd[0].substring(0,fareCd[0].indexOf('/')).replace("'", "''")).append("'").toString();            
                	for (int i = 1; i < fareCd.length; i++)            
                		sql = new StringBuffer(sql).append(",'").append(fareCd[i].substring(0, fareCd[i].indexOf('/')).replace("'", "''")).append("'").toString();
                	sql = new StringBuffer(sql).append(")").toString();
                } 
                // note_no is null keeps out fares that are already on a note.
                // preConfirmFare_for_CS later strips this ORDER BY before its union.
                sql = new StringBuffer("SELECT r.*,s.fare_name||'(客服)' as fare_name,g.chn_name as ship_name FROM fms_fare_record_customer r,fms_fare_setup s,bms_manifest_hd m,gen_ship g WHERE r.fare_cd = s.fare_cd AND r.manifest_no=m.manifest_no(+) AND m.ship_id=g.ship_id(+)").
						append(" AND r.note_no is null ").append(sql).append(" ORDER BY r.fare_cd").toString();				    		      
    		}   
    		preConfirmFare_for_CS(flowCtrl, sql, payNote);
    		flowCtrl.toNextPage();    	    		    		
    }
    
    //根据条件查询所有的账费信息(客服)
    private void doQueryFares_for_CS(ServletCtrlUtil flowCtrl){
    	// Lists customer fare records by the criteria, joined by union with the same query on the
    	// plain tables, and sorted by payer, manifest, bill and container.
    	String sql = "";
    	// 获取查询条件
    	DBSets db=((DBSets)flowCtrl.getCurrentReq().getAttribute("selCriteria_for_CS"));    	
    		if(!db.isEmpty()){    			
    			db.next(); 
    			// fare_cd here is a single exact code, quoted as a whole.
    			if(!db.getStringValue("fare_cd").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND r.fare_cd in ('").append(literal(db.getStringValue("fare_cd"))).append("')").toString();
    			}
    			if(!db.getStringValue("note_no").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND r.note_no='").append(literal(db.getStringValue("note_no"))).append("'").toString();
    			}
    			if(!db.getStringValue("company").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND (r.payer in (SELECT shot_name FROM GEN_COMPANY WHERE shot_name in (select shot_name from GEN_COMPANY where shot_name='")
					.append(literal(db.getStringValue("payer"))).append("' or chn_name ='")
					.append(literal(db.getStringValue("payer"))).append("')")
					.append(") or r.payer in (SELECT chn_name FROM GEN_COMPANY WHERE shot_name in ")
					.append("(select shot_name from GEN_COMPANY where shot_name='")
					.append(literal(db.getStringValue("payer"))).append("' or chn_name ='")
					.append(literal(db.getStringValue("payer"))).append("')")					
					.append(") or r.payer = '").append(literal(db.getStringValue("payer")))
					.append("')").toString();
    			} else if(!db.getStringValue("payer").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND r.payer='").append(literal(db.getStringValue("payer"))).append("'").toString();
    			}
    			if(!db.getStringValue("io_type").equals("")) {
    				if(db.getStringValue("io_type").equals("O"))
    					sql = new StringBuffer(sql).
    							append(" AND r.manifest_no is null").toString();
    				else
    					sql = new StringBuffer(sql).
    							append(" AND r.manifest_no like 'M").append(literal(db.getStringValue("io_type"))).append("%'").toString();
    			}
    			if(!db.getStringValue("manifest_no").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND r.manifest_no='").append(literal(db.getStringValue("manifest_no"))).append("'").toString();    				
    			}
    			if(!db.getStringValue("ship_id").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND r.manifest_no in (SELECT manifest_no FROM bms_manifest_hd WHERE ship_id='").append(literal(db.getStringValue("ship_id"))).append("' AND voyage_no like '%").append(literal(db.getStringValue("voyage_no"))).append("%')").toString();
    			}
    			if(!db.getStringValue("bl_no").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND r.bl_no like '%").append(literal(db.getStringValue("bl_no"))).append("%'").toString();
    			}
    			if(!db.getStringValue("voucher_no").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND r.voucher_no='").append(literal(db.getStringValue("voucher_no"))).append("'").toString();
    			}
    			if(!db.getStringValue("money_type").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND r.money_type='").append(literal(db.getStringValue("money_type"))).append("'").toString();	    					    				    					    				
    			}    			
    			if(!db.getStringValue("opa_type").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND s.opa_type='").append(literal(db.getStringValue("opa_type"))).append("'").toString();
    			}
    			if(!db.getStringValue("container_no").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND r.container_no like '").append(literal(db.getStringValue("container_no"))).append("%'").toString();
    			}
    			if(!db.getStringValue("start_date").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND trunc(r.fare_date) >= to_date('").append(literal(db.getStringValue("start_date"))).append("','YYYY-MM-DD')").toString();
    			}
    			if(!db.getStringValue("end_date").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND trunc(r.fare_date) <= to_date('").append(literal(db.getStringValue("end_date"))).append("','YYYY-MM-DD')").toString();
    			}
    			if(!db.getStringValue("status").equals("")) {
    				if(!db.getStringValue("status").equals("A"))
    					sql = new StringBuffer(sql).
    							append(" AND r.status in ('").append(literal(db.getStringValue("status"))).append("')").toString();
    				else
    					sql = new StringBuffer(sql).
		    					append(" AND r.status <> 'C'").toString();
    			}
    			if(!db.getStringValue("no_zero_fare").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND (r.fare_value < 0 or r.fare_value > 0)").toString();
    			}
                // t_name names the source table of each row. After the replace below, the plain
                // half reads 'fms_fare_record'.
                sql = new StringBuffer("SELECT r.payer,r.money_type,r.fare_value,r.condition,r.container_no,r.bl_no,r.fare_date,r.fare_cd,r.status,r.manifest_no,r.note_no,r.record_no,'fms_fare_record_customer' as t_name,s.fare_name||'(客服)' as fare_name,g.chn_name as ship_name,r.user_id FROM fms_fare_record_customer r,fms_fare_setup s,bms_manifest_hd m,gen_ship g WHERE r.fare_cd = s.fare_cd AND r.manifest_no=m.manifest_no(+) AND m.ship_id=g.ship_id(+)").append(" ").
                	append(sql).append(" ").toString();		
    			 
    				// user_flag wraps the query with the customer note table. The replace below
    				// turns it into fms_pay_note for the plain half.
    				if(!db.getStringValue("user_flag").equals("")) {
    	    			sql = new StringBuffer("select r.* from (").
    	    					append(sql).
    	    					append(") r,fms_pay_note_customer p where r.note_no=p.note_no(+)").
    	    					append(" and (r.user_id in (select user_id from sys_users where company_id is null) or r.user_id='CTMS')").toString();
    	    			
    	    			sql = new StringBuffer(sql).append(" AND (NVL(p.last_modi_user,p.create_user) in (select user_id from sys_users where company_id is null)" +
    	    					" or NVL(p.last_modi_user,p.create_user)='CTMS' or NVL(p.last_modi_user,p.create_user) is null)").toString();
    	    			    	    	    				
    				}	    				
    			// 合并业务账费的查询结果
    			sql = new StringBuffer(sql).append(" union (").
    			append(sql.replaceAll("_customer","").replaceAll("客服","业务")).append(")").toString();
    			// The outer select sorts the merged rows of both halves.
    			sql = new StringBuffer("select * from (").
					append(sql).append(") ORDER BY payer,manifest_no,bl_no,container_no").toString();
    		}   		
                try
                {                
                    // 执行查询,查询结果存入request对象
                    flowCtrl.getCurrentReq().setAttribute("fareList",DBTools.getDBSets(flowCtrl.getCurrUserID(),sql));
                    flowCtrl.toNextPage();
                } catch (UserException ue) // 出错则设置错误信息，进入错误页面
                {
                    flowCtrl.getCurrentReq().setAttribute("errmsg",ue.getMessage());
                    flowCtrl.toErrorPage();
                }  
    }
    
    //账单待确认
    private void doWaitConfirm_for_CS(ServletCtrlUtil flowCtrl) {
        // Submits the customer note and the regular note from the session, each with status 5 and
        // the submit stamp. The two updates go through DBTools separately, not in one transaction,
        // so the first stays written if the second fails. A missing note is skipped without error.
        try {
            String user = flowCtrl.getCurrUserID();
            HttpSession session = flowCtrl.getCurrentSession();

            DBSets payNote = (DBSets) session.getAttribute("payNote_for_CS");
            if(payNote != null && !payNote.isEmpty()){
                Enumeration e = payNote.getFieldNames();
                String fName;
                while (e.hasMoreElements()) {
                    fName = (String) e.nextElement();
                    payNote.readOnly(fName);
                }
                payNote.isPK("note_no");
                payNote.needUpdate("submit_date");
                payNote.needUpdate("submit_user");
                payNote.needUpdate("status");
                payNote.isEmpty();
                payNote.next();
                payNote.setSqlStr("submit_date", "SYSDATE");
                payNote.setValue("submit_user", user);
            
                payNote.setValue("status", "5");
            
                DBTools.updateDB(payNote, "FMS_PAY_NOTE_CUSTOMER", user);
            }
            payNote = (DBSets) session.getAttribute("payNote");
            if(payNote != null && !payNote.isEmpty()){
                Enumeration e = payNote.getFieldNames();
                String fName;
                while (e.hasMoreElements()) {
                    fName = (String) e.nextElement();
                    payNote.readOnly(fName);
                }
                payNote.isPK("note_no");
                payNote.needUpdate("submit_date");
                payNote.needUpdate("submit_user");
                payNote.needUpdate("status");
                payNote.isEmpty();
                payNote.next();
                payNote.setSqlStr("submit_date", "SYSDATE");
                payNote.setValue("submit_user", user);
            
                payNote.setValue("status", "5");
            
                DBTools.updateDB(payNote, "FMS_PAY_NOTE", user);                
            }
           
            flowCtrl.getCurrentReq().setAttribute("infomsg", "inf203");            
            flowCtrl.getCurrentReq().setAttribute("retVal","OK");
            flowCtrl.toNextPage();
        } catch (UserException ue) {
            flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
            flowCtrl.toErrorPage();
        } catch (Exception ex) {
            myLog.log(LogLevel.SEVERE,ex.toString());
            flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
            flowCtrl.toErrorPage();
        }
    }
    
    //客服反馈
    private void doCustomerFeedback_for_CS(ServletCtrlUtil flowCtrl) {
        // Stamps the feedback date and user on the first row of payNote_for_CS, in the customer
        // note table.
        try {
            String user = flowCtrl.getCurrUserID();            
            DBSets payNote = (DBSets) flowCtrl.getCurrentReq().getAttribute("payNote_for_CS");
            
            //付款通知单不能为空
            if(payNote == null || payNote.isEmpty()){
                throw new UserException("err112");
            }
            payNote.isPK("note_no");
            payNote.addField("feedback_date", 20);
            payNote.addField("feedback_user", 0);
            payNote.next();            
            payNote.setSqlStr("feedback_date", "SYSDATE");
            payNote.setValue("feedback_user", user);           
            DBTools.updateDB(payNote, "FMS_PAY_NOTE_CUSTOMER", user);           
            flowCtrl.getCurrentReq().setAttribute("infomsg", "inf203");            
            flowCtrl.getCurrentReq().setAttribute("retVal","OK");
            flowCtrl.toNextPage();
        } catch (UserException ue) {
            flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
            flowCtrl.toErrorPage();
        } catch (Exception ex) {
            myLog.log(LogLevel.SEVERE,ex.toString());
            flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
            flowCtrl.toErrorPage();
        }
    }
    
    //根据条件查询付款通知单（客服）
    private void doCustomerPayList_for_CS(ServletCtrlUtil flowCtrl) {
    	// Applies the same company, status and date rules as doCustomerPayList, inlined as
    	// literals with quotes doubled.
    	String company = flowCtrl.getCurrCompany(); 
    	try {   		
    		if(company != null && company.length() > 1){    	    		
    			Hashtable hs = (Hashtable)flowCtrl.getCurrentReq().getAttribute("selCriteria_for_CS");
    			String sql = new StringBuffer("SELECT * FROM fms_pay_note_customer WHERE payer in (SELECT chn_name FROM gen_company WHERE company_id like '")
    				.append(literal(company.substring(0,company.length()-1))).append("%')").toString();    				
    			String status = (String)hs.get("status");
    			if(status != null)
    				sql = new StringBuffer(sql).append(" AND status = '").append(literal(status)).append("'").toString();
    			String tmp = (String)hs.get("from_date");
    			if(tmp != null && !"5".equalsIgnoreCase(status))
    				sql = new StringBuffer(sql).append(" AND create_date >= to_date('").append(literal(tmp)).append("','yyyy-mm-dd')").toString();
    			tmp = (String)hs.get("to_date");
    			if(tmp != null && !"5".equalsIgnoreCase(status))
    				sql = new StringBuffer(sql).append(" AND create_date <= to_date('").append(literal(tmp)).append("','yyyy-mm-dd')").toString();
    			
    			// The union adds the same selection from the plain note table, and the result is
    			// stored as payList_for_CS.
    			sql = new StringBuffer(sql).append(" union (").
        		append(sql.replaceAll("_customer","")).append(")").toString();
    			flowCtrl.getCurrentReq().setAttribute("payList_for_CS",DBTools.getDBSets(flowCtrl.getCurrUserID(),sql));	
    		}
         	flowCtrl.toNextPage();
			} catch (UserException ue) {
				flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
				flowCtrl.toErrorPage();
			}   		
    }


  /**
   * 客服,按舱单号计算费用。
   */
  private void doComputeManifest_for_CS(ServletCtrlUtil flowCtrl) {
    // Runs the customer computation with the last argument "1". Unlike doComputeManifest, infomsg
    // is just inf157, without the tips text.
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
    // Criteria, page and orderBy are request attributes. Missing or empty criteria give err112.
    DBSets sel = (DBSets) flowCtrl.getCurrentReq().getAttribute("selCriteria_for_CS"); // 选择条件
    Integer page = (Integer) flowCtrl.getCurrentReq().getAttribute("page"); // 请求的页码
    String orderBy = (String) flowCtrl.getCurrentReq().getAttribute("orderBy"); // 用户指定的排序方式
    try {
      if (sel == null || sel.isEmpty()) {
        throw new UserException("err112");
      }
      String sql = "";
      List<Object> args = new ArrayList<Object>();
      sel.next();
      if (!sel.getStringValue("note_no").equals(""))
        sql += " AND p.note_no like "+bind(args, sel.getStringValue("note_no")+"%");
      if (!sel.getStringValue("company").equals("")) {
		  sql += " AND (p.payer in (SELECT shot_name FROM GEN_COMPANY WHERE shot_name in (select shot_name from GEN_COMPANY where shot_name="+bind(args, sel.getStringValue("payer"))+" or chn_name ="+bind(args, sel.getStringValue("payer"))+")"+")"
                  + " or p.payer in (SELECT chn_name FROM GEN_COMPANY WHERE shot_name in "+"(select shot_name from GEN_COMPANY where shot_name="+bind(args, sel.getStringValue("payer"))+" or chn_name ="+bind(args, sel.getStringValue("payer"))+")"+")"
                  + " or p.payer = "+bind(args, sel.getStringValue("payer"))+")";
      }else if (!sel.getStringValue("payer").equals(""))
        sql += " AND p.payer like "+bind(args, sel.getStringValue("payer")+"%");
      if (!sel.getStringValue("ship_name").equals(""))
        sql += " AND p.ship_name like "+bind(args, sel.getStringValue("ship_name")+"%");
      if (!sel.getStringValue("bl_no").equals(""))
        sql += " AND p.bl_no like "+bind(args, "%"+sel.getStringValue("bl_no")+"%");
      if (!sel.getStringValue("pay_type").equals(""))
        sql += " AND p.pay_type = "+bind(args, sel.getStringValue("pay_type"));
        if (!sel.getStringValue("io_type").equals(""))
            sql += " AND p.note_no like "+bind(args, sel.getStringValue("io_type")+"%");
      if (!sel.getStringValue("status").equals(""))
        sql += " AND p.status in ("+bindList(args, sel.getStringValue("status"))+")";
      else
        sql += " AND p.status <>'C'";
      // noted_days1 keeps notes created more than that many days ago, and noted_days2 keeps those
      // created at most that many days ago, in both cases only among notes not in status 3, 4 or
      // C. For example, 7 and 30 give notes 8 to 30 days old.
      if (!sel.getStringValue("noted_days1").trim().equals(""))
          sql += " AND trunc(sysdate)-trunc(p.create_date)>" +
                  bind(args, sel.getStringValue("noted_days1").trim())+" AND p.status not in ('3','4','C')";
      if (!sel.getStringValue("noted_days2").trim().equals(""))
          sql += " AND trunc(sysdate)-trunc(p.create_date)<=" +
                  bind(args, sel.getStringValue("noted_days2").trim())+" AND p.status not in ('3','4','C')";
      if (!sel.getStringValue("date_sel").equals("")) {
        if (sel.getStringValue("date_sel").equals("0")) { // 按船期起始日
          if (!sel.getStringValue("start_date").equals(""))
            sql += " AND trunc(p.ship_date) >= to_date("+bind(args, sel.getStringValue("start_date"))+",'" + "YYYY-MM-DD" + "')";
          if (!sel.getStringValue("end_date").equals(""))
            sql += " AND trunc(p.ship_date) <= to_date("+bind(args, sel.getStringValue("end_date"))+",'" + "YYYY-MM-DD" + "')";
        }
        else if (sel.getStringValue("date_sel").equals("1")) { // 按单据创建日期
          if (!sel.getStringValue("start_date").equals(""))
            sql += " AND trunc(p.create_date) >= to_date("+bind(args, sel.getStringValue("start_date"))+",'" + "YYYY-MM-DD" + "')";
          if (!sel.getStringValue("end_date").equals(""))
            sql += " AND trunc(p.create_date) <= to_date("+bind(args, sel.getStringValue("end_date"))+",'" + "YYYY-MM-DD" + "')";
        }
        else if (sel.getStringValue("date_sel").equals("2")) {
                if (!sel.getStringValue("start_date").equals(""))
                    sql += " AND trunc(p.last_modi_date) >= to_date("+bind(args, sel.getStringValue("start_date"))+",'" + "YYYY-MM-DD" + "')";
                if (!sel.getStringValue("end_date").equals(""))
                    sql += " AND trunc(p.last_modi_date) <= to_date("+bind(args, sel.getStringValue("end_date"))+",'" + "YYYY-MM-DD" + "')";
          }
                else if (sel.getStringValue("date_sel").equals("3")) {
                    if (!sel.getStringValue("start_date").equals(""))
                        sql += " AND trunc(p.pay_reg_time) >= to_date("+bind(args, sel.getStringValue("start_date"))+",'" + "YYYY-MM-DD" + "')";
                    if (!sel.getStringValue("end_date").equals(""))
                        sql += " AND trunc(p.pay_reg_time) <= to_date("+bind(args, sel.getStringValue("end_date"))+",'" + "YYYY-MM-DD" + "')";
                }
                else if (sel.getStringValue("date_sel").equals("4")) {
                    if (!sel.getStringValue("start_date").equals(""))
                        sql += " AND trunc(p.balance_time) >= to_date("+bind(args, sel.getStringValue("start_date"))+",'" + "YYYY-MM-DD" + "')";
                    if (!sel.getStringValue("end_date").equals(""))
                        sql += " AND trunc(p.balance_time) <= to_date("+bind(args, sel.getStringValue("end_date"))+",'" + "YYYY-MM-DD" + "')";
                }
                else if (sel.getStringValue("date_sel").equals("5")) {
                    if (!sel.getStringValue("start_date").equals(""))
                        sql += " AND trunc(p.submit_date) >= to_date("+bind(args, sel.getStringValue("start_date"))+",'" + "YYYY-MM-DD" + "')";
                    if (!sel.getStringValue("end_date").equals(""))
                        sql += " AND trunc(p.submit_date) <= to_date("+bind(args, sel.getStringValue("end_date"))+",'" + "YYYY-MM-DD" + "')";
                } else if (sel.getStringValue("date_sel").equals("6")) {
                    if (!sel.getStringValue("start_date").equals(""))
                        sql += " AND trunc(p.feedback_date) >= to_date("+bind(args, sel.getStringValue("start_date"))+",'" + "YYYY-MM-DD" + "')";
                    if (!sel.getStringValue("end_date").equals(""))
                        sql += " AND trunc(p.feedback_date) <= to_date("+bind(args, sel.getStringValue("end_date"))+",'" + "YYYY-MM-DD" + "')";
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
                      sql += " AND create_user in ("+bindList(args, user_Lst)+")";
                  }
                  else if (u.equals("1")) {
                      sql += " AND last_modi_user in ("+bindList(args, user_Lst)+")";
                  }
                  else if (u.equals("3")) {
                      sql += " AND pay_reg_user in ("+bindList(args, user_Lst)+")";
                  }
                  else if (u.equals("4")) {
                      sql += " AND balance_user in ("+bindList(args, user_Lst)+")";
                  }
              }
                if(user_notin_Lst!=null&&!user_notin_Lst.equalsIgnoreCase("")){
                  user_notin_Lst = user_notin_Lst.replaceAll(",","','");
                  if (u.equals("0")) {
                      sql += " AND create_user not in ("+bindList(args, user_notin_Lst)+")";
                  }
                  else if (u.equals("1")) {
                      sql += " AND last_modi_user not in ("+bindList(args, user_notin_Lst)+")";
                  }
                  else if (u.equals("3")) {
                      sql += " AND pay_reg_user not in ("+bindList(args, user_notin_Lst)+")";
                  }
                  else if (u.equals("4")) {
                      sql += " AND balance_user not in ("+bindList(args, user_notin_Lst)+")";
                  }
                }
                }
            //条件加上本公司或者客服自己制作的单据

            sql += " AND (NVL(last_modi_user,create_user) in (select user_id from sys_users where company_id is null)" +
           " or NVL(last_modi_user,create_user)='CTMS' or NVL(last_modi_user,create_user) is null)";

            if (orderBy != null && isOrderByList(orderBy))
                orderBy = " ORDER BY " + orderBy;
            else
                orderBy = " ORDER BY ship_date";

            // The query is built on the customer table and joined by union with its plain copy.
            sql = "SELECT p.* FROM fms_pay_note_customer p WHERE p.note_no IS NOT NULL" + sql;

            // 合并业务单据表的同条件查询结果
            sql+=" union ("+sql.replaceAll("_customer","").replaceAll("客服","业务")+")";
            // The copy needs the same values again in the same order, so args is appended to
            // itself.
            args.addAll(new ArrayList<Object>(args));
             sql="select A.* FROM ("+sql+") A";

        DBSets db = null;
        // The row count is always taken here, even when no page was asked for.
        int rNum = DBTools.getCounts(sql, args.toArray());
        if (page != null && page.intValue() > 0) {
                if (rNum > 15) { // 判断记录总数是否超过预定的每页记录数
                flowCtrl.getCurrentReq().setAttribute("record_sum", new Integer(rNum));

                if (orderBy != null) {
                    db = DBTools.getOrderPageSets(flowCtrl.getCurrUserID(), sql + orderBy, page, args.toArray());
                } else {
                    db = DBTools.getPageSets(flowCtrl.getCurrUserID(), sql, page, args.toArray()); // 记录过多时, 进行分页显示
                }
            } else {
                flowCtrl.getCurrentReq().removeAttribute("page");
                db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql, args.toArray());
            }
        } else {
            db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql, args.toArray());
        }
        // 客服单据查询的结果
        flowCtrl.getCurrentReq().setAttribute("payList_for_CS", db);
        // 计算费用
        double fare_sum = 0;
        // Reruns the query for payer, note and status only, sorted so that the rows of one payer
        // and status are next to each other.
        sql = "select payer,note_no,status from (" + sql + ") order by payer,status";
        db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql, args.toArray());
        DBSets payerDB = new DBSets();
        payerDB.addField("payer",0);
        payerDB.addField("status",0);
        payerDB.addField("fare_value",11);
        if(!db.isEmpty()){
            String payer= "";     String status="";    double fare_value=0;    String note_farevalue="";

            // For each note, getTotalFareByNoteNo gives its total as text with thousands commas
            // removed. Consecutive rows with the same payer and status add into the current
            // payerDB row, and a new pair starts a new row. For example, A/1 with 1,200 and 300,
            // then B/0 with 50, give A/1 1500 and B/0 50, with fare_sum 1550.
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
                // The running total overwrites the current row each time, so the row ends up with
                // its group's sum.
                payerDB.setValue("payer",payer);    payerDB.setValue("status", status);
                payerDB.setValue("fare_value", ValueFormat.formatNumber(fare_value));
                fare_sum += Double.parseDouble(note_farevalue);

            }
        }
        // payerDB and the formatted grand total go to the request next to the note list.
        flowCtrl.getCurrentReq().setAttribute("payerDB", payerDB);
        flowCtrl.getCurrentReq().setAttribute("fare_sum",Jmaths.formatNumber(fare_sum));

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
    // Customer counterpart of doSingleConfirmSave, with the same note number rule and the customer
    // record sequence.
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
      // The sequence draws on the transaction's connection, as in doSingleConfirmSave.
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

	/**
	 * Lists equipment receipts matching the customer-service criteria, optionally paged and
	 * sorted, excluding status L.
	 */
	private void doEirQuery_for_CS(ServletCtrlUtil flowCtrl)
	{	
		DBSets sel = (DBSets) flowCtrl.getCurrentReq().getAttribute("selCriteria_for_CS");	
		Integer page = (Integer)flowCtrl.getCurrentReq().getAttribute("page");
		String orderBy = (String)flowCtrl.getCurrentReq().getAttribute("orderBy");
		try
		{
			// The criteria must hold at least one row. Otherwise the error page shows err112.
			if(sel == null || sel.isEmpty())
				throw new UserException("err112");				  
				  		
		    String sql = "";            		    
            // Only the first row of the criteria set is read.
            sel.next();            
            if(!sel.getStringValue("bl_no").equals(""))
				sql += " AND bl_no = '"+ sqlLiteral(sel.getStringValue("bl_no")) +"'";		
			
		   if(!sel.getStringValue("container_no").equals(""))
				sql += " AND container_no = '"+ sqlLiteral(sel.getStringValue("container_no")) +"'";
		   
		   if(!sel.getStringValue("ct_in_status").equals(""))
		    	sql += " AND ct_in_status = '"+ sqlLiteral(sel.getStringValue("ct_in_status")) +"'";
		   
           if(!sel.getStringValue("ct_out_status").equals(""))
		    	sql += " AND ct_out_status = '"+ sqlLiteral(sel.getStringValue("ct_out_status")) +"'";
		   
		   if(!sel.getStringValue("company").equals(""))	
				sql += " AND company_id like '"+ sqlLiteral(sel.getStringValue("company").substring(0,Math.min(7,sel.getStringValue("company").length()))) + "%'";
			
		   if(!sel.getStringValue("v_company").equals(""))	
				sql += " AND v_company like '%"+ sqlLiteral(sel.getStringValue("v_company")) + "%'";
		   
		   if(!sel.getStringValue("fare_area").equals(""))	
				sql += " AND fare_area like '"+ sqlLiteral(sel.getStringValue("fare_area")) + "'";
		   
		   if(!sel.getStringValue("req_no").equals(""))	
				sql += " AND req_no like '%"+ sqlLiteral(sel.getStringValue("req_no")) + "%'";
		
		   if(!sel.getStringValue("self").equals(""))
		    	sql += " AND self = '"+ sqlLiteral(sel.getStringValue("self")) +"'";
		
			if(!sel.getStringValue("f_status").equals(""))
				sql += " AND cf_status = '"+ sqlLiteral(sel.getStringValue("f_status")) +"'";
		   
			if(!sel.getStringValue("io_type").equals(""))
				sql += " AND req_type = '"+ sqlLiteral(sel.getStringValue("io_type")) +"'";
		   
		   // Dates must be YYYY-MM-DD. trunc makes both bounds cover whole days, so the end date
		   // is inclusive.
		   if(!sel.getStringValue("start_date").equals(""))
				sql += " AND trunc(req_date) >= to_date('"+ sqlLiteral(sel.getStringValue("start_date")) + "','" + "YYYY-MM-DD" + "')";
			
			if(!sel.getStringValue("end_date").equals(""))
				sql += " AND trunc(req_date) <= to_date('"+ sqlLiteral(sel.getStringValue("end_date")) + "','" + "YYYY-MM-DD" + "')";		
			
					    
			// orderBy is concatenated without quoting, so it is used only when the whole string
			// matches ORDER_BY_LIST.
			if(orderBy != null && ORDER_BY_LIST.matcher(orderBy).matches())
				orderBy = " ORDER BY "+orderBy;	
			else
				orderBy = " ORDER BY req_no";
						
			if(sql.length()==0)
			{
				sql = "req_no like 'E"+DateUtil.getNowStr("yyMMdd")+"%'";	
			}
			else
			{
				// drop the leading " AND "
				sql = sql.substring(5);
			}							
			sql += " AND E.status!='L'";
		    
			sql = "SELECT E.* FROM yms_equipment_receipt E WHERE "+sql+orderBy;
			
		    DBSets db = null;
            // A missing or non-positive page fetches every row. Otherwise the total is counted
            // first.
            if(page == null || page.intValue()<=0)
            {
                db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql);
            }
            else
            {
                int rNum = DBTools.getCounts(sql);
                // Only results over 15 rows are paged, with record_sum set for the view. Smaller
                // results drop the page attribute and are returned whole.
                if(rNum > 15)
                {    
                    flowCtrl.getCurrentReq().setAttribute("record_sum", new Integer(rNum));
                    db = DBTools.getPageSets(flowCtrl.getCurrUserID(), sql, page);
                }
                else
                {
                    flowCtrl.getCurrentReq().removeAttribute("page");
                    db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql);
                }
            }
			
			// The result is stored as eirList_for_CS, apart from the eirList of the plain query.
			flowCtrl.getCurrentReq().setAttribute("eirList_for_CS", db);
			flowCtrl.toNextPage();		
		}
		catch(UserException ue)			
		{
			flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());		
			flowCtrl.toErrorPage(); 
		}
	}
	
	/**
	 * Accepts only comma-separated column names (word characters, $, # or .), each optionally
	 * followed by asc or desc in any case, so "req_no desc, bl_no" passes. Quotes, parentheses and
	 * spaces inside names fail, and the caller then falls back to req_no.
	 */
	private static final Pattern ORDER_BY_LIST = Pattern.compile(
		"\\s*[\\w$#.]+(\\s+(?i:asc|desc))?(\\s*,\\s*[\\w$#.]+(\\s+(?i:asc|desc))?)*\\s*");

	/**
	 * Doubles each single quote so the value stays inside a '...' literal, e.g. O'Neil becomes
	 * O''Neil. Null is returned as null.
	 */
	private static String sqlLiteral(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Expects items joined by ',' (quote, comma, quote) and escapes each item while keeping those
	 * separators, so A','B'C becomes A','B''C. The caller supplies the outer quotes. The -1 limit
	 * keeps trailing empty items.
	 */
	private static String sqlLiteralList(String value)
	{
		if(value == null)
			return null;
		String[] items = value.split(Pattern.quote("','"), -1);
		StringBuffer buf = new StringBuffer();
		for(int i = 0; i < items.length; i++)
		{
			if(i > 0)
				buf.append("','");
			buf.append(sqlLiteral(items[i]));
		}
		return buf.toString();
	}

	/**
	 * Lists pay notes with RMB and other-currency totals from both the customer tables and their
	 * non-customer counterparts, ordered by ship date, note and fare name.
	 */
	private void doCustNoteDtList_for_CS(ServletCtrlUtil flowCtrl)
	{
		DBSets sel = (DBSets)flowCtrl.getCurrentReq().getAttribute("selCriteria_for_CS");		
		try
		{
			// Unlike doCustNoteDtList, values are inlined as literals with quotes doubled, and the
			// report also covers the plain tables.
			if(sel == null || sel.isEmpty())
				throw new UserException("err112");					
			
            String sql="";
			sel.next();
			
            // note_no matches anywhere in the number.
            if(!sel.getStringValue("note_no").equals(""))
                sql += " AND p.note_no like '%"+sqlLiteral(sel.getStringValue("note_no"))+"%'";
            if(!sel.getStringValue("company").equals(""))
            	sql += " AND (p.payer in (SELECT shot_name FROM GEN_COMPANY WHERE shot_name in " +
            			"(select shot_name from GEN_COMPANY where shot_name='"+sqlLiteral(sel.getStringValue("payer"))
            			+"' or chn_name ='"+sqlLiteral(sel.getStringValue("payer"))+"')" +
            			")"+
            			" or p.payer in (SELECT chn_name FROM GEN_COMPANY WHERE shot_name in (" +
            				"select shot_name from GEN_COMPANY where shot_name='"+sqlLiteral(sel.getStringValue("payer"))
            				+"' or chn_name ='"+sqlLiteral(sel.getStringValue("payer"))+"'" +
            				")"+
            		   ")" +
            			" or p.payer = '"+sqlLiteral(sel.getStringValue("payer"))+"')";
            else if(!sel.getStringValue("payer").equals(""))
            	sql += " AND p.payer like '%"+sqlLiteral(sel.getStringValue("payer"))+"%'";
            
            if(!sel.getStringValue("pay_type").equals(""))
                sql += " AND p.pay_type = '"+sqlLiteral(sel.getStringValue("pay_type"))+"'";
            if(!sel.getStringValue("io_type").equals(""))
                sql += " AND p.note_no like '"+sqlLiteral(sel.getStringValue("io_type"))+"%'";
            if(!sel.getStringValue("ship_name").equals(""))
                sql += " AND p.ship_name like '"+sqlLiteral(sel.getStringValue("ship_name"))+"'";
            if(!sel.getStringValue("bl_no").equals(""))
                sql += " AND p.bl_no like '%"+sqlLiteral(sel.getStringValue("bl_no"))+"%'";
		   
            // A non-empty status is a ',' separated list. With no status given, status C is
            // excluded.
            if(!sel.getStringValue("status").equals(""))
            	sql += " AND p.status in ('" + sqlLiteralList(sel.getStringValue("status"))+"')";
            else
                sql += " AND p.status !='C'";
           
            //处理时间
            if(!sel.getStringValue("date_sel").equals("")){
            	// date_sel picks which date column start_date and end_date filter. Values outside
            	// 0 to 6 add no date condition.
            	if(sel.getStringValue("date_sel").equals("0")){//船离码头            	
					if(!sel.getStringValue("start_date").equals(""))
						sql += " AND trunc(p.ship_date) >= to_date('"+sqlLiteral(sel.getStringValue("start_date"))+"','"+"YYYY-MM-DD"+"')";
					if(!sel.getStringValue("end_date").equals(""))
						sql += " AND trunc(p.ship_date) <= to_date('"+sqlLiteral(sel.getStringValue("end_date"))+"','"+"YYYY-MM-DD"+"')";
				}else if(sel.getStringValue("date_sel").equals("1")){//制单
					if(!sel.getStringValue("start_date").equals(""))
						sql += " AND trunc(p.create_date) >= to_date('"+sqlLiteral(sel.getStringValue("start_date"))+"','"+"YYYY-MM-DD"+"')";
					if(!sel.getStringValue("end_date").equals(""))
						sql += " AND trunc(p.create_date) <= to_date('"+sqlLiteral(sel.getStringValue("end_date"))+"','"+"YYYY-MM-DD"+"')";
				}else if(sel.getStringValue("date_sel").equals("2")){//修改
					if(!sel.getStringValue("start_date").equals(""))
						sql += " AND trunc(p.last_modi_date) >= to_date('"+sqlLiteral(sel.getStringValue("start_date"))+"','"+"YYYY-MM-DD"+"')";
					if(!sel.getStringValue("end_date").equals(""))
						sql += " AND trunc(p.last_modi_date) <= to_date('"+sqlLiteral(sel.getStringValue("end_date"))+"','"+"YYYY-MM-DD"+"')";
				}else if(sel.getStringValue("date_sel").equals("3")){//审核
					if(!sel.getStringValue("start_date").equals(""))
						sql += " AND trunc(p.pay_reg_time) >= to_date('"+sqlLiteral(sel.getStringValue("start_date"))+"','"+"YYYY-MM-DD"+"')";
					if(!sel.getStringValue("end_date").equals(""))
						sql += " AND trunc(p.pay_reg_time) <= to_date('"+sqlLiteral(sel.getStringValue("end_date"))+"','"+"YYYY-MM-DD"+"')";
				}else if(sel.getStringValue("date_sel").equals("4")){//登账
					if(!sel.getStringValue("start_date").equals(""))
						sql += " AND trunc(p.balance_time) >= to_date('"+sqlLiteral(sel.getStringValue("start_date"))+"','"+"YYYY-MM-DD"+"')";
					if(!sel.getStringValue("end_date").equals(""))
						sql += " AND trunc(p.balance_time) <= to_date('"+sqlLiteral(sel.getStringValue("end_date"))+"','"+"YYYY-MM-DD"+"')";
				}else if(sel.getStringValue("date_sel").equals("5")){//提交
					if(!sel.getStringValue("start_date").equals(""))
						sql += " AND trunc(p.submit_date) >= to_date('"+sqlLiteral(sel.getStringValue("start_date"))+"','"+"YYYY-MM-DD"+"')";
					if(!sel.getStringValue("end_date").equals(""))
						sql += " AND trunc(p.submit_date) <= to_date('"+sqlLiteral(sel.getStringValue("end_date"))+"','"+"YYYY-MM-DD"+"')";
				}else if(sel.getStringValue("date_sel").equals("6")){//反馈
					if(!sel.getStringValue("start_date").equals(""))
						sql += " AND trunc(p.feedback_date) >= to_date('"+sqlLiteral(sel.getStringValue("start_date"))+"','"+"YYYY-MM-DD"+"')";
					if(!sel.getStringValue("end_date").equals(""))
						sql += " AND trunc(p.feedback_date) <= to_date('"+sqlLiteral(sel.getStringValue("end_date"))+"','"+"YYYY-MM-DD"+"')";
				}
            }
            
            //处理人
            if(!sel.getStringValue("user").equals("")){
            	// The user list is comma-separated. Everything after the first "-" is an exclusion
            	// list with all dashes stripped, so "a,b-c,d" gives in ('a','b') and not in
            	// ('c','d').
            	String user_Lst = sqlLiteral(sel.getStringValue("user"));
            	String user_notin_Lst = "";
            	// The quotes were doubled before the list is split, so each name is already
            	// escaped when it is placed between the quotes.
            	if(user_Lst.indexOf("-") >-1){
            		//“-”之后列出的用户被排除在外
            		user_notin_Lst = user_Lst.substring(user_Lst.indexOf("-")).replaceAll("-","");
            		user_Lst = user_Lst.substring(0,user_Lst.indexOf("-"));
            	}
            	// Only user_type 0, 1, 3 and 4 add a user condition. Any other value filters
            	// nothing.
            	String u = sel.getStringValue("user_type");
            	if(user_Lst != null && !user_Lst.equalsIgnoreCase("")){ 
            	  	user_Lst = user_Lst.replaceAll(",","','");
					if(u.equals("0")){
						sql += " AND create_user in ('"+user_Lst+"')";
					}else if(u.equals("1")){
						sql += " AND last_modi_user in ('"+user_Lst+"')";
					}else if(u.equals("3")){
						sql += " AND pay_reg_user in ('"+user_Lst+"')";
					}else if(u.equals("4")){
						sql += " AND balance_user in ('"+user_Lst+"')";
					}            		
            	}
            	if(user_notin_Lst != null && !user_notin_Lst.equalsIgnoreCase("")){
            		user_notin_Lst = user_notin_Lst.replaceAll(",","','");
					if(u.equals("0")){
						sql += " AND create_user not in ('"+user_notin_Lst+"')";
					}else if(u.equals("1")){
						sql += " AND last_modi_user not in ('"+user_notin_Lst+"')";
					}else if(u.equals("3")){
						sql += " AND pay_reg_user not in ('"+user_notin_Lst+"')";
					}else if(u.equals("4")){
						sql += " AND balance_user not in ('"+user_notin_Lst+"')";
					}            		
            	}
            }
            
            // NVL uses create_user when a record has never been modified.
            sql += " AND (NVL(last_modi_user,create_user) in " +
				"(select user_id from sys_users where company_id is null)" +
				" or NVL(last_modi_user,create_user)='CTMS'" +
				" or NVL(last_modi_user,create_user) is null)";//不看公司用户的业务
            			    
			// RMB amounts are summed into rmb and every other currency into hkd. The (+) outer
			// join keeps notes without a bill of lading, leaving total_gw and total_cbm null.
			sql="SELECT trunc(p.create_date),p.ship_date,p.ship_name,p.payer,p.remarks,s.fare_name||'(客服)' as fare_name," +
				"p.note_no,p.bl_no,b.total_gw/1000 as total_gw,b.total_cbm," +
				"sum(decode(r.money_type,'RMB',r.fare_value,0)) as rmb," +
				"sum(decode(r.money_type,'RMB',0,r.fare_value)) as hkd," +
				"create_user,last_modi_user,pay_reg_user,balance_user " +
				"FROM fms_pay_note_customer p,fms_fare_record_customer r,fms_fare_setup s,bms_bill_lading b " +
				"WHERE p.note_no=r.note_no"+sql+" AND r.fare_cd=s.fare_cd AND p.bl_no=b.bl_no(+) " +
				"GROUP BY trunc(p.create_date),p.ship_date,p.ship_name,p.payer,p.remarks,s.fare_name||'(客服)'," +
				"p.note_no,p.bl_no,b.total_gw,b.total_cbm," +
				"create_user,last_modi_user,pay_reg_user,balance_user ";	
			// indexOf matches a 4 anywhere in the status string, not only a whole status code.
			if( sel.getStringValue("status").indexOf("4")>-1   ){//如果有已登在里面，要包括bak
				sql+=" union ("+sql.replaceAll("fms_fare_record_customer","fms_fare_record_customer_bak")+")";
			}
			// Appends the same query with every "_customer" removed and 客服 replaced by 业务,
			// covering the non-customer tables. It runs after the bak union so that union is
			// copied too, with fms_fare_record_customer_bak becoming fms_fare_record_bak.
			sql+=" union ("+sql.replaceAll("_customer","").replaceAll("客服","业务")+")";			
			//排序
			sql="select * from ("+sql+") ORDER BY ship_date,note_no,fare_name";
			
			  // The merged and sorted report is stored as payList_for_CS.
			  DBSets db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql);
			  flowCtrl.getCurrentReq().setAttribute("payList_for_CS",db);
			  flowCtrl.toNextPage();		  				
		}
		catch(UserException ue)	
		{
			flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());		
			flowCtrl.toErrorPage(); 
		}
	}
	

	
	/**
	 * Uses the same selection and update as doCancelFare, on fms_fare_record_customer.
	 */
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
			List<Object> args = new ArrayList<Object>();
			// A bill number takes precedence over a manifest number, and with neither the checked
			// values are record numbers.
			String tmp = (String) flowCtrl.getCurrentReq().getAttribute("blNo");
			if (StringUtil.noEmptyString(tmp) != null) {
				String blNo = tmp;
				if (fares != null && fares.length > 0) {
					t += "SELECT record_no FROM fms_fare_record_customer WHERE "
							+ fareCondition(fares[0], args)
							+ " AND bl_no=" + bind(args, blNo);
					for (int i = 1; fares != null && i < fares.length; i++) {
						t += " UNION SELECT record_no FROM fms_fare_record_customer WHERE "
								+ fareCondition(fares[i], args)
								+ " AND bl_no=" + bind(args, blNo);
					}
				}
			} else {
				tmp = (String) flowCtrl.getCurrentReq().getAttribute(
						"manifestNo");
				if (StringUtil.noEmptyString(tmp) == null) {
					for (int i = 0; fares != null && i < fares.length; i++)
						t += bind(args, fares[i]) + ",";
					if (t.length() > 0)
						t = t.substring(0, t.length() - 1);
				} else {
					String manifestNo = tmp;
					if (fares != null && fares.length > 0) {
						t += "SELECT record_no FROM fms_fare_record_customer WHERE "
								+ fareCondition(fares[0], args)
								+ " AND manifest_no=" + bind(args, manifestNo);
						for (int i = 1; fares != null && i < fares.length; i++) {
							t += " UNION SELECT record_no FROM fms_fare_record_customer WHERE "
									+ fareCondition(fares[i], args)
									+ " AND manifest_no=" + bind(args, manifestNo);
						}
					}
				}
			}
			// Nothing checked, or an empty selection, ends with err112 before any update.
			if (t.length() == 0)
				throw new UserException("err112"); // no fare checked
			// the numbers of the records the checked fares name, read with their values bound (-1 names none)
			DBSets r = DBTools.getDBSets(flowCtrl.getCurrUserID(),
					"SELECT record_no FROM fms_fare_record_customer WHERE record_no in (" + t + ")", args.toArray());
			t = "-1";
			while (r.next())
				t += "," + r.getStringValue("record_no");
			d.setSqlStr("fare_cd", "status<'2' AND record_no in (" + t + ")");
			DBTools.updateDB(d, "FMS_FARE_RECORD_CUSTOMER", flowCtrl
					.getCurrUserID());
			flowCtrl.toNextPage();
		} catch (UserException ue) {
			flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
			flowCtrl.toErrorPage();
		}
	}

	
	/**
	 * Saves the customer note and the regular note from the session as drafts, with status 0, in
	 * one transaction. Each note is inserted only when its confirmed fares exist, and those fares
	 * get its number and confirm time. The session entries are kept.
	 */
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
				
				// The customer fares come from confirmFares_for_CS, which the note's confirm step
				// stored.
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
			
			
			// One commit covers whichever notes were written.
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
		// 构造查询条件: 每个值须为记录号 (业务记录前加 YW_), 否则按 -1 (无此记录) 查询
		String d = "(";
		// For example, {12, YW_7, x} gives (12,YW_7,-1). preConfirmFare_for_CS later sends the YW_
		// numbers to the plain table.
		for (int i = 0; fares != null && i < fares.length; i++)
			d += (fares[i].matches("(YW_)?\\d+") ? fares[i] : "-1") + ",";
		if (d.length() > 2)
			d = d.substring(0, d.length() - 1);
		d += ")";
		String sql = "SELECT r.*,s.fare_name||'(客服)' as fare_name "
				+ "FROM fms_fare_record_customer r,fms_fare_setup s  "
				+ "WHERE r.fare_cd = s.fare_cd AND r.record_no in " + d
				+ " ORDER BY r.fare_cd";
		// preConfirmFare_for_CS prepares both fare sets and the note in the session.
		preConfirmFare_for_CS(flowCtrl, sql, payNote);
		flowCtrl.toNextPage();
	}


	/**
	 * Cancels the customer note and then the regular note from the session in one transaction,
	 * each as doCancelPayNote does. A missing note is skipped. All four session entries are
	 * removed after commit, and retVal is the last note number handled.
	 */
	private void doCancelPayNote_for_CS(ServletCtrlUtil flowCtrl) {
		DBTranscation trans = null;
		DBSets payNote = null;
		DBSets confirmFares = null;
		String user = "";
		String noteNo = "";
		try {
			trans = DBTranscation.getInstance();
			user = flowCtrl.getCurrUserID();
			HttpSession session = flowCtrl.getCurrentSession();
			payNote = (DBSets) session.getAttribute("payNote_for_CS");
			confirmFares = (DBSets) session.getAttribute("confirmFares_for_CS");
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
				if (confirmFares != null && !confirmFares.isEmpty()) {
					s = FareComputer.statFares(confirmFares);
					String remarks = payNote.getStringValue("remarks");
					if (!s.isEmpty()) {
						remarks += " 费用代码:金额 - ";
						payNote.needUpdate("remarks");
					}

					while (s.next()) {
						remarks += s.getStringValue("fare_name") + ":"
								+ s.getStringValue("money") + "/ ";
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
			confirmFares = (DBSets) session.getAttribute("confirmFares");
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
				if (confirmFares != null && !confirmFares.isEmpty()) {
					s = FareComputer.statFares(confirmFares);
					String remarks = payNote.getStringValue("remarks");
					if (!s.isEmpty()) {
						remarks += " 费用代码:金额 - ";
						payNote.needUpdate("remarks");
					}

					while (s.next()) {
						remarks += s.getStringValue("fare_name") + ":"
								+ s.getStringValue("money") + "/ ";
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
			
			// The session is cleared only after the commit, so a failure keeps the entries for a
			// retry.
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

	
	/**
	 * Returns each note present in the session to status 0 and sets its records to 2, customer
	 * note first, in one transaction.
	 */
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

				// payNote is reused for the record update set, and the regular note is read from
				// the session again below.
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
			
			// retVal is the last note number handled, or "" if the session held neither note.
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

	
	/**
	 * Prepares the confirmation from a customer-table query. It runs the query on the customer
	 * tables and, through a copy, on the plain tables, checks each fare set and stores it in the
	 * session. It then builds the note number and header as preConfirmFare does.
	 */
	private void preConfirmFare_for_CS(ServletCtrlUtil flowCtrl,String sql,DBSets payNote)
	{
		try
		{
			if(payNote.isEmpty())
				throw new UserException("err112");
			HttpSession session = flowCtrl.getCurrentSession();
			// Clears any earlier selection from the session first, so a side with no fares this
			// time leaves no old set behind.
			session.removeAttribute("payNote_for_ALL");
			session.removeAttribute("confirmFares_for_ALL");
			session.removeAttribute("payNote_for_CS");
			session.removeAttribute("confirmFares_for_CS");
			session.removeAttribute("payNote");
			session.removeAttribute("confirmFares");
						
			String YW_Lst="";
			String CS_Lst="";
			String All_Lst="";
			String sql_CS = sql;
			// Logs the customer query text before it runs.
			MyLogger.showSysTips("sql_CS = "+sql_CS);
			// The plain-table query is the caller's text with every _customer removed and the 客服
			// label replaced by 业务.
			String sql_YW = sql.replaceAll("_customer", "").replaceAll("客服", "业务");
			// When record numbers carry YW_, they are split by side. For in (12,YW_7) ORDER BY
			// ..., the text between the last '(' and the last ')' is 12,YW_7. The plain query then
			// gets in (7) and the customer query in (12), and a side with no numbers gets -1.
			if(sql.indexOf("YW_")>-1)
			{
				
				All_Lst = sql.substring(sql.lastIndexOf("(")+1,sql.lastIndexOf(")"));
				String[] str_FR = All_Lst.split(",");
				for(int i=0;i<str_FR.length;i++)
				{
					if(str_FR[i].indexOf("YW_")>-1)
						YW_Lst+=str_FR[i].substring(3)+",";
					else
						CS_Lst+=str_FR[i]+",";
				}		
				if(!YW_Lst.equalsIgnoreCase(""))
				{
					YW_Lst = YW_Lst.substring(0, YW_Lst.length()-1);
					sql_YW = sql_YW.replaceAll(All_Lst, YW_Lst);					
				}
				else
				{
					sql_YW = sql_YW.replaceAll(All_Lst, "-1");
				}
				if(!CS_Lst.equalsIgnoreCase(""))
				{
					CS_Lst = CS_Lst.substring(0, CS_Lst.length()-1);
					sql_CS = sql_CS.replaceAll(All_Lst, CS_Lst);	
				}
				else
					sql_CS = sql_CS.replaceAll(All_Lst, "-1");
				
			}
			
			//客服业务查询
			DBSets db =DBTools.getDBSets(flowCtrl.getCurrUserID(),sql_CS);			
			String mNo="";
			// For the customer fares, one already on a note adds its fare name to err212, and an
			// empty value stops with err217. Then every field is made read-only except status,
			// which is written as '2', with record_no as the key.
			if(null!=db&&!db.isEmpty())
			{
				while(db.next())
				{
					if (!db.getStringValue("note_no").equals("")&&mNo.indexOf(db.getStringValue("fare_name"))==-1)
						mNo += db.getStringValue("fare_name") + ",";
					
					//检查费率是否有等待业务确认的
					if(db.getStringValue("fare_value").equals(""))
						throw new UserException("err217");
				}				
				if (mNo.length() > 0)
					throw new UserException("err212&" + mNo);
				db.isEmpty();
				db.next();
				Enumeration e = db.getFieldNames();
				while (e.hasMoreElements())
				{
					String fName = (String) e.nextElement();
					db.readOnly(fName); // 标志为 只读
				}
				db.needUpdate("status"); // status 字段为可更新字段
				db.isPK("record_no");
				db.setSqlStr("status", "'2'");
				session.setAttribute("confirmFares_for_CS", db);
			}
			
			//业务人员查询
			db =DBTools.getDBSets(flowCtrl.getCurrUserID(),sql_YW);
			
			mNo="";
			
			// The plain fares get the same checks and marking and are stored as confirmFares.
			if(null!=db&&!db.isEmpty())
			{
				while(db.next())
				{
					if (!db.getStringValue("note_no").equals("")&&mNo.indexOf(db.getStringValue("fare_name"))==-1)
						mNo += db.getStringValue("fare_name") + ",";
					
					//检查费率是否有等待业务确认的
					if(db.getStringValue("fare_value").equals(""))
						throw new UserException("err217");
				}				
				if (mNo.length() > 0)
					throw new UserException("err212&" + mNo);
				db.isEmpty();
				db.next();
				Enumeration e = db.getFieldNames();
				while (e.hasMoreElements())
				{
					String fName = (String) e.nextElement();
					db.readOnly(fName); // 标志为 只读
				}
				db.needUpdate("status"); // status 字段为可更新字段
				db.isPK("record_no");
				db.setSqlStr("status", "'2'");
				session.setAttribute("confirmFares", db);
			}
			
			// Both queries lose their ORDER BY so that they can be joined by union, and the merged
			// set is sorted by fare_cd and fare_name. It is checked again and stored as
			// confirmFares_for_ALL and in the request.
			sql = sql_CS.replaceAll(" ORDER BY r.fare_cd", "")+" union ("+sql_YW.replaceAll(" ORDER BY r.fare_cd", "")+")";
			sql = "select * from ("+sql+") ORDER BY fare_cd,fare_name";
			db = DBTools.getDBSets(flowCtrl.getCurrUserID(),sql);
			mNo="";
			if(null!=db&&!db.isEmpty())
			{
				while(db.next())
				{
					if (!db.getStringValue("note_no").equals("")&&mNo.indexOf(db.getStringValue("fare_name"))==-1)
						mNo += db.getStringValue("fare_name") + ",";
					
					//检查费率是否有等待业务确认的
					if(db.getStringValue("fare_value").equals(""))
						throw new UserException("err217");
				}				
				if (mNo.length() > 0)
					throw new UserException("err212&" + mNo);
				db.isEmpty();
				db.next();
				Enumeration e = db.getFieldNames();
				while (e.hasMoreElements())
				{
					String fName = (String) e.nextElement();
					db.readOnly(fName); // 标志为 只读
				}
				db.needUpdate("status"); // status 字段为可更新字段
				db.isPK("record_no");
				db.setSqlStr("status", "'2'");
				session.setAttribute("confirmFares_for_ALL", db);
				flowCtrl.getCurrentReq().setAttribute("confirmFares_for_CS", db);
			}
			
			// From here on, the note's manifest, number, header and cargo text follow the same
			// rules as in preConfirmFare.
			payNote.next();
			String manifestNo = flowCtrl.getParameter("manifest_no");
			if(manifestNo==null&&!payNote.getStringValue("bl_no").equals(""))
			{
				DBSets t = DBTools.getDBSets(flowCtrl.getCurrUserID(),"SELECT manifest_no FROM bms_bill_lading WHERE bl_no='"+payNote.getStringValue("bl_no").replace("'", "''")+"'"); 
				if(!t.isEmpty())
				{
					t.next();
					manifestNo=t.getStringValue("manifest_no");
				}				
			}		
			if(manifestNo==null)
				manifestNo="";
			String bNo = flowCtrl.getParameter("berth_in");
			if(bNo==null)
				bNo="";
			if (manifestNo.length()>2)
				mNo = ""+manifestNo.charAt(1);
			else if(!bNo.equals(""))
				mNo = "S";
			else
			{ 
				mNo = "M";	
				payNote.setValue("pay_type", "M");
				payNote.addField("ship_name", 0);
				payNote.setValue("ship_name", flowCtrl.getParameter("start_date")+" ~ "+flowCtrl.getParameter("end_date"));
				payNote.addField("ship_date", 20);
				payNote.setValue("ship_date", DateUtil.strToTimestamp(flowCtrl.getParameter("end_date")));
			}
			if(payNote.getStringValue("pay_type").equals(""))
				payNote.setValue("pay_type", "M");
			mNo+=payNote.getStringValue("pay_type")+DateUtil.getNowStr("yyMM");
			// As in preConfirmFare, getPK gets no connection here.
			payNote.setValue("note_no",mNo+CodeSeqUtil.getPK("payNote_" + mNo, 5));
			
			sql = "";
			if(!manifestNo.equals(""))
				sql = "SELECT S.chn_name||'/'||M.voyage_no as ship_name,NVL(st_date,ar_date) as ship_date FROM bms_manifest_hd M,gen_ship S WHERE M.ship_id=S.ship_id(+) AND M.manifest_no='"+manifestNo.replace("'", "''")+"'";
			else if(!bNo.equals(""))
				sql = "SELECT S.chn_name as ship_name,in_date as ship_date FROM bms_berth_act M,gen_ship S WHERE M.ship_id=S.ship_id AND M.berth_in='"+bNo.replace("'", "''")+"'";
			if(!sql.equals(""))
			{
				DBSets bHead=DBTools.getDBSets(flowCtrl.getCurrUserID(),sql);
				bHead.next();
				payNote.addField("ship_name", 0);
				payNote.addField("ship_date", 20);	
				payNote.isEmpty();
				payNote.next();
				payNote.setValue("ship_name", bHead.getValue("ship_name"));
				payNote.setValue("ship_date", bHead.getValue("ship_date"));
			}
			if(!payNote.getStringValue("bl_no").equals(""))
			{
				payNote.addField("cargo_desc", 0);
				String cargoDesc = "";
				DBSets t = DBTools.getDBSets(flowCtrl.getCurrUserID(),"SELECT goods_desc FROM bms_bl_cargo_dt WHERE bl_no='"+payNote.getStringValue("bl_no").replace("'", "''")+"'"); 
				if(!t.isEmpty())
				{
					t.next();
					cargoDesc=t.getStringValue("goods_desc");
					while(t.next())
					{
						cargoDesc+=" "+t.getStringValue("goods_desc");
					}
				}
				t = DBTools.getDBSets(flowCtrl.getCurrUserID(),"SELECT container_no FROM bms_bl_containers_dt WHERE bl_no='"+payNote.getStringValue("bl_no").replace("'", "''")+"'");
				if(!t.isEmpty())
				{
					t.next();
					cargoDesc+="/"+t.getStringValue("container_no");
					if(t.next())
						cargoDesc+="...";
				}
				payNote.setValue("cargo_desc", cargoDesc);
			}
			
			// The same note object is stored under three session names and in the request.
			session.setAttribute("payNote_for_CS", payNote);				
			session.setAttribute("payNote", payNote);
			session.setAttribute("payNote_for_ALL", payNote);  
			flowCtrl.getCurrentReq().setAttribute("payNote_for_CS", payNote);
		}
		catch (UserException ue)
		{
			flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
			flowCtrl.toErrorPage();
		}
		catch (Exception ex)
		{
			myLog.log(LogLevel.SEVERE,ex.toString());
			ex.printStackTrace();
			flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
			flowCtrl.toErrorPage();
		}
	
	}
}
