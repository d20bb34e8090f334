package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: HIHsmMPPCBMPCompositionInfoArgInfo.
 */
public interface Robj_interface_HIHsmMPPCBMPCompositionInfoArgInfo extends Serializable {
}
