/*
 * Lists the volume selections a search can filter by, including negations and a union.
 */
package com.elbelio.smi.common;

/**
 * Which volumes a search asks for: AOU (Dynamic Provisioning) volumes, QS (snapshot virtual)
 * volumes, both, or all volumes.
 */
public enum VolumeTypeEnum {
	AOUVOL, QSVVOL, NON_AOUVOL, NON_QSVVOL, AOUVOL_OR_QSVVOL, ALL
}
