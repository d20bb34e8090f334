package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: POOLIndex.
 */
public interface Robj_interface_POOLIndex extends Serializable {
}
