package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: ChangeDataOneLine.
 */
public interface Robj_interface_ChangeDataOneLine extends Serializable {

	/**
	 * Returns StrData.
	 *
	 * @return the value
	 */
	String getStrData();
}
