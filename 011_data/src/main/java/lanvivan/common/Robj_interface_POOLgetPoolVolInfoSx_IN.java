package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: POOLgetPoolVolInfoSx_IN.
 */
public interface Robj_interface_POOLgetPoolVolInfoSx_IN extends Serializable {

	/**
	 * Sets PoolInfo.
	 *
	 * @param value the value
	 */
	void setPoolInfo(Robj_interface_POOLIndex[] value);
}
