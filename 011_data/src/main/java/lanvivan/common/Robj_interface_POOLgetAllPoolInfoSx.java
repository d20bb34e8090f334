package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: POOLgetAllPoolInfoSx.
 */
public interface Robj_interface_POOLgetAllPoolInfoSx extends Serializable {

	/**
	 * Returns ObjPoolInfo.
	 *
	 * @return the value
	 */
	Robj_interface_POOLInfoDetailSx[] getObjPoolInfo();
}
