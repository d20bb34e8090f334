/*
 * Holds one parity group, named by its IFB4 and IPG values, together with the array of
 * parity-group indexes that its LDEVs span. All three values are plain fields set and read through
 * accessors, and nothing checks them against each other.
 */
package lanvivan.serverux.dataimpl;

import java.io.Serializable;
import lanvivan.common.Robj_interface_RJiPGIndex;

/**
 * A parity group whose LDEVs are scattered over several parity groups.
 */
public class DKCgetScatteredPGInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** IFB4. */
	private int ifb4;

	/**
	 * Returns IFB4.
	 *
	 * @return the value
	 */
	public int getIFB4() {
		return ifb4;
	}

	/** IPG. */
	private int ipg;

	/**
	 * Returns IPG.
	 *
	 * @return the value
	 */
	public int getIPG() {
		return ipg;
	}

	/** ObjPGIndex. */
	private Robj_interface_RJiPGIndex[] objPGIndex;

	/**
	 * Returns ObjPGIndex.
	 *
	 * @return the value
	 */
	public Robj_interface_RJiPGIndex[] getObjPGIndex() {
		return objPGIndex;
	}

	/**
	 * Sets IFB4.
	 *
	 * @param value the value
	 */
	public void setIFB4(int value) {
		ifb4 = value;
	}

	/**
	 * Sets IPG.
	 *
	 * @param value the value
	 */
	public void setIPG(int value) {
		ipg = value;
	}

	/**
	 * Sets ObjPGIndex.
	 *
	 * @param value the value
	 */
	public void setObjPGIndex(Robj_interface_RJiPGIndex[] value) {
		// The array is kept by reference, so the caller and this object share it from here on.
		objPGIndex = value;
	}
}
