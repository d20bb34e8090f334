package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: PortStatisticInfo2_OUT.
 */
public interface Robj_interface_PortStatisticInfo2_OUT extends Serializable {

	/**
	 * Returns PortStatisticInfo.
	 *
	 * @return the value
	 */
	Robj_interface_PortStatisticInfo[] getPortStatisticInfo();
}
