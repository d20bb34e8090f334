package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: HIHsmMPPCBMPCompositionInfo.
 */
public interface Robj_interface_HIHsmMPPCBMPCompositionInfo extends Serializable {
}
