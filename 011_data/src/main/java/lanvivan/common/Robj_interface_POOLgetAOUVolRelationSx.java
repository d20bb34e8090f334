package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: POOLgetAOUVolRelationSx.
 */
public interface Robj_interface_POOLgetAOUVolRelationSx extends Serializable {
}
