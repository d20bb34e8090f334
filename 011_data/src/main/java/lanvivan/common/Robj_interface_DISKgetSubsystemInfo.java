package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: DISKgetSubsystemInfo.
 */
public interface Robj_interface_DISKgetSubsystemInfo extends Serializable {

	/**
	 * Returns StrDKCMainVersion.
	 *
	 * @return the value
	 */
	String getStrDKCMainVersion();
}
