package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiLUSEInfoDetail.
 */
public interface Robj_interface_RJiLUSEInfoDetail extends Serializable {

	/**
	 * Returns ObjLUSEIndex.
	 *
	 * @return the value
	 */
	Robj_interface_RJiLDEVIndex[] getObjLUSEIndex();
}
