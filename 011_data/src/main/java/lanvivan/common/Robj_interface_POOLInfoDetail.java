package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: POOLInfoDetail.
 */
public interface Robj_interface_POOLInfoDetail extends Serializable {

	/**
	 * Returns ByPoolKind.
	 *
	 * @return the value
	 */
	int getByPoolKind();

	/**
	 * Returns SPoolId.
	 *
	 * @return the value
	 */
	short getSPoolId();
}
