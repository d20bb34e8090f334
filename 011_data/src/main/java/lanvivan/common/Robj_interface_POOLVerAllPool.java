package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: POOLVerAllPool.
 */
public interface Robj_interface_POOLVerAllPool extends Serializable, Robj_interface_VerBranch {
}
