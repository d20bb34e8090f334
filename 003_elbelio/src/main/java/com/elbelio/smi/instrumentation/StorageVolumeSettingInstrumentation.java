/*
 * Holds the fixed ChangeableType value for volume settings. The private constructor keeps the
 * class from ever being instantiated.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ProviderConstants;

import javax.cim.UnsignedInteger16;

/**
 * What HITACHI_StorageVolumeSetting, the setting of a volume, gives the views that show it.
 */
public final class StorageVolumeSettingInstrumentation {

	/** ChangeableType of a volume's setting: Fixed - Persistent. */
	public static final UnsignedInteger16 CHANGEABLE_TYPE_VALUE = ProviderConstants.UINT16_THREE;

	private StorageVolumeSettingInstrumentation() {
	}
}
