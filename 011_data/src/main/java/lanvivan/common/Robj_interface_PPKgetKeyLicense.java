package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: PPKgetKeyLicense.
 */
public interface Robj_interface_PPKgetKeyLicense extends Serializable {
}
