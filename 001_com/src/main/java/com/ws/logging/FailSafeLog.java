package com.ws.logging;

import com.ws.wbem.jserver.JServerTraceProperties;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Calendar;

public final class FailSafeLog {
	/**
	 * Falls back to CRLF when the line.separator property is absent.
	 */
	final static String newLine = System.getProperty("line.separator", "\r\n");

	static String fileName;
	static {
		StringBuilder fn = new StringBuilder(JServerTraceProperties
				.getLogFileDirectory());
		fn.append(System.getProperty("file.separator"));
		fn.append(FailSafeLog.class.getSimpleName());
		fn.append(".err");

		fileName = fn.toString();
	}

	private FailSafeLog() {
	}

	// Dump information when there is a near-catastrophic failure
	public static void failSafe(String message, Object... args) {
		failSafe(message, null, args);
	}

	/**
	 * Synchronized so that two failures at once never open and write the file together. Any
	 * Throwable, including a format string that does not match args, is swallowed.
	 */
	public static synchronized void failSafe(String message, Throwable t,
			Object... args) {
		// I really don't want to recursively fail in here. So, let's try to
		// catch any exceptions that are thrown.
		// This writes the message string with the format string from the second
		// argument ... message is really just a format string,
		// 'this is a simple format string %s, %d', as an example.

		try {
			try (FileOutputStream f = getFileStream();
					PrintStream ps = new PrintStream(f);) {
				printTimeStamp(ps);
				if (null == message && null == t) {
					Exception e = new Exception(
							"failSafe(Throwable) called with no data!");
					e.printStackTrace(ps);
				} else {
					if (null != message) {
						ps.format(message, args);
						ps.print(newLine);
					}
					if (null != t) {
						t.printStackTrace(ps);
					}
				}
			}
		} catch (Throwable tr) {
			// enough ... don't try to write anything anywhere.
		}
	}

	public static void failSafe(Throwable e) {
		failSafe(null, e);
	}

	private final static FileOutputStream getFileStream()
			throws FileNotFoundException {
		// Append is false, so each call truncates the file and only the latest failure is kept.
		return new FileOutputStream(fileName, false);
	}

	private final static void printTimeStamp(PrintStream ps) {
		if (null == ps) {
			throw new NullPointerException("PrintStream can not be null");
		}
		Calendar rightNow = Calendar.getInstance();
		// Month is zero-padded but day (%te) is not; the time is 24-hour with milliseconds.
		ps.format("%1$tm/%1$te/%1$tY %1$tH:%1$tM:%1$tS.%1$tL", rightNow);
		ps.print(newLine);
	}
}
