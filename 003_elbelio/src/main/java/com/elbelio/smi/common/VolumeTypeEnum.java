package com.elbelio.smi.common;

/**
 * Which thin volumes a search asks for: AOU (Dynamic Provisioning) volumes, QS (snapshot virtual)
 * volumes, or both.
 */
public enum VolumeTypeEnum {
	AOUVOL, QSVVOL, NON_AOUVOL, NON_QSVVOL, AOUVOL_OR_QSVVOL
}
