package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RSGIndex.
 */
public interface Robj_interface_RSGIndex extends Serializable {

	/**
	 * Returns RsgId.
	 *
	 * @return the value
	 */
	int getRsgId();
}
