package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiMpbladeInfo.
 */
public interface Robj_interface_RJiMpbladeInfo extends Serializable {

	/**
	 * Returns SChassis.
	 *
	 * @return the value
	 */
	int getSChassis();
}
