package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiLDEVInfoDetailUx.
 */
public interface Robj_interface_RJiLDEVInfoDetailUx extends Serializable {
}
