package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiHostGroupInfoDetail.
 */
public interface Robj_interface_RJiHostGroupInfoDetail extends Serializable {

	/**
	 * Returns ObjHostGroup.
	 *
	 * @return the value
	 */
	Robj_interface_RJiHostGroup[] getObjHostGroup();

	/**
	 * Returns SPort.
	 *
	 * @return the value
	 */
	short getSPort();
}
