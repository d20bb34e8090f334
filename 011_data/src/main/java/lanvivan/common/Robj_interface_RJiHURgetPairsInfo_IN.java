package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiHURgetPairsInfo_IN.
 */
public interface Robj_interface_RJiHURgetPairsInfo_IN extends Serializable {

	/**
	 * Sets HurPairParamIn.
	 *
	 * @param value the value
	 */
	void setHurPairParamIn(Robj_interface_RJiInputHurPairParam value);
}
