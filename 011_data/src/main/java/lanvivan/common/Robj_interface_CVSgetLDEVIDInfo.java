package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: CVSgetLDEVIDInfo.
 */
public interface Robj_interface_CVSgetLDEVIDInfo extends Serializable {
}
