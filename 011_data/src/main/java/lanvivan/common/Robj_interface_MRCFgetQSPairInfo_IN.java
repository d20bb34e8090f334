package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: MRCFgetQSPairInfo_IN.
 */
public interface Robj_interface_MRCFgetQSPairInfo_IN extends Serializable {

	/**
	 * Sets QSPairParam.
	 *
	 * @param value the value
	 */
	void setQSPairParam(Robj_interface_MRCFgetQSPairParam value);
}
