package lanvivan.common;

import java.io.Serializable;
import java.util.List;
import java.util.ArrayList;

/**
 * Data passed by value through the array's management server: RSGgetRsg.
 */
public interface Robj_interface_RSGgetRsg extends Serializable {

	/**
	 * Returns HostGrps.
	 *
	 * @return the value
	 */
	ArrayList<Robj_interface_RSGHostGroupIndex> getHostGrps();

	/**
	 * Returns Ldevs.
	 *
	 * @return the value
	 */
	ArrayList<Robj_interface_RJiLDEVIndex> getLdevs();

	/**
	 * Returns Ports.
	 *
	 * @return the value
	 */
	ArrayList<Robj_interface_RJiPortIndex> getPorts();

	/**
	 * Returns Rsg.
	 *
	 * @return the value
	 */
	Robj_interface_RSGInfo getRsg();

	/**
	 * Returns Vdevs.
	 *
	 * @return the value
	 */
	ArrayList<Robj_interface_RJiPGIndex> getVdevs();
}
