package com.handau.ctms.yms.eir;

import com.handau.util.db.OtherModuleSql;
import com.handau.util.UserException;
import com.handau.util.db.DBSets;

/**
 * Stand-in for the EIR (equipment interchange receipt) bean of the application's yard module (yms),
 * which is not in this repository. Only the members the fare module calls, on
 * yms_equipment_receipt and yms_gate_ctrl.
 */
public class YmsReceiptBean {

	/**
	 * Fills in the vehicle company (v_company) of an EIR that has none, from its vehicle: the vehicle
	 * company of the latest other receipt of the same vehicle (vehicle1_no of the receipt, or the
	 * vehicle_no at the gate) that has one. The change is committed; a receipt that already has a
	 * vehicle company, has no vehicle, or whose vehicle is found nowhere else is left as it is.
	 */
	public void setVCompanyByVehicle(String reqNo) throws UserException {
		String vehicleOf = "NVL(E.vehicle1_no,G.vehicle_no)";
		String fromEir = " FROM yms_equipment_receipt E LEFT JOIN yms_gate_ctrl G ON G.req_no = E.req_no";
		DBSets eir = OtherModuleSql.query("SELECT E.v_company," + vehicleOf + " AS vehicle" + fromEir
				+ " WHERE E.req_no = ?", reqNo);
		if (eir.isEmpty())
			return;
		eir.next();
		String vehicle = eir.getStringValue("vehicle");
		if (!eir.getStringValue("v_company").equals("") || vehicle.equals(""))
			return;
		DBSets other = OtherModuleSql.query("SELECT E.v_company" + fromEir + " WHERE " + vehicleOf + " = ?"
				+ " AND E.v_company IS NOT NULL AND E.req_no <> ? ORDER BY E.req_date DESC NULLS LAST", vehicle, reqNo);
		if (other.isEmpty())
			return;
		other.next();
		OtherModuleSql.update("UPDATE yms_equipment_receipt SET v_company = ? WHERE req_no = ? AND v_company IS NULL",
				other.getStringValue("v_company"), reqNo);
	}

	/** The vehicle company of an EIR, "" when it has none (never null). */
	public String getVCompanyByVehicle(String reqNo) throws UserException {
		DBSets db = OtherModuleSql.query("SELECT v_company FROM yms_equipment_receipt WHERE req_no = ?", reqNo);
		if (db.isEmpty())
			return "";
		db.next();
		return db.getStringValue("v_company");
	}
}
