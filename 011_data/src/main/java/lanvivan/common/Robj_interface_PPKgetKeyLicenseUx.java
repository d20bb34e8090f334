package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: PPKgetKeyLicenseUx.
 */
public interface Robj_interface_PPKgetKeyLicenseUx extends Serializable {

	/**
	 * Returns Ppinfoclass.
	 *
	 * @return the value
	 */
	Robj_interface_PPKPPInfoDataClassUx[] getPpinfoclass();
}
