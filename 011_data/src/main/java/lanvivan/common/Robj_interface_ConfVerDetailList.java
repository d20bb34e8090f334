package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: ConfVerDetailList.
 */
public interface Robj_interface_ConfVerDetailList extends Serializable {

	/**
	 * Returns ConfVerDetail of a key.
	 *
	 * @param key the key
	 * @return the value
	 */
	Robj_interface_VerBranch getConfVerDetail(int key);
}
