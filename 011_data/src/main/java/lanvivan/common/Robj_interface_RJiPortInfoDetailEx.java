package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiPortInfoDetailEx.
 */
public interface Robj_interface_RJiPortInfoDetailEx extends Serializable, Robj_interface_RJiPortInfoDetail {

	/**
	 * Returns StrDkcEmulation.
	 *
	 * @return the value
	 */
	String getStrDkcEmulation();
}
