package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: EXDsetAOUReleaseVvol_IN.
 */
public interface Robj_interface_EXDsetAOUReleaseVvol_IN extends Serializable {

	/**
	 * Sets AllRobjPGOperation.
	 *
	 * @param value the value
	 */
	void setAllRobjPGOperation(Robj_interface_EXDPGOperation[] value);
}
