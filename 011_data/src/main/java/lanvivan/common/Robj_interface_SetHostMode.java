package lanvivan.common;

import java.io.Serializable;
import java.util.BitSet;

/**
 * Data passed by value through the array's management server: SetHostMode.
 */
public interface Robj_interface_SetHostMode extends Serializable {

	/**
	 * Sets BtOption#BitSet.
	 *
	 * @param value the value
	 */
	void setBtOption(BitSet value);

	/**
	 * Sets ByHostMode#byte.
	 *
	 * @param value the value
	 */
	void setByHostMode(byte value);

	/**
	 * Sets SHostgroupID#short.
	 *
	 * @param value the value
	 */
	void setSHostgroupID(short value);

	/**
	 * Sets SPort#short.
	 *
	 * @param value the value
	 */
	void setSPort(short value);
}
