package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: AddCV.
 */
public interface Robj_interface_AddCV extends Serializable {
}
