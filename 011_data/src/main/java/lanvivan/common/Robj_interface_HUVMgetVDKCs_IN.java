package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: HUVMgetVDKCs_IN.
 */
public interface Robj_interface_HUVMgetVDKCs_IN extends Serializable {
}
