package javax.cim;

import com.ws.cim.mof.MOFStyle;

import java.text.MessageFormat;
import java.util.Arrays;

/**
 * The CIMValuedElement abstract class extends CIMTypedElement to add a value to
 * the CIM element in addition to name and type. It provides methods to verify
 * whether the value has the required type and to compare CIMElements like
 * CIMProperty and CIMQualifier.
 * 
 * 
 * @see CIMQualifier
 * @see CIMProperty
 */
public abstract class CIMValuedElement<E> extends CIMTypedElement<E> implements
		Comparable<CIMElement> {
	/**
	 * Used in the error message in place of pType.toString() for OBJECT and CLASS types.
	 */
	private static final String DT_OBJECT = "Object"; //$NON-NLS-1$
	private static final String DT_CLASS = "Class"; //$NON-NLS-1$
	private static final long serialVersionUID = -5535931215586890247L;

	private final E mValue;

	/**
	 * Constructor for CIMValueElement
	 * 
	 * @param pName
	 *            name of the CIM Element
	 * @param pType
	 *            CIM Element type
	 * @param pValue
	 *            value of the element
	 * @exception IllegalArgumentException
	 *                If pType is not <code>null</code> and the pValue type
	 *                does not match with pType
	 */
	public CIMValuedElement(final String pName, final CIMDataType pType,
			final E pValue) throws IllegalArgumentException {
		super(pName, pType);

		mValue = pValue;

		// A null type skips the check, so any value is accepted.
		if (pType != null) {
			if (!verifyValueHasType(pValue, pType)) {
				String type = pType.toString();
				if (pType.getType() == CIMDataType.OBJECT) {
					type = DT_OBJECT;
				} else if (pType.getType() == CIMDataType.CLASS) {
					type = DT_CLASS;
				}
				// Message arguments: {0} is the value, {1} the type name, {2} the element name.
				final Object[] args = { pValue, type, pName };
				throw new IllegalArgumentException(
						MessageFormat
								.format(Messages.getString("CIMValuedElement.0"), args)); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Overrides equals method to compare CIMValueElements
	 * 
	 * @param obj
	 *            to test equality
	 * @return <code>true</code> if obj is equal to the CIMValueElement
	 */
	@Override
	public boolean equals(final Object obj) {

		// Any Throwable, such as a ClassCastException when the two values have different classes,
		// makes equals return false.
		try {
			if (!(obj instanceof CIMValuedElement<?>) || !super.equals(obj)) {
				return false;
			}

			if (this.getValue() != null) {
				final Object o = ((CIMValuedElement<?>) obj).getValue();
				// The other value is compared using this element's data type, not the other's.
				if (equalsValueHasType(o, this.getDataType())) {
					return true;
				}
				return false;
			} else {
				if (((CIMValuedElement<?>) obj).getValue() != null) {
					return false;
				}
			}
		} catch (final Throwable th) {
			return false;
		}
		return true;
	}

	/**
	 * Casts pValue to the class that pType implies. A value of another class throws
	 * ClassCastException, which equals turns into false.
	 */
	private boolean equalsValueHasType(final Object pValue,
			final CIMDataType pType) {
		// A null value equals only a null value.
		if (pValue == null) {
			return mValue == null;
		}
		if (pType == null) {
			// Without a type, arrays are compared element by element and anything else by equals.
			if (pValue instanceof Object[]) {

				final Object[] pVal = ((Object[]) pValue).clone();
				final Object[] mVal = ((Object[]) mValue).clone();
				return java.util.Arrays.equals(pVal, mVal);
			} else {
				return pValue.equals(mValue);
			}
		}
		if (!pType.isArray()) {
			switch (pType.getType()) {
			case CIMDataType.UINT8: {
				return ((UnsignedInteger8) pValue).equals(mValue);
			}
			case CIMDataType.SINT8: {
				return ((Byte) pValue).equals(mValue);
			}
			case CIMDataType.UINT16: {
				return ((UnsignedInteger16) pValue).equals(mValue);
			}
			case CIMDataType.SINT16: {
				return ((Short) pValue).equals(mValue);
			}
			case CIMDataType.UINT32: {
				return ((UnsignedInteger32) pValue).equals(mValue);
			}
			case CIMDataType.SINT32: {
				return ((Integer) pValue).equals(mValue);
			}
			case CIMDataType.UINT64: {
				return ((UnsignedInteger64) pValue).equals(mValue);
			}
			case CIMDataType.SINT64: {
				return ((Long) pValue).equals(mValue);
			}
			case CIMDataType.STRING: {
				return ((String) pValue).equals(mValue);
			}
			case CIMDataType.BOOLEAN: {
				return ((Boolean) pValue).equals(mValue);
			}
			case CIMDataType.REAL32: {
				return ((Float) pValue).equals(mValue);
			}
			case CIMDataType.REAL64: {
				return ((Double) pValue).equals(mValue);
			}
			case CIMDataType.DATETIME: {
				return ((CIMDateTime) pValue).equals(mValue);
			}
			case CIMDataType.CHAR16: {
				return ((Character) pValue).equals(mValue);
			}
			case CIMDataType.REFERENCE: {
				return ((CIMObjectPath) pValue).equals(mValue);
			}
			case CIMDataType.OBJECT: {
				return ((CIMInstance) pValue).equals(mValue);
			}
			case CIMDataType.CLASS: {
				return ((CIMClass) pValue).equals(mValue);
			}
			case CIMDataType.INVALID: {
				return false;
			}
			}
		} else {

			// Arrays.equals uses each element's equals, so nested arrays are compared by
			// reference. The bound on array size is not checked here.
			final Object[] pVal = ((Object[]) pValue).clone();
			final Object[] mVal = ((Object[]) mValue).clone();
			return java.util.Arrays.equals(pVal, mVal);

		}
		// Reached only for a type code that the switch does not list.
		return false;
	}

	/**
	 * @return Returns the value.
	 */
	public E getValue() {
		return mValue;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		final MOFStyle mf = new MOFStyle();
		return mf.generateMOF(this);
	}

	/**
	 * @param pValue
	 *            of the CIMValueElement
	 * @param pType
	 *            of the CIMValueElement
	 * @return <code>true</code> if value has the given data type
	 * @return <code>false</code> if value does not have the given data type
	 */
	private boolean verifyValueHasType(final E pValue, final CIMDataType pType) {
		// A null value always passes, as does the INVALID_T constant (an identity test).
		if (pValue == null || pType == CIMDataType.INVALID_T) {
			return true;
		}
		// The naming schema is screwed up here - we are testing
		// the passed value.
		if (!pType.isArray()) {
			switch (pType.getType()) {
			// Boxed wrapper classes are required: SINT32 accepts only Integer, so a Long value is
			// rejected.
			case CIMDataType.UINT8: {
				return pValue instanceof UnsignedInteger8;
			}
			case CIMDataType.SINT8: {
				return pValue instanceof Byte;
			}
			case CIMDataType.UINT16: {
				return pValue instanceof UnsignedInteger16;
			}
			case CIMDataType.SINT16: {
				return pValue instanceof Short;
			}
			case CIMDataType.UINT32: {
				return pValue instanceof UnsignedInteger32;
			}
			case CIMDataType.SINT32: {
				return pValue instanceof Integer;
			}
			case CIMDataType.UINT64: {
				return pValue instanceof UnsignedInteger64;
			}
			case CIMDataType.SINT64: {
				return pValue instanceof Long;
			}
			case CIMDataType.STRING: {
				return pValue instanceof String;
			}
			case CIMDataType.BOOLEAN: {
				return pValue instanceof Boolean;
			}
			case CIMDataType.REAL32: {
				return pValue instanceof Float;
			}
			case CIMDataType.REAL64: {
				return pValue instanceof Double;
			}
			case CIMDataType.DATETIME: {
				return pValue instanceof CIMDateTime;
			}
			case CIMDataType.CHAR16: {
				return pValue instanceof Character;
			}
			case CIMDataType.REFERENCE: {
				return pValue instanceof CIMObjectPath;
			}
			case CIMDataType.OBJECT: {
				return pValue instanceof CIMInstance;
			}
			case CIMDataType.CLASS: {
				return pValue instanceof CIMClass;
			}
			case CIMDataType.INVALID: {
				return false;
			}
			}
		} else {
			// A size above zero is a bound: with size 3, a 4-element array fails. Zero or less
			// sets no limit.
			if (pType.getSize() > 0) {
				if (((Object[]) pValue).length > pType.getSize()) {
					return false;
				}
			}
			// The array's class is checked, so SINT8 needs Byte[], and a primitive byte[] never
			// matches.
			switch (pType.getType()) {
			case CIMDataType.UINT8: {
				return pValue instanceof UnsignedInteger8[];
			}
			case CIMDataType.SINT8: {
				return pValue instanceof Byte[];
			}
			case CIMDataType.UINT16: {
				return pValue instanceof UnsignedInteger16[];
			}
			case CIMDataType.SINT16: {
				return pValue instanceof Short[];
			}
			case CIMDataType.UINT32: {
				return pValue instanceof UnsignedInteger32[];
			}
			case CIMDataType.SINT32: {
				return pValue instanceof Integer[];
			}
			case CIMDataType.UINT64: {
				return pValue instanceof UnsignedInteger64[];
			}
			case CIMDataType.SINT64: {
				return pValue instanceof Long[];
			}
			case CIMDataType.STRING: {
				return pValue instanceof String[];
			}
			case CIMDataType.BOOLEAN: {
				return pValue instanceof Boolean[];
			}
			case CIMDataType.REAL32: {
				return pValue instanceof Float[];
			}
			case CIMDataType.REAL64: {
				return pValue instanceof Double[];
			}
			case CIMDataType.DATETIME: {
				return pValue instanceof CIMDateTime[];
			}
			case CIMDataType.CHAR16: {
				return pValue instanceof Character[];
			}
			case CIMDataType.REFERENCE: {
				return pValue instanceof CIMObjectPath[];
			}
			case CIMDataType.OBJECT: {
				return pValue instanceof CIMInstance[];
			}
			case CIMDataType.CLASS: {
				return pValue instanceof CIMClass[];
			}
			case CIMDataType.INVALID: {
				return false;
			}
			}
		}
		// Any type code not listed is rejected.
		return false;
	}

}
