/*
 * Immutable record of one path as read by PhysicalPathManager: the external target port it leads
 * to, the array-side port id and name, and the path's own status. Paths to the same target port
 * share one target port object, whose status combines the statuses of all those paths.
 */
package lanvivan.client.exdevice.data;

/**
 * A physical path from a port of the array to an external target port.
 */
public class PhysicalPathInfo {

	private final TargetPortInfo_Fibre targetPortInfo;
	private final int portId;
	private final String portName;
	/**
	 * The status of this one path, unlike the combined status held by its target port.
	 */
	private final int status;

	/**
	 * Creates the path.
	 *
	 * @param targetPortInfo the external target port
	 * @param portId the array's port
	 * @param portName the array's port's display name
	 * @param status 0 normal, 1 disconnected, 2 blocked
	 */
	public PhysicalPathInfo(TargetPortInfo_Fibre targetPortInfo, int portId, String portName, int status) {
		this.targetPortInfo = targetPortInfo;
		this.portId = portId;
		this.portName = portName;
		this.status = status;
	}

	/**
	 * Returns the external target port.
	 *
	 * @return the port
	 */
	public TargetPortInfo_Fibre getTargetPortInfo() {
		return targetPortInfo;
	}

	/**
	 * Returns the array's port.
	 *
	 * @return the port id
	 */
	public int getPortId() {
		return portId;
	}

	/**
	 * Returns the array's port's display name.
	 *
	 * @return the name
	 */
	public String getPortName() {
		return portName;
	}

	/**
	 * Returns the path's status.
	 *
	 * @return 0 normal, 1 disconnected, 2 blocked
	 */
	public int getStatus() {
		return status;
	}
}
