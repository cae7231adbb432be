// Stand-in for the user-management module's com.handau.ums.dao.SysUsersDO: the signed-in user (user id,
// company id, right codes), kept in the session by the sign-in stand-in com.handau.ums.LoginServlet.
package com.handau.ums.dao;

import java.io.Serializable;
import java.util.Set;

public class SysUsersDO implements Serializable {
	private static final long serialVersionUID = 1L;
	/** Session attribute holding the signed-in user. */
	public static final String SESSION_KEY = "sysUser";
	private final String userId;
	private final String companyId;
	private final Set<String> rights;

	/** companyId is "" for terminal staff. */
	public SysUsersDO(String userId, String companyId, Set<String> rights) {
		this.userId = userId;
		this.companyId = companyId == null ? "" : companyId;
		this.rights = rights;
	}

	public String getUserId() {
		return userId;
	}

	public String getCompanyId() {
		return companyId;
	}

	public boolean checkRight(String rightCode) {
		return rights.contains(rightCode);
	}
}
