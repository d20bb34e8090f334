package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: POOLgetPoolVolInfoSx_OUT.
 */
public interface Robj_interface_POOLgetPoolVolInfoSx_OUT extends Serializable {

	/**
	 * Returns DataObjectSx.
	 *
	 * @return the value
	 */
	Robj_interface_POOLgetPoolVolInfoSx[] getDataObjectSx();
}
