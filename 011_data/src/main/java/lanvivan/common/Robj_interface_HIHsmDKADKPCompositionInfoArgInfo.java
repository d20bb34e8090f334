package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: HIHsmDKADKPCompositionInfoArgInfo.
 */
public interface Robj_interface_HIHsmDKADKPCompositionInfoArgInfo extends Serializable {
}
