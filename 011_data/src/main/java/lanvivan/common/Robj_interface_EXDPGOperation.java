package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: EXDPGOperation.
 */
public interface Robj_interface_EXDPGOperation extends Serializable {

	/**
	 * Returns Result.
	 *
	 * @return the value
	 */
	long getResult();
}
