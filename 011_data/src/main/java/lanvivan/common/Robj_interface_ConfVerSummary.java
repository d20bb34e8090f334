package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: ConfVerSummary.
 */
public interface Robj_interface_ConfVerSummary extends Serializable {

	/**
	 * Returns NVer of a key.
	 *
	 * @param key the key
	 * @return the value
	 */
	int getNVer(int key);
}
