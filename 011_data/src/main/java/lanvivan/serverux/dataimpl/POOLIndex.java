/*
 * A pool index for the common interface that holds only the pool ID as a short. A new instance has
 * ID 0 until setSPoolId is called.
 */
package lanvivan.serverux.dataimpl;

import lanvivan.common.Robj_interface_POOLIndex;

/**
 * Index of a pool.
 */
public class POOLIndex implements Robj_interface_POOLIndex {

	private static final long serialVersionUID = 1L;

	/** SPoolId. */
	private short spoolId;

	/**
	 * Returns SPoolId.
	 *
	 * @return the value
	 */
	public short getSPoolId() {
		return spoolId;
	}

	/**
	 * Sets SPoolId.
	 *
	 * @param value the value
	 */
	public void setSPoolId(short value) {
		spoolId = value;
	}
}
