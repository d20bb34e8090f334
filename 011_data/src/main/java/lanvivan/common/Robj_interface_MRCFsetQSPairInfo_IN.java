package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: MRCFsetQSPairInfo_IN.
 */
public interface Robj_interface_MRCFsetQSPairInfo_IN extends Serializable {

	/**
	 * Sets QSPairMain.
	 *
	 * @param value the value
	 */
	void setQSPairMain(Robj_interface_MRCFsetQSPairMain value);
}
