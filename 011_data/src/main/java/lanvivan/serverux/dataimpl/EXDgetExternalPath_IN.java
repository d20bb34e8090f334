/*
 * An empty marker: the read takes no parameters beyond the type itself.
 */
package lanvivan.serverux.dataimpl;

import java.io.Serializable;

/**
 * Input of the read of the external paths.
 */
public class EXDgetExternalPath_IN implements Serializable {

	private static final long serialVersionUID = 1L;

}
