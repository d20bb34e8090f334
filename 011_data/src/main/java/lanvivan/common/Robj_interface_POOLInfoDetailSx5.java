package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: POOLInfoDetailSx5.
 */
public interface Robj_interface_POOLInfoDetailSx5 extends Serializable {

	/**
	 * Returns BPoolDeduplication.
	 *
	 * @return the value
	 */
	boolean isBPoolDeduplication();

	/**
	 * Returns ICompressionRate.
	 *
	 * @return the value
	 */
	int getICompressionRate();

	/**
	 * Returns IDedupRate.
	 *
	 * @return the value
	 */
	int getIDedupRate();
}
