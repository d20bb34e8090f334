package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: CloneMaker.
 */
public interface Robj_interface_CloneMaker extends Serializable {

	/**
	 * Returns createClone#Object.
	 *
	 * @return the value
	 */
	Object createClone(Object obj);
}
