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

public class FareComputerAct extends ActionServlet {
	public FareComputer fComputer = new FareComputer();
	
	/* ****************************************************************
	 * 
	 * SERVICE ENTRY
	 * 
	 * *****************************************************************/
	public void service(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		myLog.log(LogLevel.FINE, "FareComputerAct start...");

		super.service(req, res);
		ServletCtrlUtil flowCtrl = ServletCtrlUtil.getCurrCtrlUtil(req, res);
		if (flowCtrl == null) {
			myLog.log(LogLevel.WARNING,
					"FareComputerAct will cancel due to session lost.");
			ServletCtrlUtil.lostSession(req, res);
			return;
		}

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
				String manifestNo = (String) req.getAttribute("manifestNo");
				if (manifestNo != null) {
					manifestNo = manifestNo.replace("'", "''");
				}

				StringBuffer sqlBuf = new StringBuffer();
				sqlBuf.append("SELECT B.* FROM bms_bill_lading B ");
				sqlBuf.append("WHERE B.manifest_no='" + manifestNo + "'");

				try {
					// Query bill list
					req.setAttribute("blList", DBTools.getDBSets(flowCtrl.getCurrUserID(), sqlBuf.toString()));
					flowCtrl.toNextPage();
				} catch (UserException ue) {
					// Query bill list error
					req.setAttribute("errmsg", ue.getMessage());
					flowCtrl.toErrorPage();
				}
			}
			// Bills of the manifest, plus the bills that share containers with them
			else if (actFlag.equals("blList_for_CS")) {
				String manifestNo = (String) req.getAttribute("manifestNo");
				if (manifestNo != null) {
					manifestNo = manifestNo.replace("'", "''");
				}
				// Find the bill of lading number
				StringBuffer sqlBuf = new StringBuffer();
				sqlBuf.append(
						"SELECT DISTINCT B.bl_no FROM bms_bill_lading B,yms_equipment_receipt E ")
					.append("WHERE B.manifest_no='" + manifestNo + "' ")
					.append("AND B.BL_NO=E.BL_NO AND (E.C_FARE='1') AND E.STATUS<>'L'");
				// Bills of the manifest whose receipts have SELF='O'
				StringBuffer sqlBuf_Q = new StringBuffer();
				sqlBuf_Q.append(
						"SELECT DISTINCT B.* FROM bms_bill_lading B,yms_equipment_receipt E ")
					.append("WHERE B.manifest_no='" + manifestNo + "' ")
					.append("AND B.BL_NO=E.BL_NO AND (E.SELF='O') AND E.STATUS<>'L'");
				try {
					DBSets db = DBTools.getDBSets(flowCtrl.getCurrUserID(),
							sqlBuf.toString());
					String bl_Lst = "";
					// Query the bill of lading no
					if (db != null && !db.isEmpty()) {
						while (db.next()) {
							bl_Lst = bl_Lst + escapeQuotes(db.getStringValue("bl_no"))+",";
						}
						if (bl_Lst != null&& !bl_Lst.equalsIgnoreCase("")) {

							bl_Lst = "'" + bl_Lst.substring(0,bl_Lst.length() - 1).replaceAll(",", "','")+ "'";
							// Get all container nos
							DBSets ct = DBTools.getDBSets(flowCtrl.getCurrUserID(),
									"select container_no from bms_bl_containers_dt where bl_no in ("
											+ bl_Lst + ")");
							// Add other bills of this manifest that share a container
							if (ct != null && !ct.isEmpty()) {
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
											bl_pin_Lst = bl_pin_Lst+ escapeQuotes(bl_pin.getStringValue("bl_no"))+ ",";
										}
										if (bl_pin_Lst != null
												&& !bl_pin_Lst.equalsIgnoreCase("")) {
											bl_pin_Lst = "'"
												+ bl_pin_Lst.substring(
														0,bl_pin_Lst.length() - 1)
												.replaceAll(",", "','") + "'";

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
				flowCtrl.toNextPage();
			}
			else if (actFlag.equals("billPrint_for_CS")) {
				flowCtrl.toNextPage();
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

	private static String escapeQuotes(String value) {
		return value == null ? null : value.replace("'", "''");
	}


	
}
