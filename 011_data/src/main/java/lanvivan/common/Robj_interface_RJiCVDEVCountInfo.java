package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiCVDEVCountInfo.
 */
public interface Robj_interface_RJiCVDEVCountInfo extends Serializable {
}
