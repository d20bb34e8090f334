package lanvivan.common;

import java.io.Serializable;
import java.util.BitSet;

/**
 * Data passed by value through the array's management server: SetHostMode.
 */
public interface Robj_interface_SetHostMode extends Serializable {

	/**
	 * Sets BtOption.
	 *
	 * @param value the value
	 */
	void setBtOption(BitSet value);

	/**
	 * Sets ByHostMode.
	 *
	 * @param value the value
	 */
	void setByHostMode(byte value);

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
