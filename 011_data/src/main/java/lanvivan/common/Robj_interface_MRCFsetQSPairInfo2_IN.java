package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: MRCFsetQSPairInfo2_IN.
 */
public interface Robj_interface_MRCFsetQSPairInfo2_IN extends Serializable, Robj_interface_MRCFsetQSPairInfo_IN {

	/**
	 * Sets QSPairMain2.
	 *
	 * @param value the value
	 */
	void setQSPairMain2(Robj_interface_MRCFsetQSPairMain2 value);
}
