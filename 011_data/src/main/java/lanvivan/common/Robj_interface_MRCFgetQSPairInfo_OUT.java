package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: MRCFgetQSPairInfo_OUT.
 */
public interface Robj_interface_MRCFgetQSPairInfo_OUT extends Serializable {

	/**
	 * Returns QSPairStatus.
	 *
	 * @return the value
	 */
	Robj_interface_MRCFgetQSPairStatus2 getQSPairStatus();
}
