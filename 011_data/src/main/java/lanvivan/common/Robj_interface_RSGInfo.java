package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RSGInfo.
 */
public interface Robj_interface_RSGInfo extends Serializable {

	/**
	 * Returns Nickname.
	 *
	 * @return the value
	 */
	String getNickname();

	/**
	 * Returns RsgId.
	 *
	 * @return the value
	 */
	int getRsgId();
}
