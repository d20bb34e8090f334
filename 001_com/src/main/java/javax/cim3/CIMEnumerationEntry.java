/*
 * Holds one named entry of an enumeration, with its value and qualifiers, and builds on
 * javax.cim's CIMElement for the name. It carries no type of its own.
 */
package javax.cim3;

import javax.cim.CIMElement;

/**
 * The CIMEnumerationEntry class is one entry of a CIM v3 enumeration: its
 * name, its value of the enumeration's base type and its qualifiers.
 * 
 * @param <E>
 *            the class of the value
 */
public class CIMEnumerationEntry<E> extends CIMElement {

	private static final long serialVersionUID = 2930776195028815574L;

	private final E mValue;

	private final CIMQualifier<?>[] mQualifiers;

	/**
	 * Constructs an enumeration entry.
	 * 
	 * @param pName
	 *            name of the entry
	 * @param pValue
	 *            value of the entry
	 * @param pQualifiers
	 *            the qualifiers, or <code>null</code> for none
	 */
	public CIMEnumerationEntry(final String pName, final E pValue,
			final CIMQualifier<?>[] pQualifiers) {
		super(pName);
		// Stored without any check against a type; may be null.
		mValue = pValue;
		// Null becomes an empty array, so getQualifiers never returns null.
		mQualifiers = pQualifiers == null ? new CIMQualifier<?>[0]
				: pQualifiers;
	}

	/**
	 * @return the value
	 */
	public E getValue() {
		return mValue;
	}

	/**
	 * @return the qualifiers
	 */
	public CIMQualifier<?>[] getQualifiers() {
		return mQualifiers;
	}
}
