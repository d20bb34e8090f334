package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: CVSgetLDEVFormatProgInfo.
 */
public interface Robj_interface_CVSgetLDEVFormatProgInfo extends Serializable {
}
