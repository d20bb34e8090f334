/*
 * Adds an optional data type to a named element and folds it into equality on top of the parent's
 * name test. The hash stays the parent's, so a different type never changes it.
 */
package javax.cim;

/**
 * The CIMTypedElement abstract class extends CIMElement with a data type.
 * 
 * @param <E>
 *            the class of the value that a subclass holds
 */
public abstract class CIMTypedElement<E> extends CIMElement {

	private static final long serialVersionUID = -7283563618426429563L;

	/**
	 * May be null; getDataType returns it as stored.
	 */
	private final CIMDataType mType;

	/**
	 * Constructs a typed element.
	 * 
	 * @param pName
	 *            name of the element
	 * @param pType
	 *            data type of the element, may be <code>null</code>
	 */
	public CIMTypedElement(final String pName, final CIMDataType pType) {
		super(pName);
		mType = pType;
	}

	/**
	 * @return the data type of the element
	 */
	public CIMDataType getDataType() {
		return mType;
	}

	/**
	 * @return <code>true</code> if pObj has the same name and data type
	 */
	@Override
	public boolean equals(final Object pObj) {
		if (!super.equals(pObj)) {
			return false;
		}
		final CIMDataType other = ((CIMTypedElement<?>) pObj).mType;
		// A null type matches only another null type; otherwise CIMDataType.equals decides.
		return mType == null ? other == null : mType.equals(other);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
