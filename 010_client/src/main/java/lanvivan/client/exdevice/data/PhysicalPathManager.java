/*
 * Single gateway between the external path screens and the data control. readPaths requests every
 * external path, waits for the reply and builds PhysicalPathInfo objects. send queues change
 * objects, applies them and waits for the result. Both use the data control from
 * RJDataControl.getDataControl and block the calling thread until it finishes. A first end status
 * value of 0 means success.
 */
package lanvivan.client.exdevice.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import lanvivan.client.data.RJDataControl;
import lanvivan.serverux.dataimpl.EXDExternalPath;
import lanvivan.serverux.dataimpl.EXDgetExternalPath_IN;
import lanvivan.serverux.dataimpl.EXDgetExternalPath_OUT;

/**
 * Reads the external paths from the management server through the console's data control, and
 * sends it their changes.
 */
public final class PhysicalPathManager {

	private static final Logger LOGGER = Logger.getLogger("lanvivan.client.exdevice");

	private static final PhysicalPathManager INSTANCE = new PhysicalPathManager();

	private PhysicalPathManager() {
	}

	/**
	 * Returns the manager.
	 *
	 * @return the manager
	 */
	public static PhysicalPathManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns the paths to a target port, as the server has them now.
	 *
	 * @param portInfo the target port
	 * @return the paths, null when the read failed
	 */
	public PhysicalPathInfo[] getPhysicalPathInfo(TargetPortInfo_Fibre portInfo) {
		// Reads every path from the server on each call and keeps those whose target port equals
		// the given one. An empty array means the read worked but no path leads to that port.
		PhysicalPathInfo[] all = readPaths();
		if (all == null) {
			return null;
		}
		List<PhysicalPathInfo> ret = new ArrayList<PhysicalPathInfo>();
		for (int i = 0; i < all.length; i++) {
			if (all[i].getTargetPortInfo().equals(portInfo)) {
				ret.add(all[i]);
			}
		}
		return ret.toArray(new PhysicalPathInfo[0]);
	}

	/**
	 * Reads all external paths; the paths to one target port share its one info, whose status
	 * is the worst of theirs.
	 *
	 * @return the paths, null when the read failed
	 */
	static PhysicalPathInfo[] readPaths() {
		RJDataControl control = RJDataControl.getDataControl();
		control.getDataInfEx(new EXDgetExternalPath_IN());
		control.waitDC();
		List<Integer> status = control.getEndStatus();
		// The status and data are read only after waitDC returns. A nonzero first value makes both
		// callers of readPaths treat the read as failed.
		if (status.get(0).intValue() != 0) {
			LOGGER.log(Level.WARNING, "reading the external paths failed: " + status);
			return null;
		}
		EXDExternalPath[] paths = ((EXDgetExternalPath_OUT) control.getDataInfExData()).getDataObject();
		// Merges target ports by display address, in first-seen order, so every path to the same
		// address points to one TargetPortInfo_Fibre. That object collects all their path statuses
		// through addPathStatus.
		Map<String, TargetPortInfo_Fibre> ports = new LinkedHashMap<String, TargetPortInfo_Fibre>();
		PhysicalPathInfo[] ret = new PhysicalPathInfo[paths.length];
		for (int i = 0; i < paths.length; i++) {
			EXDExternalPath p = paths[i];
			TargetPortInfo_Fibre port = new TargetPortInfo_Fibre(new ProductInfo(p.strVendor, p.strProduct, p.strSerial),
					p.bExtWWN, p.nQDepth, p.nIoTov, p.nPathWatch);
			if (ports.containsKey(port.getDisplayTargetAdr())) {
				port = ports.get(port.getDisplayTargetAdr());
			} else {
				ports.put(port.getDisplayTargetAdr(), port);
			}
			port.addPathStatus(p.nStatus);
			// Each path keeps its own status next to the shared port object.
			ret[i] = new PhysicalPathInfo(port, p.nPortID, p.strPortName, p.nStatus);
		}
		return ret;
	}

	/**
	 * Sends changes to the server.
	 *
	 * @param changes the changes
	 * @return 0 when the server took them, else the error code
	 */
	static int send(List<?> changes) {
		RJDataControl control = RJDataControl.getDataControl();
		// Clears the apply list first, so changes queued by an earlier call are not sent again.
		control.getApplyData().clear();
		for (Object change : changes) {
			control.setObject(change);
		}
		control.applyData();
		control.waitDC();
		List<Integer> status = control.getEndStatus();
		if (status.get(0).intValue() != 0) {
			LOGGER.log(Level.WARNING, "changing the external paths failed: " + status);
			// The second status value is taken as the error code. When it is 0 despite the
			// failure, -1 is returned so callers still get a nonzero code: status [1, 0] returns
			// -1, and [1, 37] returns 37.
			return status.get(1).intValue() == 0 ? -1 : status.get(1).intValue();
		}
		return 0;
	}
}
