package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiPortIndex.
 */
public interface Robj_interface_RJiPortIndex extends Serializable {

	/**
	 * Returns SPort.
	 *
	 * @return the value
	 */
	short getSPort();

	/**
	 * Sets SPort.
	 *
	 * @param value the value
	 */
	void setSPort(short value);
}
