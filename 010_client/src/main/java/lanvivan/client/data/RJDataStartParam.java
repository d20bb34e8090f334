/*
 * Reads every parameter from the system properties afresh on each call, so values set later are
 * seen and nothing is cached. Numeric parameters fall back to their defaults when they are missing
 * or malformed.
 */
package lanvivan.client.data;

/**
 * The start parameters of the web console, read from the system properties that the start's
 * "key=value" arguments set: Host and RMIPort of the management server's registry (localhost,
 * 11099), User and PRD (the password, given as ASCII codes), SVP ("1" when the console runs on
 * the SVP), Admin ("1" for a user who administers every partition), VenderID, CombinationMode and TABOption (one digit per option number).
 */
public class RJDataStartParam {

	/**
	 * Returns the host of the management server's registry.
	 *
	 * @return the host
	 */
	public String getHost() {
		return System.getProperty("Host", "localhost");
	}

	/**
	 * Returns the port of the management server's registry.
	 *
	 * @return the port
	 */
	public int getRMIPort() {
		// A value that is not a number, such as "abc", gives 11099.
		return getInt("RMIPort", 11099);
	}

	/**
	 * Returns the user name.
	 *
	 * @return the user, empty when not given
	 */
	public String getUser() {
		return System.getProperty("User", "");
	}

	/**
	 * Returns the password.
	 *
	 * @return the password, empty when not given
	 */
	public String getPassword() {
		return System.getProperty("PRD", "");
	}

	/**
	 * Tells whether the console runs on the SVP.
	 *
	 * @return true on the SVP
	 */
	public boolean isSVP() {
		// Only the exact text "1" counts, so "true" or " 1" give false.
		return "1".equals(System.getProperty("SVP"));
	}

	/**
	 * Tells whether the user administers every partition.
	 *
	 * @return true for an administrator
	 */
	public boolean isAdministrator() {
		return "1".equals(System.getProperty("Admin"));
	}

	/**
	 * Returns the vendor ID.
	 *
	 * @return the vendor ID, 0 when not given
	 */
	public int getVenderID() {
		return getInt("VenderID", 0);
	}

	/**
	 * Returns the combination mode.
	 *
	 * @return the mode, 0 when not given
	 */
	public int getCombinationMode() {
		return getInt("CombinationMode", 0);
	}

	/**
	 * Tells whether a tab option has a value: TABOption "0000000000000000001" gives option 18
	 * the value 1.
	 *
	 * @param number option number, the digit's index
	 * @param value value asked for
	 * @return true when the option's digit is the value
	 */
	public boolean getTABOption(int number, int value) {
		String options = System.getProperty("TABOption", "");
		// Option numbers start at 0, and an option past the end of the text is false; in the
		// example, option 18 is the last character.
		return number < options.length() && Character.digit(options.charAt(number), 10) == value;
	}

	private static int getInt(String key, int defaultValue) {
		try {
			// Surrounding spaces are trimmed, so " 8080 " gives 8080, and a missing key parses the
			// default's text.
			return Integer.parseInt(System.getProperty(key, String.valueOf(defaultValue)).trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
