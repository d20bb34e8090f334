package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiSetResourceName_IN.
 */
public interface Robj_interface_RJiSetResourceName_IN extends Serializable {

	/**
	 * Sets ObjResourceName.
	 *
	 * @param value the value
	 */
	void setObjResourceName(Robj_interface_RJiResourceName[] value);
}
