package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: POOLVerPool.
 */
public interface Robj_interface_POOLVerPool extends Serializable, Robj_interface_VerLeaf {
}
