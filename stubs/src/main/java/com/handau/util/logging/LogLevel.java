// Stand-in for the in-house framework's com.handau.util.logging.LogLevel: the levels MyLogger logs at,
// each one a java.util.logging level.
package com.handau.util.logging;

import java.util.logging.Level;

public final class LogLevel {
	public static final LogLevel FINE = new LogLevel(Level.FINE);
	public static final LogLevel WARNING = new LogLevel(Level.WARNING);
	public static final LogLevel SEVERE = new LogLevel(Level.SEVERE);

	final Level level;

	private LogLevel(Level level) {
		this.level = level;
	}
}
