package lanvivan.common;

import java.io.Serializable;
import java.util.List;
import java.util.ArrayList;

/**
 * Data passed by value through the array's management server: RSGgetRsgs_OUT.
 */
public interface Robj_interface_RSGgetRsgs_OUT extends Serializable {

	/**
	 * Returns Rsgs.
	 *
	 * @return the value
	 */
	ArrayList<Robj_interface_RSGgetRsg> getRsgs();
}
