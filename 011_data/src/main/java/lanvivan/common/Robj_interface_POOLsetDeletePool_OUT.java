package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: POOLsetDeletePool_OUT.
 */
public interface Robj_interface_POOLsetDeletePool_OUT extends Serializable {

	/**
	 * Returns ObjPoolData.
	 *
	 * @return the value
	 */
	Robj_interface_PoolData[] getObjPoolData();
}
