package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: ChangeDataAllString.
 */
public interface Robj_interface_ChangeDataAllString extends Serializable {

	/**
	 * Returns StrChangeData5.
	 *
	 * @return the value
	 */
	String getStrChangeData5();

	/**
	 * Returns StrMibData.
	 *
	 * @return the value
	 */
	String getStrMibData();
}
