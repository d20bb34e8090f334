package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: MRCFsetQSPairInfo_OUT.
 */
public interface Robj_interface_MRCFsetQSPairInfo_OUT extends Serializable {

	/**
	 * Returns QSPairMain.
	 *
	 * @return the value
	 */
	Robj_interface_MRCFsetQSPairMain getQSPairMain();
}
