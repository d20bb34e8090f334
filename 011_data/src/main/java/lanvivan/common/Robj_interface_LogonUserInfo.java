package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: LogonUserInfo.
 */
public interface Robj_interface_LogonUserInfo extends Serializable {
}
