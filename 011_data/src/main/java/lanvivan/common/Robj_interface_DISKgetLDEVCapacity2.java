package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: DISKgetLDEVCapacity2.
 */
public interface Robj_interface_DISKgetLDEVCapacity2 extends Serializable {
}
