/*
 * Copies two status codes from WBEMException, 1 and 6, so both classes give the same numbers. No
 * instance can be made.
 */
package javax.wbem;

/**
 * Constants of the WBEM operations.
 */
public class WBEMConstants {

	/** A general error; see WBEMException */
	public static final int CIM_ERR_FAILED = WBEMException.CIM_ERR_FAILED;

	/** The requested object could not be found; see WBEMException */
	public static final int CIM_ERR_NOT_FOUND = WBEMException.CIM_ERR_NOT_FOUND;

	private WBEMConstants() {
	}
}
