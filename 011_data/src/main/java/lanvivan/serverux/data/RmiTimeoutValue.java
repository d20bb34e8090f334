/*
 * Declares a field-less serializable type whose fixed serialVersionUID keeps serialized instances
 * compatible.
 */
package lanvivan.serverux.data;

import java.io.Serializable;

/**
 * A timeout value of the array's management server, passed by value.
 */
public class RmiTimeoutValue implements Serializable {

	private static final long serialVersionUID = 1L;
}
