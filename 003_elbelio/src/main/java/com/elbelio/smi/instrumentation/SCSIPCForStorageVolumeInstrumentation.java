/*
 * Holds, as a constant, the DeviceAccess value that views of this association use; the class has
 * no instances and its private constructor keeps it so.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ProviderConstants;

import javax.cim.UnsignedInteger16;

/**
 * What HITACHI_SCSIPCForStorageVolume, the association of a host group's SCSI protocol controller
 * with the volumes it exposes, gives the views that show it.
 */
public final class SCSIPCForStorageVolumeInstrumentation {

	/** DeviceAccess of an exposed volume: Read Write. */
	public static final UnsignedInteger16 DEVICEACCESS = ProviderConstants.UINT16_ONE;

	private SCSIPCForStorageVolumeInstrumentation() {
	}
}
