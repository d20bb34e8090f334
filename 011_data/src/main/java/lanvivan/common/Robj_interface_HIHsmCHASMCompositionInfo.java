package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: HIHsmCHASMCompositionInfo.
 */
public interface Robj_interface_HIHsmCHASMCompositionInfo extends Serializable {
}
