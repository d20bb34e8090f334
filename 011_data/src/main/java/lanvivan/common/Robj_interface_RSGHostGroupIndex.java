package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RSGHostGroupIndex.
 */
public interface Robj_interface_RSGHostGroupIndex extends Serializable {

	/**
	 * Returns SHostGroupId.
	 *
	 * @return the value
	 */
	short getSHostGroupId();

	/**
	 * Returns SPort.
	 *
	 * @return the value
	 */
	short getSPort();
}
