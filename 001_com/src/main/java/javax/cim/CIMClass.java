/*
 * Pairs a class name, which CIMElement keeps and compares ignoring case, with a superclass name.
 * The superclass name is stored as passed, null included, and nothing checks that it names an
 * existing class.
 */
package javax.cim;

/**
 * The CIMClass class names a CIM class and its superclass.
 */
public class CIMClass extends CIMElement {

	private static final long serialVersionUID = -1815440542563853127L;

	private final String mSuperClass;

	/**
	 * Constructs a class.
	 * 
	 * @param pName
	 *            name of the class
	 * @param pSuperClass
	 *            name of its superclass, <code>null</code> for a base class
	 */
	public CIMClass(final String pName, final String pSuperClass) {
		super(pName);
		// Kept apart from the name, so equals and hashCode, which CIMElement bases on the name
		// alone, ignore the superclass.
		mSuperClass = pSuperClass;
	}

	/**
	 * @return the name of the superclass, or <code>null</code>
	 */
	public String getSuperClassName() {
		return mSuperClass;
	}
}
