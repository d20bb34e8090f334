/*
 * Renders each record as one line: the time to the millisecond, level, numeric thread ID in
 * brackets, logger name, and the message with its {0}-style parameters filled in by formatMessage.
 * The stack trace of a thrown exception follows, if there is one.
 */
package com.elbelio.smi.cache;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line per record for the provider's trace files: time, level, thread, logger and message,
 * then the stack of a thrown exception.
 */
public class HitachiTraceFormatter extends Formatter {

	@Override
	public String format(final LogRecord record) {
		final StringBuilder line = new StringBuilder();
		// A new SimpleDateFormat is made per record, so no formatter instance is shared between
		// threads logging at once.
		line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis())));
		line.append(' ').append(record.getLevel());
		line.append(" [").append(record.getThreadID()).append("] ");
		line.append(record.getLoggerName()).append(": ");
		line.append(formatMessage(record)).append(System.lineSeparator());
		if (null != record.getThrown()) {
			final StringWriter stack = new StringWriter();
			record.getThrown().printStackTrace(new PrintWriter(stack));
			line.append(stack);
		}
		return line.toString();
	}
}
