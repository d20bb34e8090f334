package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiSetResourceName_OUT.
 */
public interface Robj_interface_RJiSetResourceName_OUT extends Serializable {

	/**
	 * Returns Result.
	 *
	 * @return the value
	 */
	Robj_interface_RJiSetResourceNameResult[] getResult();
}
