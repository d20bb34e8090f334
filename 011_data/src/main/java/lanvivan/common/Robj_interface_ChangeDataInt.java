package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: ChangeDataInt.
 */
public interface Robj_interface_ChangeDataInt extends Serializable {

	/**
	 * Returns NChangeData1.
	 *
	 * @return the value
	 */
	int getNChangeData1();

	/**
	 * Returns StrMibData.
	 *
	 * @return the value
	 */
	String getStrMibData();
}
