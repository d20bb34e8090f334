package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: CloneMaker.
 */
public interface Robj_interface_CloneMaker extends Serializable {

	/**
	 * Makes a deep copy of a data object.
	 *
	 * @param obj the object
	 * @return its copy
	 */
	Object createClone(Object obj);
}
