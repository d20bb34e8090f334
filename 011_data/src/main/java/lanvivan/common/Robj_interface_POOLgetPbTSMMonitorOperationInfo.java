package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: POOLgetPbTSMMonitorOperationInfo.
 */
public interface Robj_interface_POOLgetPbTSMMonitorOperationInfo extends Serializable {
}
