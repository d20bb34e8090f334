/*
 * An empty marker: the read takes no parameters beyond the type itself.
 */
package lanvivan.serverux.dataimpl;

import java.io.Serializable;

/**
 * Input of the read of the LDEVs' guard status and VTOC area.
 */
public class ODGDgetLdevGuard_IN implements Serializable {

	private static final long serialVersionUID = 1L;

}
