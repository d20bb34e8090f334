package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: VerLeaf.
 */
public interface Robj_interface_VerLeaf extends Serializable {

	/**
	 * Returns NVer.
	 *
	 * @return the value
	 */
	int getNVer();
}
