/*
 * nNumOf1PPInfo is kept beside the array and may differ from the array's length, since nothing
 * here keeps the two in step.
 */
package lanvivan.serverux.dataimpl;

import java.io.Serializable;

/**
 * Licence-key information of all program products.
 */
public class PPKgetKeyDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	/** nNumOf1PPInfo. */
	public int nNumOf1PPInfo;

	/** ppkget1ppinfo. */
	public PPKget1PPInfo[] ppkget1ppinfo;
}
