package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: DCRgetAllDCRInfo.
 */
public interface Robj_interface_DCRgetAllDCRInfo extends Serializable {
}
