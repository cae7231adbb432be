// Stand-in for the in-house framework's com.handau.util.logging.MyLogger: the servlets' logger (field
// myLog of ActionServlet/ControlServlet) and the static system log, written on java.util.logging.
package com.handau.util.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MyLogger {
	private static final Logger SYSTEM = Logger.getLogger("com.handau.system");
	private final Logger logger;

	public MyLogger(String name) {
		logger = Logger.getLogger(name);
	}

	public void log(LogLevel level, String msg) {
		logger.logp(level.level, logger.getName(), null, msg);
	}

	public static void SysLog(LogLevel level, String msg) {
		SYSTEM.logp(level.level, SYSTEM.getName(), null, msg);
	}

	/** A console tip for the operator. */
	public static void showSysTips(String msg) {
		SYSTEM.logp(Level.INFO, SYSTEM.getName(), null, msg);
	}
}
