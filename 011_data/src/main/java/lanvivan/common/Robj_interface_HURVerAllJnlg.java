package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: HURVerAllJnlg.
 */
public interface Robj_interface_HURVerAllJnlg extends Serializable, Robj_interface_VerBranch {
}
