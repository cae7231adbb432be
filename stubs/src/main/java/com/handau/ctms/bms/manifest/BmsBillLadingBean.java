package com.handau.ctms.bms.manifest;

import com.handau.util.db.OtherModuleSql;
import com.handau.util.UserException;
import com.handau.util.db.DBSets;

/**
 * Stand-in for the bill-of-lading bean of the application's manifest module (bms), which is not in
 * this repository. Only the members the fare module calls; the readers answer from the shared
 * tables, with the meaning worked out from their callers in FareComputer and BlFareAct. The flag
 * argument ("0" from the business screens, "1" from the customer-service ones) names the caller's
 * side; the tables hold nothing that differs between the two, so the answers are the same.
 */
public class BmsBillLadingBean {

	/**
	 * The EIRs of a bill: those that name it, and those the container history ties to its
	 * containers on its manifest (import: the receipt that took the container out after discharge;
	 * export: the receipt that brought it in before loading). Parameters: bl_no, bl_no.
	 */
	private static final String BILL_EIRS = "SELECT E.req_no,E.container_no,E.c_fare,E.status"
			+ " FROM yms_equipment_receipt E WHERE E.bl_no = ?"
			+ " UNION SELECT E.req_no,E.container_no,E.c_fare,E.status FROM bms_bill_lading B"
			+ " JOIN bms_bl_containers_dt C ON C.bl_no = B.bl_no"
			+ " JOIN yms_operate_req O ON O.voucher_no = B.manifest_no"
			+ " JOIN yms_container_history H ON H.container_no = C.container_no"
			+ " JOIN yms_equipment_receipt E ON E.container_no = C.container_no"
			+ " AND ((H.in_opa_no = O.req_no AND E.req_no = H.ex_opa_no)"
			+ " OR (H.ex_opa_no = O.req_no AND E.req_no = H.in_opa_no))"
			+ " WHERE B.bl_no = ?";

	/**
	 * The live proxy requests of a bill: those that name it, and those naming no bill whose
	 * containers are on it. Parameters: bl_no, bl_no.
	 */
	private static final String BILL_PROXY = "(R.status IS NULL OR R.status <> 'R') AND (R.bl_no = ?"
			+ " OR (R.bl_no IS NULL AND EXISTS (SELECT 1 FROM bms_proxy_container_dt D, bms_bl_containers_dt C"
			+ " WHERE D.req_no = R.req_no AND C.container_no = D.container_no AND C.bl_no = ?)))";

	/**
	 * The bill's EIR numbers as a quoted SQL IN-list ('E1','E2'). Callers put it inside "in (...)"
	 * and use it as a regular expression, so it is never empty: 'null' when the bill has none.
	 */
	public String getEirLstOfBLforQ(String blNo) throws UserException {
		String lst = OtherModuleSql.joined("'", "SELECT req_no FROM (" + BILL_EIRS + ") X ORDER BY req_no", blNo, blNo);
		return lst.equals("") ? "'null'" : lst;
	}

	/**
	 * For a bill of an export manifest, the quoted IN-list of the gate-out receipts of its
	 * containers that name no bill, up to the ship's sailing date: the empty containers taken out
	 * for this shipment, whose latest receipt carries the container cost. "" when there is none.
	 */
	public String getCEirLstOfExBL(String blNo) throws UserException {
		return OtherModuleSql.joined("'", "SELECT DISTINCT E.req_no FROM bms_bill_lading B"
				+ " JOIN bms_manifest_hd M ON M.manifest_no = B.manifest_no"
				+ " JOIN bms_bl_containers_dt C ON C.bl_no = B.bl_no"
				+ " JOIN yms_equipment_receipt E ON E.container_no = C.container_no"
				+ " WHERE B.bl_no = ? AND M.manifest_type LIKE '%E%' AND E.req_type = 'E' AND E.bl_no IS NULL"
				+ " AND (M.st_date IS NULL OR E.req_date <= M.st_date) ORDER BY E.req_no", blNo);
	}

	/**
	 * The containers of the bill's proxy requests as "containerNo/reqNo,..." (the form FareComputer
	 * splits), "" when there is none.
	 */
	public String getProxysCtsOfBLforG(String blNo, String flag) throws UserException {
		return OtherModuleSql.joined("", "SELECT DISTINCT D.container_no||'/'||D.req_no AS ct FROM bms_proxy_req R"
				+ " JOIN bms_proxy_container_dt D ON D.req_no = R.req_no WHERE " + BILL_PROXY + " ORDER BY ct",
				blNo, blNo);
	}

	/**
	 * The containers of the bill's EIRs that bear the container cost (G fares): receipts not
	 * cancelled ('L') and not marked free of it (c_fare '0'), as "ct1,ct2"; "" when there is none.
	 */
	public String getCtLstOfBLforG(String blNo, String flag) throws UserException {
		return OtherModuleSql.joined("", "SELECT DISTINCT container_no FROM (" + BILL_EIRS + ") X"
				+ " WHERE (status IS NULL OR status <> 'L') AND (c_fare IS NULL OR c_fare <> '0')"
				+ " ORDER BY container_no", blNo, blNo);
	}

	/**
	 * Writer: adds the bill's proxy containers to its fare computation inside the other module. No
	 * caller in the fare module shows its effect (the proxy containers are read with
	 * getProxysCtsOfBLforG either way), so this stand-in does nothing.
	 */
	public void addBL2ProxysCtsFareTrans(String blNo, String flag) {
	}

	/**
	 * Writer: makes the bill's proxy-transport orders in the other module. No caller in the fare
	 * module shows its effect, so this stand-in does nothing.
	 */
	public void addBL2ProxysCtsFare(String blNo, String flag) {
	}

	/**
	 * Whether the bill shares a container with another bill of its manifest (a consolidated, "pin"
	 * bill; read from the name and the one caller): FareComputer then computes the export bill's
	 * per-bill container fare even when no container of its own bears the container cost.
	 */
	public boolean PinOfBillLading(String blNo, String flag) throws UserException {
		return !OtherModuleSql.joined("", "SELECT C.container_no FROM bms_bl_containers_dt C"
				+ " JOIN bms_bill_lading B ON B.bl_no = C.bl_no"
				+ " JOIN bms_bl_containers_dt C2 ON C2.container_no = C.container_no AND C2.bl_no <> C.bl_no"
				+ " JOIN bms_bill_lading B2 ON B2.bl_no = C2.bl_no AND B2.manifest_no = B.manifest_no"
				+ " WHERE C.bl_no = ?", blNo).equals("");
	}

	/** The bill's live proxy requests (bms_proxy_req rows, so with req_no), for the proxy list. */
	public DBSets getProxysOfBillLading(String blNo) throws UserException {
		return OtherModuleSql.query("SELECT R.* FROM bms_proxy_req R WHERE " + BILL_PROXY + " ORDER BY R.req_no",
				blNo, blNo);
	}
}
