package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: BASICVerLDEVInNormalPG.
 */
public interface Robj_interface_BASICVerLDEVInNormalPG extends Serializable, Robj_interface_VerLeaf {
}
