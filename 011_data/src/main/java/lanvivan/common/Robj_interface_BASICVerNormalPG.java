package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: BASICVerNormalPG.
 */
public interface Robj_interface_BASICVerNormalPG extends Serializable, Robj_interface_VerBranch {

	/**
	 * Returns Index.
	 *
	 * @return the value
	 */
	Robj_interface_RJiPGIndex getIndex();
}
