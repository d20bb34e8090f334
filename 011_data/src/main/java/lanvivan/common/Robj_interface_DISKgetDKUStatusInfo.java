package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: DISKgetDKUStatusInfo.
 */
public interface Robj_interface_DISKgetDKUStatusInfo extends Serializable {

	/**
	 * Returns NDKCHWFan.
	 *
	 * @return the value
	 */
	int getNDKCHWFan();

	/**
	 * Returns NDKUHWPS.
	 *
	 * @return the value
	 */
	int getNDKUHWPS();
}
