package lanvivan.common;

import java.io.Serializable;
import java.util.List;

/**
 * Data passed by value through the array's management server: RJiHURgetPairsInfo.
 */
public interface Robj_interface_RJiHURgetPairsInfo extends Serializable {

	/**
	 * Returns PairInfo.
	 *
	 * @return the value
	 */
	List<Robj_interface_RJiHURget1PairSummaryInfo> getPairInfo();
}
