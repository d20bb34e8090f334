package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: BASEgetSetStatusSx.
 */
public interface Robj_interface_BASEgetSetStatusSx extends Serializable {
}
