package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: DelCV.
 */
public interface Robj_interface_DelCV extends Serializable {
}
