package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: PoolData.
 */
public interface Robj_interface_PoolData extends Serializable {

	/**
	 * Returns LErrorCode.
	 *
	 * @return the value
	 */
	long getLErrorCode();

	/**
	 * Sets SPoolId.
	 *
	 * @param value the value
	 */
	void setSPoolId(short value);
}
