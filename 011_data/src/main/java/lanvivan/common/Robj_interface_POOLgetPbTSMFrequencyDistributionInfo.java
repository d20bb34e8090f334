package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: POOLgetPbTSMFrequencyDistributionInfo.
 */
public interface Robj_interface_POOLgetPbTSMFrequencyDistributionInfo extends Serializable {
}
