package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: DelHostgroup.
 */
public interface Robj_interface_DelHostgroup extends Serializable {

	/**
	 * Sets SHostgroupID.
	 *
	 * @param value the value
	 */
	void setSHostgroupID(short value);

	/**
	 * Sets SPort.
	 *
	 * @param value the value
	 */
	void setSPort(short value);
}
