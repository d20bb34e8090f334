/*
 * Holds a qualifier's name, data type and value by passing all three unchanged to
 * CIMValuedElement. That class keeps the value and hands the name and type on to CIMTypedElement
 * and CIMElement, and this class adds no state of its own.
 */
package javax.cim3;

/**
 * The CIMQualifier class is a named, typed value that qualifies a CIM v3 element;
 * a qualifier type declares it.
 * 
 * @param <E>
 *            the class of the value
 */
public class CIMQualifier<E> extends CIMValuedElement<E> {

	private static final long serialVersionUID = 2851239409937463406L;

	/**
	 * Constructs a qualifier.
	 * 
	 * @param pName
	 *            name of the qualifier
	 * @param pType
	 *            type of the qualifier
	 * @param pValue
	 *            value of the qualifier, may be <code>null</code>
	 */
	public CIMQualifier(final String pName, final CIMDataType pType, final E pValue) {
		super(pName, pType, pValue);
	}
}
