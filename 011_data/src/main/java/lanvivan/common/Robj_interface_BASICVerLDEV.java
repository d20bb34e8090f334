package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: BASICVerLDEV.
 */
public interface Robj_interface_BASICVerLDEV extends Serializable, Robj_interface_VerLeaf {
}
