package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiSSIDInfo.
 */
public interface Robj_interface_RJiSSIDInfo extends Serializable {

	/**
	 * Returns ISSID.
	 *
	 * @return the value
	 */
	int getISSID();

	/**
	 * Returns SCU.
	 *
	 * @return the value
	 */
	short getSCU();

	/**
	 * Returns SEndLDEV.
	 *
	 * @return the value
	 */
	short getSEndLDEV();

	/**
	 * Returns SStartLDEV.
	 *
	 * @return the value
	 */
	short getSStartLDEV();
}
