package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: DKCgetPDEVInfoEntry4.
 */
public interface Robj_interface_DKCgetPDEVInfoEntry4 extends Serializable {

	/**
	 * Returns ByDriveTypeDetail.
	 *
	 * @return the value
	 */
	byte getByDriveTypeDetail();
}
