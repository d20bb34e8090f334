package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: SetSecuritySwitchInfo.
 */
public interface Robj_interface_SetSecuritySwitchInfo extends Serializable {

	/**
	 * Sets BySwitchOnOff.
	 *
	 * @param value the value
	 */
	void setBySwitchOnOff(byte value);

	/**
	 * Sets SPort.
	 *
	 * @param value the value
	 */
	void setSPort(short value);
}
