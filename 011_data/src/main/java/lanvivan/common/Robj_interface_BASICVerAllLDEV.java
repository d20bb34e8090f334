package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: BASICVerAllLDEV.
 */
public interface Robj_interface_BASICVerAllLDEV extends Serializable, Robj_interface_VerBranch {
}
