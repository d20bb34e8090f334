package lanvivan.common;

import java.io.Serializable;
import java.util.List;

/**
 * Data passed by value through the array's management server: HUVMgetVDKCs_OUT.
 */
public interface Robj_interface_HUVMgetVDKCs_OUT extends Serializable {

	/**
	 * Returns VDkcs.
	 *
	 * @return the value
	 */
	List<Robj_interface_HUVMVirtualDkc> getVDkcs();
}
