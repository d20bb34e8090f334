/*
 * Extends a structure with an association flag and a method list. The structure's parts (name,
 * superclass, qualifiers, nested declarations and properties) go to the superclass constructor,
 * and this class keeps only the two extra fields, both fixed at construction.
 */
package javax.cim3;

/**
 * The CIMClass class is a CIM v3 class: a structure that may be an
 * association and has methods.
 */
public class CIMClass extends CIMStructure {

	private static final long serialVersionUID = 8107693224573062954L;

	/**
	 * Set once; isAssociation always reports the constructor's argument.
	 */
	private final boolean mAssociation;

	private final CIMMethod<?>[] mMethods;

	/**
	 * Constructs a class.
	 * 
	 * @param pName
	 *            name of the class
	 * @param pSuperClass
	 *            name of its superclass, <code>null</code> for a base class
	 * @param pAssociation
	 *            <code>true</code> for an association
	 * @param pQualifiers
	 *            the qualifiers, or <code>null</code> for none
	 * @param pStructures
	 *            the structures it declares, or <code>null</code> for none
	 * @param pEnumerations
	 *            the enumerations it declares, or <code>null</code> for none
	 * @param pProperties
	 *            the properties, or <code>null</code> for none
	 * @param pMethods
	 *            the methods, or <code>null</code> for none
	 */
	public CIMClass(final String pName, final String pSuperClass,
			final boolean pAssociation, final CIMQualifier<?>[] pQualifiers,
			final CIMStructure[] pStructures,
			final CIMEnumeration<?>[] pEnumerations,
			final CIMClassProperty<?>[] pProperties,
			final CIMMethod<?>[] pMethods) {
		super(pName, pSuperClass, pQualifiers, pStructures, pEnumerations,
				pProperties);
		mAssociation = pAssociation;
		// A null list becomes an empty array, so getMethods never returns null and callers can
		// loop without a check.
		mMethods = pMethods == null ? new CIMMethod<?>[0] : pMethods;
	}

	/**
	 * @return <code>true</code> for an association
	 */
	public boolean isAssociation() {
		return mAssociation;
	}

	/**
	 * @return the methods
	 */
	public CIMMethod<?>[] getMethods() {
		// Returns the held array itself, so changes a caller makes to its slots show in this
		// class.
		return mMethods;
	}
}
