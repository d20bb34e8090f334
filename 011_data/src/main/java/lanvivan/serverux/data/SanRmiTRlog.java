/*
 * Writes numbered trace records through one shared java.util.logging logger at INFO level.
 */
package lanvivan.serverux.data;

import java.util.logging.Logger;

/**
 * The trace log of the array's management server programs: one record a call, by number.
 */
public class SanRmiTRlog {

	private static final Logger LOGGER = Logger.getLogger("lanvivan.serverux.trace");

	/**
	 * Writes a trace record.
	 *
	 * @param id record number
	 * @param args the record's values
	 */
	public static void outputTRlog(final int id, final String... args) {
		// With no args the record is just "TR" and the id, such as "TR5"; with args "a" and "b" it
		// becomes "TR5 a b".
		LOGGER.info("TR" + id + (args.length == 0 ? "" : " " + String.join(" ", args)));
	}
}
