package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: HIHsmCHASMCompositionInfoArgInfo.
 */
public interface Robj_interface_HIHsmCHASMCompositionInfoArgInfo extends Serializable {
}
