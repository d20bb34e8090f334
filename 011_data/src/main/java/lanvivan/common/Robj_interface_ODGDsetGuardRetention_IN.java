package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: ODGDsetGuardRetention_IN.
 */
public interface Robj_interface_ODGDsetGuardRetention_IN extends Serializable {

	/**
	 * Sets ObjGuardRetention.
	 *
	 * @param value the value
	 */
	void setObjGuardRetention(Robj_interface_ODGDsetGuardRetention[] value);
}
