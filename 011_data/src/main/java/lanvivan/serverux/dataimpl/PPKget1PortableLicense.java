/*
 * Holds one portable licence's key code with its capacity kind, install state and error code, all
 * as public fields.
 */
package lanvivan.serverux.dataimpl;

import java.io.Serializable;

/**
 * A portable licence of a program product.
 */
public class PPKget1PortableLicense implements Serializable {

	private static final long serialVersionUID = 1L;

	/** nCapaKind. */
	public int nCapaKind;

	/** nErrCode. */
	public int nErrCode;

	/** nInstall. */
	public int nInstall;

	/** strKeyCode. */
	public String strKeyCode;
}
