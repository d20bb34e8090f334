/*
 * Static helpers that decide whether disconnecting or checking paths is allowed for a target port,
 * and that send either operation for a batch of ports through PhysicalPathManager.send. They build
 * one request per port, identified only by its WWN.
 */
package lanvivan.client.exdevice.data;

import java.util.ArrayList;
import java.util.List;

import lanvivan.serverux.dataimpl.EXDsetExternalPath;

/**
 * Disconnects and checks the paths to external target ports.
 */
public final class PhysicalPathMaintenanceData {

	private PhysicalPathMaintenanceData() {
	}

	/**
	 * Tells whether the paths to a target port can be disconnected: one of them is normal.
	 *
	 * @param info the target port
	 * @return true when they can
	 */
	public static boolean canDisconnectPath(TargetPortInfo info) {
		// A non-Fibre port has no paths to read, and a failed read gives null; both answer false.
		// Each call reads all paths from the server anew.
		PhysicalPathInfo[] paths = info instanceof TargetPortInfo_Fibre
				? PhysicalPathManager.getInstance().getPhysicalPathInfo((TargetPortInfo_Fibre) info) : null;
		for (int i = 0; paths != null && i < paths.length; i++) {
			if (paths[i].getStatus() == TargetPortInfo.STATUS_NORMAL) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tells whether the paths to a target port can be checked: one of them is not normal.
	 *
	 * @param info the target port
	 * @return true when they can
	 */
	public static boolean canCheckPath(TargetPortInfo info) {
		// Unlike canDisconnectPath, this reads no paths and relies on the port's combined status,
		// so any port that is not fully normal qualifies.
		return info.getStatus() != TargetPortInfo.STATUS_NORMAL;
	}

	/**
	 * Disconnects the paths to target ports.
	 *
	 * @param infos the target ports
	 * @return 0, else the server's error code
	 */
	public static int doDisconnectPath(TargetPortInfo[] infos) {
		return PhysicalPathManager.send(changes(infos, EXDsetExternalPath.DISCONNECT));
	}

	/**
	 * Checks the paths to target ports, which the array then uses again where they work.
	 *
	 * @param infos the target ports
	 * @return 0, else the server's error code
	 */
	public static int doCheckPath(TargetPortInfo[] infos) {
		return PhysicalPathManager.send(changes(infos, EXDsetExternalPath.CHECK));
	}

	private static List<EXDsetExternalPath> changes(TargetPortInfo[] infos, int operation) {
		List<EXDsetExternalPath> ret = new ArrayList<EXDsetExternalPath>();
		for (int i = 0; i < infos.length; i++) {
			EXDsetExternalPath change = new EXDsetExternalPath();
			change.nOperation = operation;
			// Every port must be a TargetPortInfo_Fibre, or the cast throws ClassCastException.
			change.bExtWWN = ((TargetPortInfo_Fibre) infos[i]).getWWN();
			ret.add(change);
		}
		return ret;
	}
}
