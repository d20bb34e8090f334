/*
 * Represents a property value of an instance as a valued element, with no key flag and no state of
 * its own.
 */
package javax.cim3;

/**
 * The CIMProperty class is a named, typed value of a CIM v3 instance.
 * 
 * @param <E>
 *            the class of the value
 */
public class CIMProperty<E> extends CIMValuedElement<E> {

	private static final long serialVersionUID = 4718820416351962570L;

	/**
	 * Constructs a property.
	 * 
	 * @param pName
	 *            name of the property
	 * @param pType
	 *            type of the property
	 * @param pValue
	 *            value of the property, may be <code>null</code>
	 */
	public CIMProperty(final String pName, final CIMDataType pType, final E pValue) {
		// Forwards unchanged; CIMClassProperty builds on this to add qualifiers.
		super(pName, pType, pValue);
	}
}
