package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiRMCPgetHorcPairLU.
 */
public interface Robj_interface_RJiRMCPgetHorcPairLU extends Serializable {

	/**
	 * Returns GroupNo.
	 *
	 * @return the value
	 */
	int getGroupNo();

	/**
	 * Returns LUN.
	 *
	 * @return the value
	 */
	int getLUN();

	/**
	 * Returns PortNo.
	 *
	 * @return the value
	 */
	int getPortNo();
}
