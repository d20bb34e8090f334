/*
 * Immutable message that RJDataControl.getMsg builds from an end status. The level decides the
 * icon, and the code is the server's error code, or -1 when the server was not reached.
 */
package lanvivan.client.data;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * A message for the user: its text, its error code and its level, which picks the icon.
 */
public class RJDataMsg {

	/** Error code. */
	private final int errorCode;

	/** Error level: 0 tells, higher levels warn of a failure. */
	private final int errorLevel;

	/** Text of the message. */
	private final String message;

	/**
	 * Creates a message.
	 *
	 * @param errorCode error code
	 * @param errorLevel error level, 0 for information
	 * @param message text
	 */
	public RJDataMsg(int errorCode, int errorLevel, String message) {
		this.errorCode = errorCode;
		this.errorLevel = errorLevel;
		this.message = message;
	}

	/**
	 * Returns the error code.
	 *
	 * @return the code
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Returns the error level.
	 *
	 * @return the level, 0 for information
	 */
	public int getErrorLevel() {
		return errorLevel;
	}

	/**
	 * Returns the text.
	 *
	 * @return the text
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Returns the icon of the level: information at level 0, else error.
	 *
	 * @return the icon
	 */
	public Icon getIconClass() {
		// Icons come from the current look and feel; any level other than 0, including a negative
		// one, picks the error icon.
		return UIManager.getIcon(errorLevel == 0 ? "OptionPane.informationIcon" : "OptionPane.errorIcon");
	}
}
