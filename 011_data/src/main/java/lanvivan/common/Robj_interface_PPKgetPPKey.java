package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: PPKgetPPKey.
 */
public interface Robj_interface_PPKgetPPKey extends Serializable {
}
