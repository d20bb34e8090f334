package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiVDEVIndex.
 */
public interface Robj_interface_RJiVDEVIndex extends Serializable {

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
	 * Returns IVDEV.
	 *
	 * @return the value
	 */
	int getIVDEV();
}
