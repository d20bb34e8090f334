package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: HIHsmLdevInfo.
 */
public interface Robj_interface_HIHsmLdevInfo extends Serializable {
}
