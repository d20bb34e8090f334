package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: DISKgetLDEVCapacity.
 */
public interface Robj_interface_DISKgetLDEVCapacity extends Serializable {
}
