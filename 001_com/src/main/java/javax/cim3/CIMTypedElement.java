/*
 * Adds a CIMDataType to CIMElement's name and stores it as given with no check, so a null type is
 * kept. CIMValuedElement builds on this class to add a value.
 */
package javax.cim3;

import javax.cim.CIMElement;

/**
 * The CIMTypedElement abstract class extends CIMElement with a CIM v3 data
 * type.
 * 
 * @param <E>
 *            the class of the value that a subclass holds
 */
public abstract class CIMTypedElement<E> extends CIMElement {

	private static final long serialVersionUID = 1306457216947036284L;

	private final CIMDataType mType;

	/**
	 * Constructs a typed element.
	 * 
	 * @param pName
	 *            name of the element
	 * @param pType
	 *            data type of the element
	 */
	public CIMTypedElement(final String pName, final CIMDataType pType) {
		super(pName);
		mType = pType;
	}

	/**
	 * @return the data type of the element
	 */
	public CIMDataType getDataType() {
		return mType;
	}
}
