/*
 * Holds the name that subclasses are identified by, and bases ordering, equality and hashing on
 * it, all ignoring case so "Name" and "NAME" match. equals also requires the same runtime class,
 * so a property and an argument with the same name differ.
 */
package javax.cim;

import java.io.Serializable;

/**
 * The CIMElement abstract class is the base of every named CIM element: classes,
 * properties and arguments. Names are compared ignoring case, as CIM requires.
 */
public abstract class CIMElement implements Serializable, Comparable<CIMElement> {

	private static final long serialVersionUID = 3919407946446939584L;

	private final String mName;

	/**
	 * Constructs a CIM element with the given name.
	 * 
	 * @param pName
	 *            name of the element
	 */
	public CIMElement(final String pName) {
		mName = pName;
	}

	/**
	 * @return the name of the element
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Compares the names ignoring case; a null name sorts first.
	 * 
	 * @param pObj
	 *            the element to compare with
	 * @return a negative, zero or positive value as this name sorts before,
	 *         with or after the other
	 */
	public int compareTo(final CIMElement pObj) {
		if (mName == null || pObj.mName == null) {
			// Handles null names without calling methods on them. Both null gives 0 - 0 = 0, only
			// this name null gives 0 - 1 = -1, and only the other name null gives 1.
			return (mName == null ? 0 : 1) - (pObj.mName == null ? 0 : 1);
		}
		return mName.compareToIgnoreCase(pObj.mName);
	}

	/**
	 * @return <code>true</code> if pObj is an element of the same class with
	 *         the same name, ignoring case
	 */
	@Override
	public boolean equals(final Object pObj) {
		if (pObj == null || pObj.getClass() != getClass()) {
			return false;
		}
		return compareTo((CIMElement) pObj) == 0;
	}

	@Override
	public int hashCode() {
		// Lower-casing matches the case-insensitive equals, so equal names hash alike.
		return mName == null ? 0 : mName.toLowerCase().hashCode();
	}
}
