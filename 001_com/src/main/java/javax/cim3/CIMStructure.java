/*
 * Models a structure as a name plus a superstructure name and four member arrays, all set once in
 * the constructor. Nested structures hold their own arrays the same way, so a whole tree hangs off
 * one root. The getters return the stored arrays directly.
 */
package javax.cim3;

import javax.cim.CIMElement;

/**
 * The CIMStructure class is a CIM v3 structure: its superstructure, its
 * qualifiers, and the structures, enumerations and properties it declares.
 */
public class CIMStructure extends CIMElement {

	private static final long serialVersionUID = -5036591428357160632L;

	/**
	 * Holds only a name, not a resolved CIMStructure; null means there is no superstructure.
	 */
	private final String mSuperClass;

	private final CIMQualifier<?>[] mQualifiers;

	private final CIMStructure[] mStructures;

	private final CIMEnumeration<?>[] mEnumerations;

	private final CIMClassProperty<?>[] mProperties;

	/**
	 * Constructs a structure.
	 * 
	 * @param pName
	 *            name of the structure
	 * @param pSuperClass
	 *            name of its superstructure, <code>null</code> for none
	 * @param pQualifiers
	 *            the qualifiers, or <code>null</code> for none
	 * @param pStructures
	 *            the nested structures, or <code>null</code> for none
	 * @param pEnumerations
	 *            the nested enumerations, or <code>null</code> for none
	 * @param pProperties
	 *            the properties, or <code>null</code> for none
	 */
	public CIMStructure(final String pName, final String pSuperClass,
			final CIMQualifier<?>[] pQualifiers,
			final CIMStructure[] pStructures,
			final CIMEnumeration<?>[] pEnumerations,
			final CIMClassProperty<?>[] pProperties) {
		super(pName);
		mSuperClass = pSuperClass;
		// Each null array is swapped for an empty one, so callers may loop over any getter's
		// result without a null check. Non-null arrays are kept as passed, with no copy.
		mQualifiers = pQualifiers == null ? new CIMQualifier<?>[0]
				: pQualifiers;
		mStructures = pStructures == null ? new CIMStructure[0] : pStructures;
		mEnumerations = pEnumerations == null ? new CIMEnumeration<?>[0]
				: pEnumerations;
		mProperties = pProperties == null ? new CIMClassProperty<?>[0]
				: pProperties;
	}

	/**
	 * @return the name of the superclass, or <code>null</code>
	 */
	public String getSuperClassName() {
		return mSuperClass;
	}

	/**
	 * @return the qualifiers
	 */
	public CIMQualifier<?>[] getQualifiers() {
		return mQualifiers;
	}

	/**
	 * @return the nested structures
	 */
	public CIMStructure[] getStructures() {
		// Returns the caller's own array, so writes to it change this structure.
		return mStructures;
	}

	/**
	 * @return the nested enumerations
	 */
	public CIMEnumeration<?>[] getEnumerations() {
		return mEnumerations;
	}

	/**
	 * @return the properties
	 */
	public CIMClassProperty<?>[] getProperties() {
		return mProperties;
	}
}
