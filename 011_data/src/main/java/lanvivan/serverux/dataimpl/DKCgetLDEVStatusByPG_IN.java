/*
 * Carries the parity groups to look up into the common read. The array is stored as given and
 * returned by the getter without a copy, so later changes the caller makes to it show through.
 */
package lanvivan.serverux.dataimpl;

import java.io.Serializable;

import lanvivan.common.Robj_interface_RJiPGIndex;

/**
 * Input of the common read (getCmnData) of the status of the LDEVs of parity groups; its answer
 * is a {@link DKCgetLDEVStatusByPG} a group, in their order.
 */
public class DKCgetLDEVStatusByPG_IN implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The parity groups. */
	private final Robj_interface_RJiPGIndex[] objPGIndex;

	/**
	 * Creates the input.
	 *
	 * @param pgIndexes the parity groups
	 */
	public DKCgetLDEVStatusByPG_IN(Robj_interface_RJiPGIndex[] pgIndexes) {
		// Neither a null nor an empty array is rejected here; either is carried as is.
		objPGIndex = pgIndexes;
	}

	/**
	 * Returns the parity groups.
	 *
	 * @return the value
	 */
	public Robj_interface_RJiPGIndex[] getObjPGIndex() {
		return objPGIndex;
	}
}
