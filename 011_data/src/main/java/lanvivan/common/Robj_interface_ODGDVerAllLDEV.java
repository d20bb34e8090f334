package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: ODGDVerAllLDEV.
 */
public interface Robj_interface_ODGDVerAllLDEV extends Serializable, Robj_interface_VerBranch {
}
