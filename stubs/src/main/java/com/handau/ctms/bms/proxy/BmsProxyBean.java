package com.handau.ctms.bms.proxy;

import com.handau.util.db.OtherModuleSql;
import com.handau.util.UserException;
import com.handau.util.db.DBSets;

/**
 * Stand-in for the proxy-request bean of the application's bms module, which is not in this
 * repository. Only the member the fare module calls, answered from bms_proxy_req and gen_company.
 */
public class BmsProxyBean {

	/**
	 * The proxy request reqNo, or null when there is none. Its consigner is the Chinese name of the
	 * requesting company (shipper_id), the name the fare module uses as payer; "" when that company
	 * has no gen_company row.
	 */
	public BmsProxyReqDO getDetail(String reqNo) throws UserException {
		DBSets db = OtherModuleSql.query("SELECT C.chn_name FROM bms_proxy_req R"
				+ " LEFT JOIN gen_company C ON C.company_id = R.shipper_id WHERE R.req_no = ?", reqNo);
		if (db.isEmpty())
			return null;
		db.next();
		return new BmsProxyReqDO(db.getStringValue("chn_name"));
	}
}
