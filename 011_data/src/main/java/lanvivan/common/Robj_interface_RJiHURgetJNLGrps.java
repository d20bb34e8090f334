package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiHURgetJNLGrps.
 */
public interface Robj_interface_RJiHURgetJNLGrps extends Serializable {
}
