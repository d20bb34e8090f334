package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiDkaInfo.
 */
public interface Robj_interface_RJiDkaInfo extends Serializable {
}
