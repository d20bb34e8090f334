package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: POOLsetDeletePool_IN.
 */
public interface Robj_interface_POOLsetDeletePool_IN extends Serializable {

	/**
	 * Sets ObjPoolData.
	 *
	 * @param value the value
	 */
	void setObjPoolData(Robj_interface_PoolData[] value);
}
