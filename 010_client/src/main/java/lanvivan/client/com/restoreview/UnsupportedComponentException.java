/*
 * Checked exception that parsers and restorers throw when handed a component type they do not
 * handle, such as a non-JTree.
 */
package lanvivan.client.com.restoreview;

/**
 * A restorer or parser was given a component of a kind it does not handle.
 */
public class UnsupportedComponentException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception.
	 *
	 * @param message the message
	 */
	public UnsupportedComponentException(String message) {
		super(message);
	}
}
