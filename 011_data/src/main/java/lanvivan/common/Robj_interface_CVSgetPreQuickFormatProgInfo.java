package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: CVSgetPreQuickFormatProgInfo.
 */
public interface Robj_interface_CVSgetPreQuickFormatProgInfo extends Serializable {
}
