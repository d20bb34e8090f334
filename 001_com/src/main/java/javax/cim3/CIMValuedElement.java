/*
 * Stores the value beside the name and type with no check that it matches the type, so any E,
 * including null, is kept and returned unchanged by getValue. CIMQualifier and CIMQualifierType
 * both extend it.
 */
package javax.cim3;

/**
 * The CIMValuedElement abstract class extends CIMTypedElement with a value.
 * 
 * @param <E>
 *            the class of the value
 */
public abstract class CIMValuedElement<E> extends CIMTypedElement<E> {

	private static final long serialVersionUID = -2093167470538716913L;

	private final E mValue;

	/**
	 * Constructs a valued element.
	 * 
	 * @param pName
	 *            name of the element
	 * @param pType
	 *            data type of the element
	 * @param pValue
	 *            value of the element, may be <code>null</code>
	 */
	public CIMValuedElement(final String pName, final CIMDataType pType,
			final E pValue) {
		super(pName, pType);
		mValue = pValue;
	}

	/**
	 * @return the value
	 */
	public E getValue() {
		return mValue;
	}
}
