package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiRMCPget1PairSummaryEx.
 */
public interface Robj_interface_RJiRMCPget1PairSummaryEx extends Serializable {

	/**
	 * Returns sHostPairStatus.
	 *
	 * @return the value
	 */
	String getsHostPairStatus();
}
