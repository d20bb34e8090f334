package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: DKCgetPDEVInfoEntry3.
 */
public interface Robj_interface_DKCgetPDEVInfoEntry3 extends Serializable {

	/**
	 * Returns HDDStatus.
	 *
	 * @return the value
	 */
	int getHDDStatus();
}
