package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: EXDExternalLogicalPathSx.
 */
public interface Robj_interface_EXDExternalLogicalPathSx extends Serializable {
}
