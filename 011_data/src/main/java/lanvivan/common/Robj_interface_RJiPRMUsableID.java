package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiPRMUsableID.
 */
public interface Robj_interface_RJiPRMUsableID extends Serializable {
}
