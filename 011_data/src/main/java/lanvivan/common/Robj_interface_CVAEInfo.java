package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: CVAEInfo.
 */
public interface Robj_interface_CVAEInfo extends Serializable {
}
