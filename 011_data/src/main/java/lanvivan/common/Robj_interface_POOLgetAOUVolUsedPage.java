package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: POOLgetAOUVolUsedPage.
 */
public interface Robj_interface_POOLgetAOUVolUsedPage extends Serializable {
}
