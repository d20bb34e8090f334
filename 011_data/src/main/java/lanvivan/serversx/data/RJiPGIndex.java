/*
 * Holds a parity group's FB4 and group numbers as a mutable serializable pair, with no ordering or
 * value equality of its own.
 */
package lanvivan.serversx.data;

import lanvivan.common.Robj_interface_RJiPGIndex;

/**
 * Index of a parity group: its frame (FB4) and group number.
 */
public class RJiPGIndex implements Robj_interface_RJiPGIndex {

	private static final long serialVersionUID = 1L;

	/** Frame number. */
	private int iFB4;

	/** Parity group number. */
	private int iPG;

	@Override
	public int getIFB4() {
		return iFB4;
	}

	@Override
	public int getIPG() {
		return iPG;
	}

	/**
	 * Both fields stay 0 until they are set.
	 */
	@Override
	public void setIFB4(final int value) {
		iFB4 = value;
	}

	@Override
	public void setIPG(final int value) {
		iPG = value;
	}
}
