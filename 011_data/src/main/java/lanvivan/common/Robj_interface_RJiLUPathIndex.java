package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiLUPathIndex.
 */
public interface Robj_interface_RJiLUPathIndex extends Serializable, Robj_interface_RJiLDEVIndex {

	/**
	 * Returns SHostGroup.
	 *
	 * @return the value
	 */
	short getSHostGroup();

	/**
	 * Returns SLUN.
	 *
	 * @return the value
	 */
	short getSLUN();

	/**
	 * Returns SPort.
	 *
	 * @return the value
	 */
	short getSPort();
}
