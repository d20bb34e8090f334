/*
 * Prints one line for each loggable record to the stream that stream() returns, which subclasses
 * override to send the output elsewhere.
 */
package lanvivan.client.openldevguard.gui.logging;

import java.io.PrintStream;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Writes the LDEV guard screens' log records to the standard output, one line a record.
 */
public class SystemConsoleHandler extends Handler {

	/** {@inheritDoc} */
	public void publish(LogRecord record) {
		if (isLoggable(record)) {
			// A DataControlRecord prints as its toLine(), and any other record as its raw message,
			// with no parameters filled in.
			stream().println(record instanceof DataControlRecord ? ((DataControlRecord) record).toLine() : record.getMessage());
		}
	}

	/**
	 * Returns the stream the records go to.
	 *
	 * @return the standard output
	 */
	protected PrintStream stream() {
		return System.out;
	}

	/** {@inheritDoc} */
	public void flush() {
		// Calls stream() each time, so a subclass flushes its own stream.
		stream().flush();
	}

	/** {@inheritDoc} */
	public void close() {
		flush();
	}
}
