package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: HIHsmLdevArgInfo.
 */
public interface Robj_interface_HIHsmLdevArgInfo extends Serializable {
}
