package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: DKCgetPDEVInfo.
 */
public interface Robj_interface_DKCgetPDEVInfo extends Serializable {
}
