package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: EXDgetMappedExternalVolume_Fb4PgSx_IN.
 */
public interface Robj_interface_EXDgetMappedExternalVolume_Fb4PgSx_IN extends Serializable {

	/**
	 * Sets RJiPGIndex.
	 *
	 * @param value the value
	 */
	void setRJiPGIndex(Robj_interface_RJiPGIndex value);
}
