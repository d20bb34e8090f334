/*
 * Pending maintenance operation tied to one external volume group, adding only the group to the
 * error code kept by PresetData.
 */
package lanvivan.client.exdevice.data;

/**
 * A prepared maintenance operation of an external volume group.
 */
public class ExternalVolumeMaintenanceData extends PresetData {

	private final VpgInfo vpgInfo;

	/**
	 * Creates the operation.
	 *
	 * @param vpgInfo the group
	 */
	public ExternalVolumeMaintenanceData(VpgInfo vpgInfo) {
		this.vpgInfo = vpgInfo;
	}

	/**
	 * Returns the group.
	 *
	 * @return the group
	 */
	public VpgInfo getVpgInfo() {
		return vpgInfo;
	}
}
