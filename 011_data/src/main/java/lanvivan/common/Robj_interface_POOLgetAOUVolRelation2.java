package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: POOLgetAOUVolRelation2.
 */
public interface Robj_interface_POOLgetAOUVolRelation2 extends Serializable {
}
