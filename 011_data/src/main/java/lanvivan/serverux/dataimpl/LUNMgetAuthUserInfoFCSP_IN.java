/*
 * An empty marker: the read takes no parameters beyond the type itself.
 */
package lanvivan.serverux.dataimpl;

import java.io.Serializable;

/**
 * Input of the FC-SP authentication read.
 */
public class LUNMgetAuthUserInfoFCSP_IN implements Serializable {

	private static final long serialVersionUID = 1L;

}
