package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiPRMClass.
 */
public interface Robj_interface_RJiPRMClass extends Serializable {
}
