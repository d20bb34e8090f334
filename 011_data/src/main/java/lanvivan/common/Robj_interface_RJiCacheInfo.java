package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiCacheInfo.
 */
public interface Robj_interface_RJiCacheInfo extends Serializable {
}
