package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: SetSecuritySwitchInfo.
 */
public interface Robj_interface_SetSecuritySwitchInfo extends Serializable {

	/**
	 * Sets BySwitchOnOff#byte.
	 *
	 * @param value the value
	 */
	void setBySwitchOnOff(byte value);

	/**
	 * Sets SPort#short.
	 *
	 * @param value the value
	 */
	void setSPort(short value);
}
