// Stand-in for the in-house framework's com.handau.util.db.DBField: a typed field descriptor
// (name and DBSets type code) handed to ControlServlet.setReqForm.
package com.handau.util.db;

public class DBField implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private final String name;
	private final int type;

	public DBField(String name, int type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}
}
