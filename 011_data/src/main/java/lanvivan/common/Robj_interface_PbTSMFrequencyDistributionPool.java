package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: PbTSMFrequencyDistributionPool.
 */
public interface Robj_interface_PbTSMFrequencyDistributionPool extends Serializable {
}
