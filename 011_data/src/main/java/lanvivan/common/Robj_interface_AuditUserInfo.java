package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: AuditUserInfo.
 */
public interface Robj_interface_AuditUserInfo extends Serializable {
}
