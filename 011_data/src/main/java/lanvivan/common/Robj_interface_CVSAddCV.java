package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: CVSAddCV.
 */
public interface Robj_interface_CVSAddCV extends Serializable {
}
