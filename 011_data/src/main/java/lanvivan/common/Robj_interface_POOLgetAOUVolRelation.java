package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: POOLgetAOUVolRelation.
 */
public interface Robj_interface_POOLgetAOUVolRelation extends Serializable {
}
