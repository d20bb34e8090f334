package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: DKCgetPDEVInfo2.
 */
public interface Robj_interface_DKCgetPDEVInfo2 extends Serializable {

	/**
	 * Returns ObjEntry.
	 *
	 * @return the value
	 */
	Robj_interface_DKCgetPDEVInfoEntry2[] getObjEntry();
}
