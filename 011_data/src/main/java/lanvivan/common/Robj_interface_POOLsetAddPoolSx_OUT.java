package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: POOLsetAddPoolSx_OUT.
 */
public interface Robj_interface_POOLsetAddPoolSx_OUT extends Serializable {

	/**
	 * Returns ObjPoolData.
	 *
	 * @return the value
	 */
	Robj_interface_AddPoolDataSx[] getObjPoolData();
}
