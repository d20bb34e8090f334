package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiCHAInfoDetail.
 */
public interface Robj_interface_RJiCHAInfoDetail extends Serializable {

	/**
	 * Returns ByCHAPackageType.
	 *
	 * @return the value
	 */
	int getByCHAPackageType();

	/**
	 * Returns StrCHADisplayName.
	 *
	 * @return the value
	 */
	String getStrCHADisplayName();

	/**
	 * Returns SPort, a port of the channel adapter (one entry a port).
	 *
	 * @return the value
	 */
	short getSPort();
}
