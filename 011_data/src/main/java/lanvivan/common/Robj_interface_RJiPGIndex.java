package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiPGIndex.
 */
public interface Robj_interface_RJiPGIndex extends Serializable {

	/**
	 * Returns IFB4.
	 *
	 * @return the value
	 */
	int getIFB4();

	/**
	 * Returns IPG.
	 *
	 * @return the value
	 */
	int getIPG();

	/**
	 * Sets IFB4.
	 *
	 * @param value the value
	 */
	void setIFB4(int value);

	/**
	 * Sets IPG.
	 *
	 * @param value the value
	 */
	void setIPG(int value);
}
