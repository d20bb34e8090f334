/*
 * Holds a CU's logical DKC and CU numbers as a serializable key, with ordering, equality and
 * hashing all taken from one packed integer.
 */
package lanvivan.serversx.data;

import lanvivan.common.Robj_interface_RJiCUIndex;

/**
 * Index of a CU: its logical DKC and CU number. Indexes sort and compare by these two.
 */
public class RJiCUIndex implements Robj_interface_RJiCUIndex, Comparable<Object> {

	private static final long serialVersionUID = 1L;

	/** Logical DKC number. */
	private short sLDKC;

	/** CU number. */
	private short sCU;

	@Override
	public short getSLDKC() {
		return sLDKC;
	}

	@Override
	public short getSCU() {
		return sCU;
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
	public int compareTo(final Object obj) {
		// Packs the LDKC above the CU's low eight bits, so LDKC 1 with CU 0x10 gives 0x110; an
		// object of any other class compares as 0.
		return obj instanceof RJiCUIndex ? Integer.compare(sLDKC << 8 | sCU & 0xff,
				((RJiCUIndex) obj).sLDKC << 8 | ((RJiCUIndex) obj).sCU & 0xff) : 0;
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof RJiCUIndex && compareTo(obj) == 0;
	}

	/**
	 * Uses the same packed key as compareTo, so equal indexes hash alike.
	 */
	@Override
	public int hashCode() {
		return sLDKC << 8 | sCU & 0xff;
	}
}
