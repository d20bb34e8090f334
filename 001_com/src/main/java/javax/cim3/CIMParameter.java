/*
 * Describes a method parameter as a typed element plus a qualifier array; it holds only a type, no
 * value.
 */
package javax.cim3;

/**
 * The CIMParameter class is a typed parameter of a CIM v3 method, with its
 * qualifiers.
 * 
 * @param <E>
 *            the class of the parameter's value
 */
public class CIMParameter<E> extends CIMTypedElement<E> {

	private static final long serialVersionUID = 5193452016377218044L;

	private final CIMQualifier<?>[] mQualifiers;

	/**
	 * Constructs a parameter.
	 * 
	 * @param pName
	 *            name of the parameter
	 * @param pType
	 *            type of the parameter
	 * @param pQualifiers
	 *            the qualifiers, or <code>null</code> for none
	 */
	public CIMParameter(final String pName, final CIMDataType pType,
			final CIMQualifier<?>[] pQualifiers) {
		super(pName, pType);
		// Null becomes an empty array, so getQualifiers never returns null.
		mQualifiers = pQualifiers == null ? new CIMQualifier<?>[0]
				: pQualifiers;
	}

	/**
	 * @return the qualifiers
	 */
	public CIMQualifier<?>[] getQualifiers() {
		// Returns the held array itself, not a copy.
		return mQualifiers;
	}
}
