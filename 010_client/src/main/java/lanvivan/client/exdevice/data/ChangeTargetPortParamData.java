/*
 * Collects pending parameter changes for Fibre Channel target ports in a shared static list and
 * sends them in one batch. changeParam replaces any pending change of the same port, and
 * getPresets gives a snapshot for display. applyParam turns every pending change into one
 * PARAMETER request, stores the result code on each change and empties the list only on success.
 * All three methods synchronize on the class, so the list is never read while it is being changed.
 */
package lanvivan.client.exdevice.data;

import java.util.ArrayList;
import java.util.List;

import lanvivan.serverux.dataimpl.EXDsetExternalPath;

/**
 * A prepared change of a target port's queue depth, I/O time-out and path watch time; the
 * prepared changes are sent together by {@link #applyParam()}.
 */
public class ChangeTargetPortParamData extends PresetData {

	/**
	 * Shared by the whole client. Entries stay until an applyParam succeeds.
	 */
	private static final List<ChangeTargetPortParamData> PRESETS = new ArrayList<ChangeTargetPortParamData>();

	private final TargetPortInfo_Fibre targetPortInfo;
	private final int qDepth;
	private final int ioTov;
	private final int pathWatch;

	private ChangeTargetPortParamData(TargetPortInfo_Fibre targetPortInfo, int qDepth, int ioTov, int pathWatch) {
		this.targetPortInfo = targetPortInfo;
		this.qDepth = qDepth;
		this.ioTov = ioTov;
		this.pathWatch = pathWatch;
	}

	/**
	 * Tells whether a target port's settings can be changed: it is a Fibre Channel port.
	 *
	 * @param info the port
	 * @return true when they can
	 */
	public static boolean canChangeParam(TargetPortInfo info) {
		return info instanceof TargetPortInfo_Fibre;
	}

	/**
	 * Prepares the change of target ports' settings, in place of one prepared before.
	 *
	 * @param ports the ports
	 * @param qdepth queue depth
	 * @param ioTov I/O time-out in seconds
	 * @param pathWatchTime path watch time in seconds
	 */
	public static synchronized void changeParam(TargetPortInfo_Fibre[] ports, int qdepth, int ioTov, int pathWatchTime) {
		for (int i = 0; i < ports.length; i++) {
			// Walks backwards so that removing an entry does not shift the ones still to be
			// checked. Matching uses the port's equals, so every older entry for that port is
			// removed.
			for (int k = PRESETS.size() - 1; k >= 0; k--) {
				if (PRESETS.get(k).targetPortInfo.equals(ports[i])) {
					PRESETS.remove(k);
				}
			}
			// The new entry goes to the end, so the list keeps the order in which ports were last
			// changed.
			PRESETS.add(new ChangeTargetPortParamData(ports[i], qdepth, ioTov, pathWatchTime));
		}
	}

	/**
	 * Returns the prepared changes.
	 *
	 * @return the changes
	 */
	public static synchronized ChangeTargetPortParamData[] getPresets() {
		return PRESETS.toArray(new ChangeTargetPortParamData[0]);
	}

	/**
	 * Sends the prepared changes to the server; they are dropped when it took them, else each
	 * keeps the error code.
	 *
	 * @return 0, else the server's error code
	 */
	public static synchronized int applyParam() {
		List<EXDsetExternalPath> changes = new ArrayList<EXDsetExternalPath>();
		for (ChangeTargetPortParamData preset : PRESETS) {
			EXDsetExternalPath change = new EXDsetExternalPath();
			change.nOperation = EXDsetExternalPath.PARAMETER;
			change.bExtWWN = preset.targetPortInfo.getWWN();
			change.nQDepth = preset.qDepth;
			change.nIoTov = preset.ioTov;
			change.nPathWatch = preset.pathWatch;
			changes.add(change);
		}
		// With nothing prepared, an empty change list is still passed to send.
		int code = PhysicalPathManager.send(changes);
		for (ChangeTargetPortParamData preset : PRESETS) {
			preset.setErrorCode(code);
		}
		// On failure the changes stay pending and carry the error code, so a table can show it,
		// and the next applyParam sends them all again.
		if (code == 0) {
			PRESETS.clear();
		}
		return code;
	}

	/**
	 * Returns the target port.
	 *
	 * @return the port
	 */
	public TargetPortInfo getTargetPortInfo() {
		return targetPortInfo;
	}
}
