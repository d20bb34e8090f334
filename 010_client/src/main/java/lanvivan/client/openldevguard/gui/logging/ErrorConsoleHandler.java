/*
 * Keeps SystemConsoleHandler's line format and flushing, and overrides only stream(), so records
 * go to System.err.
 */
package lanvivan.client.openldevguard.gui.logging;

import java.io.PrintStream;

/**
 * Writes the LDEV guard screens' log records to the standard error output.
 */
public class ErrorConsoleHandler extends SystemConsoleHandler {

	/**
	 * Returns the stream the records go to.
	 *
	 * @return the standard error output
	 */
	protected PrintStream stream() {
		return System.err;
	}
}
