package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: LUNSgetWWNList.
 */
public interface Robj_interface_LUNSgetWWNList extends Serializable {
}
