package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiHURgetPairsInfo_OUT.
 */
public interface Robj_interface_RJiHURgetPairsInfo_OUT extends Serializable {

	/**
	 * Returns DataObject.
	 *
	 * @return the value
	 */
	Robj_interface_RJiHURgetPairsInfo getDataObject();
}
