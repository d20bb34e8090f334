/*
 * Lists the scopes as powers of two, so that several combine into one int by bitwise OR. ANY is
 * 1023, all ten bits set, and getScopes gives each single bit so a caller can walk a mask.
 */
package javax.cim3;

/**
 * The CIMScope class holds the scopes of a CIM v3 qualifier type: the kinds of
 * element a qualifier may stand on, one bit each.
 */
public final class CIMScope {

	/** Association */
	public static final int ASSOCIATION = 1;
	/** Class */
	public static final int CLASS = 2;
	/** Enumeration */
	public static final int ENUMERATION = 4;
	/** Enumeration value */
	public static final int ENUMERATIONVALUE = 8;
	/** Method */
	public static final int METHOD = 16;
	/** Parameter */
	public static final int PARAMETER = 32;
	/** Property */
	public static final int PROPERTY = 64;
	/** Qualifier type */
	public static final int QUALIFIERTYPE = 128;
	/** Reference */
	public static final int REFERENCE = 256;
	/** Structure */
	public static final int STRUCTURE = 512;
	/** Every scope */
	public static final int ANY = 1023;

	private CIMScope() {
	}

	/**
	 * @return the single-bit scopes, in the order MOF lists them
	 */
	public static int[] getScopes() {
		// Builds a new array on every call, so a caller that changes it affects no other caller.
		return new int[] { ASSOCIATION, CLASS, ENUMERATION, ENUMERATIONVALUE,
				METHOD, PARAMETER, PROPERTY, QUALIFIERTYPE, REFERENCE,
				STRUCTURE };
	}
}
