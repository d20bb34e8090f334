/*
 * Pairs one parity group with the status byte of its LDEVs, as a serializable value filled through
 * setters and read through getters. Nothing checks the two fields against each other, so a status
 * can be set before, after or without its group.
 */
package lanvivan.serverux.dataimpl;

import java.io.Serializable;

import lanvivan.common.Robj_interface_RJiPGIndex;

/**
 * The status of the LDEVs of a parity group: 0 when it has none, 1 when all are normal, else
 * the status of one that is not.
 */
public class DKCgetLDEVStatusByPG implements Serializable {

	/**
	 * Changing this value or the field layout breaks reading objects serialized with the old form
	 * on the other side of the RMI call.
	 */
	private static final long serialVersionUID = 1L;

	/** ByLDEVStatus. */
	private byte byLDEVStatus;

	/**
	 * Returns ByLDEVStatus.
	 *
	 * @return the value
	 */
	public byte getByLDEVStatus() {
		return byLDEVStatus;
	}

	/**
	 * Sets ByLDEVStatus.
	 *
	 * @param value the value
	 */
	public void setByLDEVStatus(byte value) {
		byLDEVStatus = value;
	}

	/** The parity group. */
	private Robj_interface_RJiPGIndex objPGIndex;

	/**
	 * Returns the parity group.
	 *
	 * @return the value
	 */
	public Robj_interface_RJiPGIndex getObjPGIndex() {
		return objPGIndex;
	}

	/**
	 * Sets the parity group.
	 *
	 * @param value the value
	 */
	public void setObjPGIndex(Robj_interface_RJiPGIndex value) {
		objPGIndex = value;
	}
}
