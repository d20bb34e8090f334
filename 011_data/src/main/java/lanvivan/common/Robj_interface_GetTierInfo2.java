package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: GetTierInfo2.
 */
public interface Robj_interface_GetTierInfo2 extends Serializable {

	/**
	 * Returns IDriveAttribute.
	 *
	 * @return the value
	 */
	int getIDriveAttribute();

	/**
	 * Returns IRaidLevel.
	 *
	 * @return the value
	 */
	int getIRaidLevel();
}
