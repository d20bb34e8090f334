package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: EXDsetAOUReleaseVvol_OUT.
 */
public interface Robj_interface_EXDsetAOUReleaseVvol_OUT extends Serializable {

	/**
	 * Returns AllRobjPGOperation.
	 *
	 * @return the value
	 */
	Robj_interface_EXDPGOperation[] getAllRobjPGOperation();
}
