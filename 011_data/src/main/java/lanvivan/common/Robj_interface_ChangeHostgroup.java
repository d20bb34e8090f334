package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: ChangeHostgroup.
 */
public interface Robj_interface_ChangeHostgroup extends Serializable {

	/**
	 * Sets SPort.
	 *
	 * @param value the value
	 */
	void setSPort(short value);

	/**
	 * Sets SHostgroupID.
	 *
	 * @param value the value
	 */
	void setSHostgroupID(short value);

	/**
	 * Sets StrHostgroupNickName.
	 *
	 * @param value the value
	 */
	void setStrHostgroupNickName(String value);
}
