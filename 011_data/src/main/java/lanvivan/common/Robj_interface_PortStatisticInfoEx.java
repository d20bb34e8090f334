package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: PortStatisticInfoEx.
 */
public interface Robj_interface_PortStatisticInfoEx extends Serializable, Robj_interface_PortStatisticInfo {

	/**
	 * Returns TotalIOTime.
	 *
	 * @return the value
	 */
	long getTotalIOTime();
}
