package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: DKCgetHDDInfo.
 */
public interface Robj_interface_DKCgetHDDInfo extends Serializable {
}
