package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: BASICVerLDEVInVirtualPG.
 */
public interface Robj_interface_BASICVerLDEVInVirtualPG extends Serializable, Robj_interface_VerLeaf {
}
