package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: AOUsetAddVvol_IN.
 */
public interface Robj_interface_AOUsetAddVvol_IN extends Serializable {

	/**
	 * Sets AddVvol.
	 *
	 * @param value the value
	 */
	void setAddVvol(Robj_interface_AOUAddVvol value);
}
