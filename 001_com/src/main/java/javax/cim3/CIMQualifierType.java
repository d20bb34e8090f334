/*
 * Declares a qualifier. The name, type and default value go up to CIMValuedElement. The scope bit
 * mask, the policy and the type's own qualifiers are kept here, fixed at construction and returned
 * as they are by the getters.
 */
package javax.cim3;

/**
 * The CIMQualifierType class declares a CIM v3 qualifier: its type, default
 * value, the scopes where it may stand, its policy and its own qualifiers.
 * 
 * @param <E>
 *            the class of the default value
 */
public class CIMQualifierType<E> extends CIMValuedElement<E> {

	private static final long serialVersionUID = 3517458236960713446L;

	/**
	 * Bitwise OR of CIMScope constants. For example, CIMScope.CLASS | CIMScope.PROPERTY gives 2 |
	 * 64 = 66, and 0 means no scope.
	 */
	private final int mScope;

	private final CIMPolicyKind mPolicy;

	private final CIMQualifier<?>[] mQualifiers;

	/**
	 * Constructs a qualifier type.
	 * 
	 * @param pName
	 *            name of the qualifier
	 * @param pType
	 *            type of the qualifier
	 * @param pValue
	 *            default value, may be <code>null</code>
	 * @param pScope
	 *            the CIMScope bits where the qualifier may stand, 0 for none
	 * @param pPolicy
	 *            the policy, or <code>null</code> for none
	 * @param pQualifiers
	 *            the qualifiers, or <code>null</code> for none
	 */
	public CIMQualifierType(final String pName, final CIMDataType pType,
			final E pValue, final int pScope, final CIMPolicyKind pPolicy,
			final CIMQualifier<?>[] pQualifiers) {
		super(pName, pType, pValue);
		mScope = pScope;
		mPolicy = pPolicy;
		// A null array becomes an empty one, so getQualifiers never returns null. A non-null array
		// is kept, not copied, so later changes by the caller show through.
		mQualifiers = pQualifiers == null ? new CIMQualifier<?>[0]
				: pQualifiers;
	}

	/**
	 * @return the CIMScope bits where the qualifier may stand
	 */
	public int getScope() {
		return mScope;
	}

	/**
	 * @return the policy, or <code>null</code>
	 */
	public CIMPolicyKind getPolicy() {
		return mPolicy;
	}

	/**
	 * @return the qualifiers
	 */
	public CIMQualifier<?>[] getQualifiers() {
		return mQualifiers;
	}
}
