package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: POOLgetPoolVolInfo.
 */
public interface Robj_interface_POOLgetPoolVolInfo extends Serializable {
}
