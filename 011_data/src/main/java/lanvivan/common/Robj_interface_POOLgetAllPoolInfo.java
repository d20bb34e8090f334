package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: POOLgetAllPoolInfo.
 */
public interface Robj_interface_POOLgetAllPoolInfo extends Serializable {

	/**
	 * Returns ObjPoolInfo, the pools.
	 *
	 * @return the value
	 */
	Robj_interface_POOLInfoDetail[] getObjPoolInfo();
}
