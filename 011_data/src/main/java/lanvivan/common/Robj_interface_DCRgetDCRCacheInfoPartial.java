package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: DCRgetDCRCacheInfoPartial.
 */
public interface Robj_interface_DCRgetDCRCacheInfoPartial extends Serializable {
}
