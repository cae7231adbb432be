package com.handau.ctms.gen.company;

import com.handau.util.db.OtherModuleSql;
import com.handau.util.UserException;
import com.handau.util.db.DBSets;

/**
 * Stand-in for the company bean of the application's general-data module (gen), which is not in
 * this repository. Only the member the fare module calls, answered from gen_company.
 */
public class GenCompanyBean {

	/** The company_id of the company with this Chinese name, "" when there is none. */
	public String getCompanyId(String companyName) throws UserException {
		if (companyName == null || companyName.equals(""))
			return "";
		DBSets db = OtherModuleSql.query(
				"SELECT company_id FROM gen_company WHERE chn_name = ? ORDER BY company_id", companyName);
		if (db.isEmpty())
			return "";
		db.next();
		return db.getStringValue("company_id");
	}
}
