/*
 * Checked exception a restorer throws when asked for a restore mode it does not support; it
 * carries only a message.
 */
package lanvivan.client.com.restoreview;

/**
 * A restorer was given a restore mode it does not support.
 */
public class UnsupportedRestoreModeException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception.
	 *
	 * @param message the message
	 */
	public UnsupportedRestoreModeException(String message) {
		super(message);
	}
}
