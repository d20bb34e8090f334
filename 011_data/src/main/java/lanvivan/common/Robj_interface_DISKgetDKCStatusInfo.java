package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: DISKgetDKCStatusInfo.
 */
public interface Robj_interface_DISKgetDKCStatusInfo extends Serializable {

	/**
	 * Returns NDKCHWBattery.
	 *
	 * @return the value
	 */
	int getNDKCHWBattery();

	/**
	 * Returns NDKCHWCache.
	 *
	 * @return the value
	 */
	int getNDKCHWCache();

	/**
	 * Returns NDKCHWFan.
	 *
	 * @return the value
	 */
	int getNDKCHWFan();

	/**
	 * Returns NDKCHWPS.
	 *
	 * @return the value
	 */
	int getNDKCHWPS();
}
