package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: PPKgetPPKeyPartial.
 */
public interface Robj_interface_PPKgetPPKeyPartial extends Serializable {
}
