package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: VerBranch.
 */
public interface Robj_interface_VerBranch extends Serializable, Robj_interface_VerLeaf {

	/**
	 * Returns NSummaryVer.
	 *
	 * @return the value
	 */
	int getNSummaryVer();

	/**
	 * Returns ObjChildren.
	 *
	 * @return the value
	 */
	Robj_interface_VerLeaf[] getObjChildren();
}
