package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: HIHsmDKADKPCompositionInfo.
 */
public interface Robj_interface_HIHsmDKADKPCompositionInfo extends Serializable {
}
