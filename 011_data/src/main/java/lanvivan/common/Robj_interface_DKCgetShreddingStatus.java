package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: DKCgetShreddingStatus.
 */
public interface Robj_interface_DKCgetShreddingStatus extends Serializable {
}
