/*
 * Configures PerArrayInstrumentation with a CIM class name and a second name string;
 * BaseInstrumentation's reflective lookup calls the package-private constructor.
 */
package com.elbelio.smi.instrumentation;

/**
 * The instances of HITACHI_AllocatedSnapshotTargetResources: the collection of each managed array's
 * snapshot volumes (QS V-VOLs).
 */
public class AllocatedSnapshotTargetResourcesInstrumentation extends PerArrayInstrumentation {

	AllocatedSnapshotTargetResourcesInstrumentation() {
		super("HITACHI_AllocatedSnapshotTargetResources", "SnapshotTargetResources");
	}
}
