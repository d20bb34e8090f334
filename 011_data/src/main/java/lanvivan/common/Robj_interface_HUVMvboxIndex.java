package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: HUVMvboxIndex.
 */
public interface Robj_interface_HUVMvboxIndex extends Serializable {

	/**
	 * Returns VboxId.
	 *
	 * @return the value
	 */
	int getVboxId();
}
