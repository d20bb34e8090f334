package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: EXDExternalLogicalPath.
 */
public interface Robj_interface_EXDExternalLogicalPath extends Serializable {
}
