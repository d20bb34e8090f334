package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: DISKgetVersionInfoEx.
 */
public interface Robj_interface_DISKgetVersionInfoEx extends Serializable {
}
