package lanvivan.common;

import java.io.Serializable;
import java.util.Date;

/**
 * Data passed by value through the array's management server: PortStatisticInfo.
 */
public interface Robj_interface_PortStatisticInfo extends Serializable {

	/**
	 * Returns SPort.
	 *
	 * @return the value
	 */
	short getSPort();

	/**
	 * Returns TargetTime.
	 *
	 * @return the value
	 */
	Date getTargetTime();

	/**
	 * Returns TotalIO.
	 *
	 * @return the value
	 */
	long getTotalIO();

	/**
	 * Returns TotalTransRate.
	 *
	 * @return the value
	 */
	long getTotalTransRate();
}
