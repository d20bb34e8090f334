package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: BASICVerAllPG.
 */
public interface Robj_interface_BASICVerAllPG extends Serializable, Robj_interface_VerBranch {
}
