package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiWWN.
 */
public interface Robj_interface_RJiWWN extends Serializable {

	/**
	 * Returns ByWWN.
	 *
	 * @return the value
	 */
	byte[] getByWWN();

	/**
	 * Returns StrWWNNickName.
	 *
	 * @return the value
	 */
	String getStrWWNNickName();

	/**
	 * Sets ByWWN.
	 *
	 * @param value the value
	 */
	void setByWWN(byte[] value);

	/**
	 * Sets StrWWNNickName.
	 *
	 * @param value the value
	 */
	void setStrWWNNickName(String value);
}
