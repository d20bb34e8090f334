/*
 * Wraps a logical DKC number, which has no setter and so is fixed at construction, and uses that
 * number alone for ordering, equality and hash.
 */
package lanvivan.serversx.data;

import lanvivan.common.Robj_interface_RJiLDKCIndex;

/**
 * Index of a logical DKC: its number. Indexes sort and compare by it.
 */
public class RJiLDKCIndex implements Robj_interface_RJiLDKCIndex, Comparable<Object> {

	private static final long serialVersionUID = 1L;

	/** Logical DKC number. */
	private short sLDKC;

	/**
	 * Creates the index.
	 *
	 * @param ldkc the logical DKC number
	 */
	public RJiLDKCIndex(final short ldkc) {
		sLDKC = ldkc;
	}

	/**
	 * Returns the logical DKC number.
	 *
	 * @return the value
	 */
	public short getSLDKC() {
		return sLDKC;
	}

	@Override
	public int compareTo(final Object obj) {
		// Compares numerically, so LDKC 1 sorts after LDKC 0; other classes compare as equal.
		return obj instanceof RJiLDKCIndex ? Integer.compare(sLDKC, ((RJiLDKCIndex) obj).sLDKC) : 0;
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof RJiLDKCIndex && ((RJiLDKCIndex) obj).sLDKC == sLDKC;
	}

	@Override
	public int hashCode() {
		// The short widens to int, which keeps the hash consistent with equals.
		return sLDKC;
	}
}
