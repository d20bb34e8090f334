package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: DKCgetPDEVInfoEntry5.
 */
public interface Robj_interface_DKCgetPDEVInfoEntry5 extends Serializable {

	/**
	 * Returns StrHDDSpecCapa.
	 *
	 * @return the value
	 */
	String getStrHDDSpecCapa();
}
