package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: ODGDVerLDEVPerCU.
 */
public interface Robj_interface_ODGDVerLDEVPerCU extends Serializable, Robj_interface_VerLeaf {
}
