package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: PPKgetKeyLicensePartial.
 */
public interface Robj_interface_PPKgetKeyLicensePartial extends Serializable {
}
