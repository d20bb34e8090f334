/*
 * Represents a method-call argument as a valued element with no state of its own; construction
 * only forwards the name, type and value.
 */
package javax.cim3;

/**
 * The CIMArgument class is a named, typed value passed into or out of a CIM v3
 * method call.
 * 
 * @param <E>
 *            the class of the value
 */
public class CIMArgument<E> extends CIMValuedElement<E> {

	private static final long serialVersionUID = -6302746385839105117L;

	/**
	 * Constructs an argument.
	 * 
	 * @param pName
	 *            name of the argument
	 * @param pType
	 *            type of the argument
	 * @param pValue
	 *            value of the argument, may be <code>null</code>
	 */
	public CIMArgument(final String pName, final CIMDataType pType, final E pValue) {
		// This constructor adds no check of its own between the value and the type.
		super(pName, pType, pValue);
	}
}
