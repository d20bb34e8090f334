package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: AddHostgroup.
 */
public interface Robj_interface_AddHostgroup extends Serializable {

	/**
	 * Returns SHostgroupID.
	 *
	 * @return the value
	 */
	short getSHostgroupID();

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

	/**
	 * Sets StrHostgroupNickName.
	 *
	 * @param value the value
	 */
	void setStrHostgroupNickName(String value);
}
