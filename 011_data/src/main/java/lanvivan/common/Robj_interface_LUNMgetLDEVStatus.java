package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: LUNMgetLDEVStatus.
 */
public interface Robj_interface_LUNMgetLDEVStatus extends Serializable, Robj_interface_RJiLDEVIndex {

	/**
	 * Returns ByLDEVStatus.
	 *
	 * @return the value
	 */
	byte getByLDEVStatus();
}
