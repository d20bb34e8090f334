/*
 * Implements Principal with just a name set at construction. The name may be null, and equals and
 * hashCode are Object's.
 */
package javax.wbem.client;

import java.io.Serializable;
import java.security.Principal;

/**
 * The name of the user that a WBEMClient logs in as.
 */
public class UserPrincipal implements Principal, Serializable {

	private static final long serialVersionUID = 2397516367216925342L;

	private final String mName;

	/**
	 * @param pName
	 *            the user name
	 */
	public UserPrincipal(final String pName) {
		mName = pName;
	}

	/**
	 * @return the user name
	 */
	public String getName() {
		return mName;
	}
}
