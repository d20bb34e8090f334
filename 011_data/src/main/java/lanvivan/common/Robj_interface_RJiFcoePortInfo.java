package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiFcoePortInfo.
 */
public interface Robj_interface_RJiFcoePortInfo extends Serializable {

	/**
	 * Returns SPort.
	 *
	 * @return the value
	 */
	short getSPort();
}
