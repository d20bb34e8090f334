package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RSGgetRsgs_IN.
 */
public interface Robj_interface_RSGgetRsgs_IN extends Serializable {
}
