package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: ChangeDataString.
 */
public interface Robj_interface_ChangeDataString extends Serializable {

	/**
	 * Returns NMibData.
	 *
	 * @return the value
	 */
	int getNMibData();

	/**
	 * Returns StrChangeData1.
	 *
	 * @return the value
	 */
	String getStrChangeData1();
}
