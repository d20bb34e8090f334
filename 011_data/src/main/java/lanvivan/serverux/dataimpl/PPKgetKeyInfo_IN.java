/*
 * An empty marker: the read takes no parameters beyond the type itself.
 */
package lanvivan.serverux.dataimpl;

import java.io.Serializable;

/**
 * Input of the read of the licence keys.
 */
public class PPKgetKeyInfo_IN implements Serializable {

	private static final long serialVersionUID = 1L;

}
