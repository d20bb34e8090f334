package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: PPKPPInfoDataClassUx.
 */
public interface Robj_interface_PPKPPInfoDataClassUx extends Serializable {

	/**
	 * Returns NKeyKind.
	 *
	 * @return the value
	 */
	int getNKeyKind();

	/**
	 * Returns NRemainingTerm.
	 *
	 * @return the value
	 */
	int getNRemainingTerm();

	/**
	 * Returns StrPPID.
	 *
	 * @return the value
	 */
	String getStrPPID();
}
