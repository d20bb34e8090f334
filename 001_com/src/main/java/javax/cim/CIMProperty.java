/*
 * Models a javax.cim property as a valued element plus a key flag that is fixed at construction.
 * The three-argument constructor forwards with the flag false, so every instance goes through the
 * four-argument one. Equality adds the flag to the parent's test, while the hash stays the
 * parent's.
 */
package javax.cim;

/**
 * The CIMProperty class is a named, typed value of a CIM instance or object
 * path, which may be one of the keys that identify the instance.
 * 
 * @param <E>
 *            the class of the value
 */
public class CIMProperty<E> extends CIMValuedElement<E> {

	private static final long serialVersionUID = 6142587291048715562L;

	/**
	 * Set only in the constructor and never changed, so isKey always reports the choice made at
	 * construction.
	 */
	private final boolean mKey;

	/**
	 * Constructs a property that is not a key.
	 * 
	 * @param pName
	 *            name of the property
	 * @param pType
	 *            type of the property
	 * @param pValue
	 *            value of the property
	 * @exception IllegalArgumentException
	 *                If the value does not match the type
	 */
	public CIMProperty(final String pName, final CIMDataType pType,
			final E pValue) throws IllegalArgumentException {
		this(pName, pType, pValue, false);
	}

	/**
	 * Constructs a property.
	 * 
	 * @param pName
	 *            name of the property
	 * @param pType
	 *            type of the property
	 * @param pValue
	 *            value of the property
	 * @param pKey
	 *            <code>true</code> if the property is a key
	 * @exception IllegalArgumentException
	 *                If the value does not match the type
	 */
	public CIMProperty(final String pName, final CIMDataType pType,
			final E pValue, final boolean pKey) throws IllegalArgumentException {
		super(pName, pType, pValue);
		mKey = pKey;
	}

	/**
	 * @return <code>true</code> if the property is a key
	 */
	public boolean isKey() {
		return mKey;
	}

	/**
	 * @return <code>true</code> if pObj is a property with the same name,
	 *         type, value and key flag
	 */
	@Override
	public boolean equals(final Object pObj) {
		// The && means the cast runs only after super.equals has accepted pObj; only then is the
		// key flag compared.
		return super.equals(pObj) && ((CIMProperty<?>) pObj).mKey == mKey;
	}

	@Override
	public int hashCode() {
		// The key flag is left out of the hash, so two properties that differ only in that flag
		// share a hash; equals allows this.
		return super.hashCode();
	}
}
