package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: HUVMgetVirtualLDEVs_IN.
 */
public interface Robj_interface_HUVMgetVirtualLDEVs_IN extends Serializable {
}
