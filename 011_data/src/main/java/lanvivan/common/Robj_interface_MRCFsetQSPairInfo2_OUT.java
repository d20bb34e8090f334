package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: MRCFsetQSPairInfo2_OUT.
 */
public interface Robj_interface_MRCFsetQSPairInfo2_OUT extends Serializable {

	/**
	 * Returns QSPairMain2.
	 *
	 * @return the value
	 */
	Robj_interface_MRCFsetQSPairMain2 getQSPairMain2();
}
