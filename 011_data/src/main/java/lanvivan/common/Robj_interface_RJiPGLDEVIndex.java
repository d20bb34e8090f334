package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiPGLDEVIndex.
 */
public interface Robj_interface_RJiPGLDEVIndex extends Serializable {
}
