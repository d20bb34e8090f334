/*
 * Defines a CIM method parameter or return slot as a named, typed value. The constructor only
 * hands name, type and value to CIMValuedElement, so the IllegalArgumentException it declares can
 * only come from that superclass.
 */
package javax.cim;

/**
 * The CIMArgument class is a named, typed value passed into or out of a CIM
 * method call.
 * 
 * @param <E>
 *            the class of the value
 */
public class CIMArgument<E> extends CIMValuedElement<E> {

	private static final long serialVersionUID = -4281624758208573811L;

	/**
	 * Constructs an argument.
	 * 
	 * @param pName
	 *            name of the argument
	 * @param pType
	 *            type of the argument
	 * @param pValue
	 *            value of the argument
	 * @exception IllegalArgumentException
	 *                If the value does not match the type
	 */
	public CIMArgument(final String pName, final CIMDataType pType,
			final E pValue) throws IllegalArgumentException {
		super(pName, pType, pValue);
	}
}
