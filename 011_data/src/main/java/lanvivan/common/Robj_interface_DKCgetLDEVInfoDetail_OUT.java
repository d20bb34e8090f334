package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: DKCgetLDEVInfoDetail_OUT.
 */
public interface Robj_interface_DKCgetLDEVInfoDetail_OUT extends Serializable {

	/**
	 * Returns LDEVInfoDetail.
	 *
	 * @return the value
	 */
	Robj_interface_RJiLDEVInfoDetail3[] getLDEVInfoDetail();
}
