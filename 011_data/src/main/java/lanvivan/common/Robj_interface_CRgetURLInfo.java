package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: CRgetURLInfo.
 */
public interface Robj_interface_CRgetURLInfo extends Serializable {
}
