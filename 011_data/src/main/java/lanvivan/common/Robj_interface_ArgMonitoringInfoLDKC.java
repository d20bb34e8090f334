package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: ArgMonitoringInfoLDKC.
 */
public interface Robj_interface_ArgMonitoringInfoLDKC extends Serializable {
}
