package lanvivan.common;

import java.io.Serializable;
import java.util.List;

/**
 * Data passed by value through the array's management server: HUVMgetVirtualLDEVs_OUT.
 */
public interface Robj_interface_HUVMgetVirtualLDEVs_OUT extends Serializable {

	/**
	 * Returns VLdevs.
	 *
	 * @return the value
	 */
	List<Robj_interface_HUVMVirtualLdev> getVLdevs();
}
