package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiPairStatus.
 */
public interface Robj_interface_RJiPairStatus extends Serializable {
}
