package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiSSIDInfoDetail.
 */
public interface Robj_interface_RJiSSIDInfoDetail extends Serializable {

	/**
	 * Returns ObjSSID.
	 *
	 * @return the value
	 */
	Robj_interface_RJiSSIDInfo[] getObjSSID();
}
