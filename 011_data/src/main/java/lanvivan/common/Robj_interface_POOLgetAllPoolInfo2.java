package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: POOLgetAllPoolInfo2.
 */
public interface Robj_interface_POOLgetAllPoolInfo2 extends Serializable {
}
