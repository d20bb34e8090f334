package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: POOLPGKindInfo.
 */
public interface Robj_interface_POOLPGKindInfo extends Serializable {

	/**
	 * Returns IDriveAttribute.
	 *
	 * @return the value
	 */
	int getIDriveAttribute();
}
