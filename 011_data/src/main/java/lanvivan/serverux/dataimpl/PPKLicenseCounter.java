/*
 * nCapaKind, nCurrentNum and nModifyNum are bare public ints with no accessors. Nothing here keeps
 * them consistent with one another.
 */
package lanvivan.serverux.dataimpl;

import java.io.Serializable;

/**
 * A licence capacity counter of a program product.
 */
public class PPKLicenseCounter implements Serializable {

	private static final long serialVersionUID = 1L;

	/** nCapaKind. */
	public int nCapaKind;

	/** nCurrentNum. */
	public int nCurrentNum;

	/** nModifyNum. */
	public int nModifyNum;
}
