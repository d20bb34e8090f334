package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: CVSgetQuickFormatProgInfo.
 */
public interface Robj_interface_CVSgetQuickFormatProgInfo extends Serializable {
}
