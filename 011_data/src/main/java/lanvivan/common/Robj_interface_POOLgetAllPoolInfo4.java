package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: POOLgetAllPoolInfo4.
 */
public interface Robj_interface_POOLgetAllPoolInfo4 extends Serializable {
}
