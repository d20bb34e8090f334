package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: POOLgetAllPoolInfoSx_IN.
 */
public interface Robj_interface_POOLgetAllPoolInfoSx_IN extends Serializable {
}
