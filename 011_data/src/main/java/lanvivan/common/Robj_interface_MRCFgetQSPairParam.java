package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: MRCFgetQSPairParam.
 */
public interface Robj_interface_MRCFgetQSPairParam extends Serializable {

	/**
	 * Sets RobjLDEVIndex#Robj_interface_RJiLDEVIndex[].
	 *
	 * @param value the value
	 */
	void setRobjLDEVIndex(Robj_interface_RJiLDEVIndex[] value);

	/**
	 * Returns setSVolEnable#.
	 *
	 * @return the value
	 */
	void setSVolEnable();
}
