package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: LDEVStatisticInfo.
 */
public interface Robj_interface_LDEVStatisticInfo extends Serializable {
}
