/*
 * Declares the unpaired snapshot volume pool class as a per-array instrumentation, passing its CIM
 * class name and a short name to PerArrayInstrumentation.
 */
package com.elbelio.smi.instrumentation;

/**
 * The instances of HITACHI_UnpairedSnapshotVolumePool: the pool of each managed array's snapshot
 * volumes (QS V-VOLs) that are in no pair.
 */
public class UnpairedSnapshotVolumePoolInstrumentation extends PerArrayInstrumentation {

	UnpairedSnapshotVolumePoolInstrumentation() {
		super("HITACHI_UnpairedSnapshotVolumePool", "UnpairedSnapshotVolumePool");
	}
}
