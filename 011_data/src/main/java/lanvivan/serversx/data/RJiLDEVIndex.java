/*
 * Holds an LDEV's logical DKC, CU and LDEV numbers and orders them by one packed integer. Other
 * implementations of the shared interface are compared through their getters.
 */
package lanvivan.serversx.data;

import lanvivan.common.Robj_interface_RJiLDEVIndex;

/**
 * Index of an LDEV: its logical DKC, CU and LDEV number. Indexes sort by these three.
 */
public class RJiLDEVIndex implements Robj_interface_RJiLDEVIndex, Comparable<Object> {

	private static final long serialVersionUID = 1L;

	/** Logical DKC number. */
	private short sLDKC;

	/** CU number. */
	private short sCU;

	/** LDEV number within the CU. */
	private short sLDEV;

	@Override
	public short getSLDKC() {
		return sLDKC;
	}

	@Override
	public short getSCU() {
		return sCU;
	}

	@Override
	public short getSLDEV() {
		return sLDEV;
	}

	@Override
	public void setSLDKC(final short value) {
		sLDKC = value;
	}

	@Override
	public void setSCU(final short value) {
		sCU = value;
	}

	@Override
	public void setSLDEV(final short value) {
		sLDEV = value;
	}

	/**
	 * Compares by logical DKC, CU and LDEV number; anything but an LDEV index compares as equal.
	 *
	 * @param obj the other index
	 * @return negative, zero or positive
	 */
	@Override
	public int compareTo(final Object obj) {
		// A non-index argument, null included, returns 0 instead of throwing.
		if (!(obj instanceof Robj_interface_RJiLDEVIndex)) {
			return 0;
		}
		Robj_interface_RJiLDEVIndex o = (Robj_interface_RJiLDEVIndex) obj;
		// The key is the LDKC shifted by 16, then the low eight bits of the CU and of the LDEV.
		// LDKC 0, CU 1, LDEV 2 gives 0x102, which sorts before CU 1, LDEV 3 (0x103).
		return Integer.compare((sLDKC << 16) | ((sCU & 0xff) << 8) | (sLDEV & 0xff),
				(o.getSLDKC() << 16) | ((o.getSCU() & 0xff) << 8) | (o.getSLDEV() & 0xff));
	}
}
