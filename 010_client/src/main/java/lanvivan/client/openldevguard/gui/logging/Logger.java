/*
 * Has no members and cannot be instantiated; only its fully qualified name is used, as a logger
 * name.
 */
package lanvivan.client.openldevguard.gui.logging;

/**
 * Names the LDEV guard screens' shared java.util.logging logger: its name is this class's name
 * (see lanvivan.client.ldevguard.gui.logging.Logger, which looks this class up by name).
 */
public final class Logger {

	private Logger() {
	}
}
