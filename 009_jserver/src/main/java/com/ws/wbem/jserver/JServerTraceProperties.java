/*
 * Reads the trace settings from system properties on every call, so it sees values set on the
 * command line as well as those JServerProperties.load copied from jserver.properties. Counts and
 * sizes are returned as raw strings, and parsing them is left to the caller.
 */
package com.ws.wbem.jserver;

import java.util.logging.Level;

/**
 * The server's trace settings: where log files go, how many are kept, how large each may grow
 * and the log level. Each is read from a system property; an unset property gives null, and the
 * caller keeps its own default.
 */
public final class JServerTraceProperties {

	/** System property naming the log file directory; the working directory when unset. */
	public static final String LOG_DIRECTORY = "jserver.trace.directory";
	/** System property holding the number of log files. */
	public static final String NUMBER_OF_LOGS = "jserver.trace.files";
	/** System property holding the largest size of one log file in bytes. */
	public static final String MAX_LOG_FILE_SIZE = "jserver.trace.size";
	/** System property holding the log level name, e.g. FINE. */
	public static final String LOG_LEVEL = "jserver.trace.level";

	private JServerTraceProperties() {
	}

	/**
	 * @return the directory for log files
	 */
	public static String getLogFileDirectory() {
		// Unlike the other getters, this never returns null unless user.dir is unset, because it
		// falls back to the working directory.
		return System.getProperty(LOG_DIRECTORY, System.getProperty("user.dir"));
	}

	/**
	 * @return the number of log files, or null when not set
	 */
	public static String getNumberOfLogs() {
		return System.getProperty(NUMBER_OF_LOGS);
	}

	/**
	 * @return the largest size of one log file, or null when not set
	 */
	public static String getMaxLogFileSize() {
		return System.getProperty(MAX_LOG_FILE_SIZE);
	}

	/**
	 * @return the log level, or null when not set or not a level name
	 */
	public static Level getLogLevel() {
		try {
			String level = System.getProperty(LOG_LEVEL);
			// Level.parse accepts a level name such as FINE or an integer string such as "500";
			// anything else throws IllegalArgumentException.
			return null == level ? null : Level.parse(level);
		} catch (IllegalArgumentException e) {
			// A value that is not a level is treated as if the property were unset.
			return null;
		}
	}
}
