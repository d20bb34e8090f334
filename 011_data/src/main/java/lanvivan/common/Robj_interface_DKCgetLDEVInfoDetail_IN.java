package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: DKCgetLDEVInfoDetail_IN.
 */
public interface Robj_interface_DKCgetLDEVInfoDetail_IN extends Serializable {

	/**
	 * Sets GettingParamLDEV.
	 *
	 * @param value the value
	 */
	void setGettingParamLDEV(Robj_interface_RJSetGettingParamLDEV value);

	/**
	 * Sets RJiLDEVIndex.
	 *
	 * @param value the value
	 */
	void setRJiLDEVIndex(Robj_interface_RJiLDEVIndex[] value);
}
