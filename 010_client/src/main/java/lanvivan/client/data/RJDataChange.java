/*
 * Holds the channel adapter array from the last port read, installed by RJDataControl.getPortPart,
 * and answers which adapters hold a given port by scanning that array.
 */
package lanvivan.client.data;

import java.util.ArrayList;
import java.util.List;

import lanvivan.common.Robj_interface_RJiCHAInfoDetail;

/**
 * The table of the array's ports and the channel adapters (CHA) that hold them, as the data
 * control read them.
 */
public class RJDataChange {

	/**
	 * Starts empty, so a lookup before any read gives no names.
	 */
	private Robj_interface_RJiCHAInfoDetail[] chaInfoDetail = new Robj_interface_RJiCHAInfoDetail[0];

	void setCHAInfoDetail(Robj_interface_RJiCHAInfoDetail[] chaInfoDetail) {
		this.chaInfoDetail = chaInfoDetail;
	}

	/**
	 * Returns the display names of the channel adapters that hold a port.
	 *
	 * @param port the port id
	 * @return the names, none when no adapter holds it
	 */
	public String[] getPortIDtoCHA(short port) {
		List<String> names = new ArrayList<String>();
		for (Robj_interface_RJiCHAInfoDetail cha : chaInfoDetail) {
			// Keeps each name once, in the order it was first seen.
			if (cha.getSPort() == port && !names.contains(cha.getStrCHADisplayName())) {
				names.add(cha.getStrCHADisplayName());
			}
		}
		return names.toArray(new String[0]);
	}
}
