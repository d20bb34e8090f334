package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: SetSSID.
 */
public interface Robj_interface_SetSSID extends Serializable {
}
