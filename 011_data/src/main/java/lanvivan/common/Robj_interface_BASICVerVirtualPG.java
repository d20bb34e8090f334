package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: BASICVerVirtualPG.
 */
public interface Robj_interface_BASICVerVirtualPG extends Serializable, Robj_interface_VerBranch {

	/**
	 * Returns Index.
	 *
	 * @return the value
	 */
	Robj_interface_RJiPGIndex getIndex();
}
