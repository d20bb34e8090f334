/*
 * Builds the lookup URL of the control object by appending a bind name to a registry URL. The name
 * comes from a system property that is read on every call, with a fixed fallback when the property
 * is unset.
 */
package lanvivan.serverux.data;

/**
 * Names of the management server's objects for an SVP that may serve several DKCs.
 */
public class SanRmiMultiDKCUtility {

	/** System property naming the control object's bind name. */
	public static final String BIND_NAME_PROPERTY = "lanvivan.serverux.rmicontrol.bindname";

	/** Bind name of the control object when the property is not set. */
	static final String DEFAULT_BIND_NAME = "RmiControlObj";

	/**
	 * Makes the lookup path of the control object under a registry URL.
	 *
	 * @param registryUrl the registry's URL, ending with "/"
	 * @return the URL of the control object
	 */
	public static String makeLookupPath(final String registryUrl) {
		// Plain concatenation adds no separator: "base/" gives "base/RmiControlObj" when the
		// property is unset, so the caller must supply the trailing slash.
		return registryUrl + System.getProperty(BIND_NAME_PROPERTY, DEFAULT_BIND_NAME);
	}
}
