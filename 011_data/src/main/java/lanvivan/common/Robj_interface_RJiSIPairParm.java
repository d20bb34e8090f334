package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiSIPairParm.
 */
public interface Robj_interface_RJiSIPairParm extends Serializable {

	/**
	 * Sets RobjLDEVIndex.
	 *
	 * @param value the value
	 */
	void setRobjLDEVIndex(Robj_interface_RJiLDEVIndex[] value);
}
