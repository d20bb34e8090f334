package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiPGInfoDetail_OUT.
 */
public interface Robj_interface_RJiPGInfoDetail_OUT extends Serializable {

	/**
	 * Returns DataObject.
	 *
	 * @return the value
	 */
	Robj_interface_RJiPGInfoDetail2[] getDataObject();
}
