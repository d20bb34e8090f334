package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: DelWWN.
 */
public interface Robj_interface_DelWWN extends Serializable {

	/**
	 * Sets ObjWWN.
	 *
	 * @param value the value
	 */
	void setObjWWN(Robj_interface_RJiWWN[] value);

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
