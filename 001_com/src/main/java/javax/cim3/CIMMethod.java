/*
 * Describes a method by its return type, held as the typed element's data type, together with
 * arrays of qualifiers and parameters fixed at construction.
 */
package javax.cim3;

/**
 * The CIMMethod class is a method of a CIM v3 class: its return type,
 * qualifiers and parameters.
 * 
 * @param <E>
 *            the class of the return value
 */
public class CIMMethod<E> extends CIMTypedElement<E> {

	private static final long serialVersionUID = -2455712733297312093L;

	private final CIMQualifier<?>[] mQualifiers;

	private final CIMParameter<?>[] mParameters;

	/**
	 * Constructs a method.
	 * 
	 * @param pName
	 *            name of the method
	 * @param pType
	 *            return type of the method
	 * @param pQualifiers
	 *            the qualifiers, or <code>null</code> for none
	 * @param pParameters
	 *            the parameters, or <code>null</code> for none
	 */
	public CIMMethod(final String pName, final CIMDataType pType,
			final CIMQualifier<?>[] pQualifiers,
			final CIMParameter<?>[] pParameters) {
		super(pName, pType);
		// Both null arrays become empty ones, so neither getter returns null and a method without
		// parameters has a zero-length list.
		mQualifiers = pQualifiers == null ? new CIMQualifier<?>[0]
				: pQualifiers;
		mParameters = pParameters == null ? new CIMParameter<?>[0]
				: pParameters;
	}

	/**
	 * @return the qualifiers
	 */
	public CIMQualifier<?>[] getQualifiers() {
		// Returns the held array itself, not a copy.
		return mQualifiers;
	}

	/**
	 * @return the parameters
	 */
	public CIMParameter<?>[] getParameters() {
		// Returns the held array, so a caller's changes to its slots show in this method.
		return mParameters;
	}
}
