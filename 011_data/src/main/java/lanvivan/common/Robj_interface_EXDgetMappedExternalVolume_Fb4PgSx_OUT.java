package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: EXDgetMappedExternalVolume_Fb4PgSx_OUT.
 */
public interface Robj_interface_EXDgetMappedExternalVolume_Fb4PgSx_OUT extends Serializable {

	/**
	 * Returns AllEXDExternalVolume.
	 *
	 * @return the value
	 */
	Robj_interface_EXDExternalVolumeSx[] getAllEXDExternalVolume();
}
