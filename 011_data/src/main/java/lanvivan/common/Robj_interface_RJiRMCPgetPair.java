package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiRMCPgetPair.
 */
public interface Robj_interface_RJiRMCPgetPair extends Serializable {

	/**
	 * Returns _PairSummary.
	 *
	 * @return the value
	 */
	Robj_interface_RJiRMCPget1PairSummary[] get_PairSummary();
}
