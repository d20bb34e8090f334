/*
 * Adds a qualifier list to a property whose value serves as the declared default; everything else
 * comes from the property.
 */
package javax.cim3;

/**
 * The CIMClassProperty class is a property as a class or structure declares
 * it: with its qualifiers and its default value.
 * 
 * @param <E>
 *            the class of the value
 */
public class CIMClassProperty<E> extends CIMProperty<E> {

	private static final long serialVersionUID = -8468702458935371960L;

	private final CIMQualifier<?>[] mQualifiers;

	/**
	 * Constructs a class property.
	 * 
	 * @param pName
	 *            name of the property
	 * @param pType
	 *            type of the property
	 * @param pValue
	 *            default value, may be <code>null</code>
	 * @param pQualifiers
	 *            the qualifiers, or <code>null</code> for none
	 */
	public CIMClassProperty(final String pName, final CIMDataType pType,
			final E pValue, final CIMQualifier<?>[] pQualifiers) {
		super(pName, pType, pValue);
		// Null becomes an empty array, so getQualifiers never returns null.
		mQualifiers = pQualifiers == null ? new CIMQualifier<?>[0]
				: pQualifiers;
	}

	/**
	 * @return the qualifiers
	 */
	public CIMQualifier<?>[] getQualifiers() {
		// Returns the held array itself, so a caller's changes to its slots show in this property.
		return mQualifiers;
	}
}
