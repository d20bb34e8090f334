package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiRMCPPairOption.
 */
public interface Robj_interface_RJiRMCPPairOption extends Serializable {

	/**
	 * Returns Behavior.
	 *
	 * @return the value
	 */
	int getBehavior();
}
