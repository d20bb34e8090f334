/*
 * Keeps the password as a char array; a null password becomes empty, and getUserPassword hands out
 * a fresh clone on each call.
 */
package javax.wbem.client;

/**
 * The password with which a WBEMClient logs in.
 */
public class PasswordCredential {

	private final char[] mPassword;

	/**
	 * @param pPassword
	 *            the password
	 */
	public PasswordCredential(final String pPassword) {
		mPassword = pPassword == null ? new char[0] : pPassword.toCharArray();
	}

	/**
	 * @return the password
	 */
	public char[] getUserPassword() {
		return mPassword.clone();
	}
}
