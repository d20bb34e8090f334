package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJSetGettingParamDevice.
 */
public interface Robj_interface_RJSetGettingParamDevice extends Serializable {

	/**
	 * Sets BAllDevice.
	 *
	 * @param value the value
	 */
	void setBAllDevice(boolean value);
}
