package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: MRCFgetQSPairParam.
 */
public interface Robj_interface_MRCFgetQSPairParam extends Serializable {

	/**
	 * Sets RobjLDEVIndex.
	 *
	 * @param value the value
	 */
	void setRobjLDEVIndex(Robj_interface_RJiLDEVIndex[] value);

	/**
	 * Asks for the S-VOLs too.
	 */
	void setSVolEnable();
}
