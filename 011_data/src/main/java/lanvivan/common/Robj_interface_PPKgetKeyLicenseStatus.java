package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: PPKgetKeyLicenseStatus.
 */
public interface Robj_interface_PPKgetKeyLicenseStatus extends Serializable {

	/**
	 * Returns NDetailStatus.
	 *
	 * @return the value
	 */
	int getNDetailStatus();

	/**
	 * Returns StrPPID.
	 *
	 * @return the value
	 */
	String getStrPPID();
}
