package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiHURgetAllJNLGrps.
 */
public interface Robj_interface_RJiHURgetAllJNLGrps extends Serializable {
}
