// Stand-in for the in-house framework's com.handau.util.UserException: a checked exception whose
// message is the message code (e.g. "err110", "err164&(exp)") or text exactly as given.
package com.handau.util;

public class UserException extends Exception {
	private static final long serialVersionUID = 1L;

	public UserException(String code) {
		super(code);
	}

	public UserException(String code, Throwable cause) {
		super(code, cause);
	}
}
