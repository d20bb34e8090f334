package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiChaInfo.
 */
public interface Robj_interface_RJiChaInfo extends Serializable {
}
