package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: POOLgetPoolVolInfoSx.
 */
public interface Robj_interface_POOLgetPoolVolInfoSx extends Serializable {

	/**
	 * Returns ObjPoolVolLDEVSx.
	 *
	 * @return the value
	 */
	Robj_interface_POOLVolLDEVSx[] getObjPoolVolLDEVSx();

	/**
	 * Returns SPoolId.
	 *
	 * @return the value
	 */
	short getSPoolId();
}
