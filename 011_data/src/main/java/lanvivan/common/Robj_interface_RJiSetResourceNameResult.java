package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiSetResourceNameResult.
 */
public interface Robj_interface_RJiSetResourceNameResult extends Serializable {

	/**
	 * Returns Error.
	 *
	 * @return the value
	 */
	int[] getError();
}
