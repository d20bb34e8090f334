/*
 * Configures PerArrayInstrumentation with a CIM class name and a second name string;
 * BaseInstrumentation's reflective lookup calls the package-private constructor.
 */
package com.elbelio.smi.instrumentation;

/**
 * The instances of HITACHI_AllocatedSnapshotSourceResources: the collection of each managed array's
 * volumes that are the sources of snapshot pairs.
 */
public class AllocatedSnapshotSourceResourcesInstrumentation extends PerArrayInstrumentation {

	AllocatedSnapshotSourceResourcesInstrumentation() {
		super("HITACHI_AllocatedSnapshotSourceResources", "SnapshotSourceResources");
	}
}
