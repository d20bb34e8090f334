package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: HURVerJnlgPer256Grp.
 */
public interface Robj_interface_HURVerJnlgPer256Grp extends Serializable, Robj_interface_VerLeaf {
}
