/*
 * Wraps the single parity group whose spread of LDEVs is asked for. The field is final, so each
 * input serves exactly one group.
 */
package lanvivan.serverux.dataimpl;

import java.io.Serializable;

import lanvivan.common.Robj_interface_RJiPGIndex;

/**
 * Input of the common read (getCmnData) of the parity groups concatenated with a parity group;
 * its answer is a {@link DKCgetScatteredPGInfo}.
 */
public class DKCgetScatteredPGInfo_IN implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The parity group. */
	private final Robj_interface_RJiPGIndex objPGIndex;

	/**
	 * Creates the input.
	 *
	 * @param pgIndex the parity group
	 */
	public DKCgetScatteredPGInfo_IN(Robj_interface_RJiPGIndex pgIndex) {
		// A null group is not checked and is carried as given.
		objPGIndex = pgIndex;
	}

	/**
	 * Returns the parity group.
	 *
	 * @return the value
	 */
	public Robj_interface_RJiPGIndex getObjPGIndex() {
		return objPGIndex;
	}
}
