/*
 * Looks up texts by key in one bundle, loaded when the class is first used, and falls back to a
 * marked key.
 */
package javax.cim;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads the messages of the javax.cim package from its bundle.
 */
final class Messages {

	private static final String BUNDLE_NAME = "javax.cim.messages"; //$NON-NLS-1$

	/**
	 * Loaded once when the class initializes; if the bundle is absent, getBundle throws and the
	 * class fails to initialize.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * @param key
	 *            message key
	 * @return the message, or the key between '!' when the bundle lacks it
	 */
	static String getString(final String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (final MissingResourceException e) {
			// A missing key "x" comes back as "!x!", so the gap shows in the text instead of an
			// exception.
			return '!' + key + '!';
		}
	}
}
