package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiLDEVInfoDetailEUx.
 */
public interface Robj_interface_RJiLDEVInfoDetailEUx extends Serializable {
}
