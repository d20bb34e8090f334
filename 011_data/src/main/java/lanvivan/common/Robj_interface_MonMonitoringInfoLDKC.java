package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: MonMonitoringInfoLDKC.
 */
public interface Robj_interface_MonMonitoringInfoLDKC extends Serializable {
}
