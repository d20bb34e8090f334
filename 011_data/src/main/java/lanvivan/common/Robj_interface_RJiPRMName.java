package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiPRMName.
 */
public interface Robj_interface_RJiPRMName extends Serializable {
}
