package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: DelLUPath.
 */
public interface Robj_interface_DelLUPath extends Serializable {

	/**
	 * Sets SHostGroup.
	 *
	 * @param value the value
	 */
	void setSHostGroup(short value);

	/**
	 * Sets SLUN.
	 *
	 * @param value the value
	 */
	void setSLUN(short value);

	/**
	 * Sets SPort.
	 *
	 * @param value the value
	 */
	void setSPort(short value);
}
