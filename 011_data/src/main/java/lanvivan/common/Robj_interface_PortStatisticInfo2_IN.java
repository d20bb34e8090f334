package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: PortStatisticInfo2_IN.
 */
public interface Robj_interface_PortStatisticInfo2_IN extends Serializable {

	/**
	 * Sets Attr.
	 *
	 * @param value the value
	 */
	void setAttr(short value);

	/**
	 * Sets PortIndex.
	 *
	 * @param value the value
	 */
	void setPortIndex(Robj_interface_RJiPortIndex[] value);
}
