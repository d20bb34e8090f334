/*
 * Turns the array's error log into the device status history. getDeviceHealth reads the log events
 * through the data control, wraps each in an entry and stores the resulting list as the only list
 * of m_DeviceHealthList.
 */
package lanvivan.client.devicehealth;

import java.util.ArrayList;

import lanvivan.client.data.RJDataControl;
import lanvivan.common.Robj_interface_DISKgetErrorLogInfo;

/**
 * The device health read from the array: its lists, of which the first is the device status
 * history ({@link RJDevHealthHistory} entries, as the array's error log holds them).
 */
public class RJDevHealthInf {

	/** The lists read. */
	ArrayList<ArrayList<RJDevHealthHistory>> m_DeviceHealthList = new ArrayList<ArrayList<RJDevHealthHistory>>();

	/**
	 * Reads the device health through the data control.
	 *
	 * @param dataControl the data control
	 * @return true when read; else the data control's end status tells why
	 */
	public boolean getDeviceHealth(RJDataControl dataControl) {
		Robj_interface_DISKgetErrorLogInfo[] logs = dataControl.read(s -> s.getErrorLogInfo());
		if (logs == null) {
			return false;
		}
		// An empty event array still yields one list, which is empty, so the history exists but
		// shows no rows.
		ArrayList<RJDevHealthHistory> history = new ArrayList<RJDevHealthHistory>();
		for (Robj_interface_DISKgetErrorLogInfo log : logs) {
			history.add(new RJDevHealthHistory(log));
		}
		// Runs only after a successful read, so a failed read leaves the lists of the previous
		// read in place, and a repeated call replaces them rather than appending.
		m_DeviceHealthList.clear();
		m_DeviceHealthList.add(history);
		return true;
	}
}
