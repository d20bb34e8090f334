package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiSIgetPairStatus.
 */
public interface Robj_interface_RJiSIgetPairStatus extends Serializable {
}
