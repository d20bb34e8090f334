package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: BASICVerLDEVPerCU.
 */
public interface Robj_interface_BASICVerLDEVPerCU extends Serializable, Robj_interface_VerBranch {
}
