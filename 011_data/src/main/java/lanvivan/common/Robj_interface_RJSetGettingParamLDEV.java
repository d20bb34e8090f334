package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJSetGettingParamLDEV.
 */
public interface Robj_interface_RJSetGettingParamLDEV extends Serializable {

	/**
	 * Sets BAll.
	 *
	 * @param value the value
	 */
	void setBAll(boolean value);
}
