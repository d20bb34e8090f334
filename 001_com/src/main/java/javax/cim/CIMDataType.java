/*
 * Describes a CIM value type as a type code, an array flag with a bound, and an optional
 * referenced class name, all fixed at construction. Every constructor and every shared constant
 * goes through the private constructor, which is the one place the code is range-checked. The
 * tables TYPE_NAMES, SCALARS, ARRAYS and VALUE_CLASSES are all indexed by type code and must keep
 * code order: getDataType walks VALUE_CLASSES and returns the matching constant, and toString
 * reads TYPE_NAMES directly. equals and hashCode compare structure, so a freshly built type still
 * matches the equal constant.
 */
package javax.cim;

import java.io.Serializable;

/**
 * The CIMDataType class holds the type of a CIM value: one of the type codes
 * below, whether it is an array (and its bound), and for references the name
 * of the referenced class. The typed constants are shared, so elements built
 * with them can be compared by identity.
 */
public class CIMDataType implements Serializable {

	private static final long serialVersionUID = 2351291327460447291L;

	/** Unsigned 8-bit integer, held as UnsignedInteger8 */
	public static final int UINT8 = 0;
	/** Signed 8-bit integer, held as Byte */
	public static final int SINT8 = 1;
	/** Unsigned 16-bit integer, held as UnsignedInteger16 */
	public static final int UINT16 = 2;
	/** Signed 16-bit integer, held as Short */
	public static final int SINT16 = 3;
	/** Unsigned 32-bit integer, held as UnsignedInteger32 */
	public static final int UINT32 = 4;
	/** Signed 32-bit integer, held as Integer */
	public static final int SINT32 = 5;
	/** Unsigned 64-bit integer, held as UnsignedInteger64 */
	public static final int UINT64 = 6;
	/** Signed 64-bit integer, held as Long */
	public static final int SINT64 = 7;
	/** String */
	public static final int STRING = 8;
	/** Boolean */
	public static final int BOOLEAN = 9;
	/** 32-bit float, held as Float */
	public static final int REAL32 = 10;
	/** 64-bit float, held as Double */
	public static final int REAL64 = 11;
	/** Date and time, held as CIMDateTime */
	public static final int DATETIME = 12;
	/** 16-bit character, held as Character */
	public static final int CHAR16 = 13;
	/** Reference, held as CIMObjectPath */
	public static final int REFERENCE = 14;
	/** Embedded instance, held as CIMInstance */
	public static final int OBJECT = 15;
	/** Not a valid type */
	public static final int INVALID = 16;
	/** Embedded class, held as CIMClass */
	public static final int CLASS = 17;

	/**
	 * Order must match the codes UINT8 through CLASS, since toString indexes this array by mType;
	 * REFERENCE, code 14, prints as "REF".
	 */
	private static final String[] TYPE_NAMES = { "uint8", "sint8", "uint16", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"sint16", "uint32", "sint32", "uint64", "sint64", "string", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			"boolean", "real32", "real64", "datetime", "char16", "REF", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			"object", "invalid", "class" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/**
	 * Built by the one-argument private constructor: not an array, size 0 and no referenced class,
	 * so REFERENCE_T names no class.
	 */
	public static final CIMDataType UINT8_T = new CIMDataType(UINT8);
	public static final CIMDataType SINT8_T = new CIMDataType(SINT8);
	public static final CIMDataType UINT16_T = new CIMDataType(UINT16);
	public static final CIMDataType SINT16_T = new CIMDataType(SINT16);
	public static final CIMDataType UINT32_T = new CIMDataType(UINT32);
	public static final CIMDataType SINT32_T = new CIMDataType(SINT32);
	public static final CIMDataType UINT64_T = new CIMDataType(UINT64);
	public static final CIMDataType SINT64_T = new CIMDataType(SINT64);
	public static final CIMDataType STRING_T = new CIMDataType(STRING);
	public static final CIMDataType BOOLEAN_T = new CIMDataType(BOOLEAN);
	public static final CIMDataType REAL32_T = new CIMDataType(REAL32);
	public static final CIMDataType REAL64_T = new CIMDataType(REAL64);
	public static final CIMDataType DATETIME_T = new CIMDataType(DATETIME);
	public static final CIMDataType CHAR16_T = new CIMDataType(CHAR16);
	public static final CIMDataType REFERENCE_T = new CIMDataType(REFERENCE);
	public static final CIMDataType OBJECT_T = new CIMDataType(OBJECT);
	public static final CIMDataType INVALID_T = new CIMDataType(INVALID);
	public static final CIMDataType CLASS_T = new CIMDataType(CLASS);

	/**
	 * Bound 0 means unbounded, and toString prints it as empty brackets.
	 */
	public static final CIMDataType UINT8_ARRAY_T = new CIMDataType(UINT8, 0);
	public static final CIMDataType SINT8_ARRAY_T = new CIMDataType(SINT8, 0);
	public static final CIMDataType UINT16_ARRAY_T = new CIMDataType(UINT16, 0);
	public static final CIMDataType SINT16_ARRAY_T = new CIMDataType(SINT16, 0);
	public static final CIMDataType UINT32_ARRAY_T = new CIMDataType(UINT32, 0);
	public static final CIMDataType SINT32_ARRAY_T = new CIMDataType(SINT32, 0);
	public static final CIMDataType UINT64_ARRAY_T = new CIMDataType(UINT64, 0);
	public static final CIMDataType SINT64_ARRAY_T = new CIMDataType(SINT64, 0);
	public static final CIMDataType STRING_ARRAY_T = new CIMDataType(STRING, 0);
	public static final CIMDataType BOOLEAN_ARRAY_T = new CIMDataType(BOOLEAN, 0);
	public static final CIMDataType REAL32_ARRAY_T = new CIMDataType(REAL32, 0);
	public static final CIMDataType REAL64_ARRAY_T = new CIMDataType(REAL64, 0);
	public static final CIMDataType DATETIME_ARRAY_T = new CIMDataType(DATETIME, 0);
	public static final CIMDataType CHAR16_ARRAY_T = new CIMDataType(CHAR16, 0);
	public static final CIMDataType REFERENCE_ARRAY_T = new CIMDataType(REFERENCE, 0);
	public static final CIMDataType OBJECT_ARRAY_T = new CIMDataType(OBJECT, 0);
	public static final CIMDataType CLASS_ARRAY_T = new CIMDataType(CLASS, 0);

	/** Scalar constants by type code */
	private static final CIMDataType[] SCALARS = { UINT8_T, SINT8_T, UINT16_T,
			SINT16_T, UINT32_T, SINT32_T, UINT64_T, SINT64_T, STRING_T,
			BOOLEAN_T, REAL32_T, REAL64_T, DATETIME_T, CHAR16_T, REFERENCE_T,
			OBJECT_T, INVALID_T, CLASS_T };

	/** Unbounded array constants by type code (none for INVALID) */
	private static final CIMDataType[] ARRAYS = { UINT8_ARRAY_T,
			SINT8_ARRAY_T, UINT16_ARRAY_T, SINT16_ARRAY_T, UINT32_ARRAY_T,
			SINT32_ARRAY_T, UINT64_ARRAY_T, SINT64_ARRAY_T, STRING_ARRAY_T,
			BOOLEAN_ARRAY_T, REAL32_ARRAY_T, REAL64_ARRAY_T, DATETIME_ARRAY_T,
			CHAR16_ARRAY_T, REFERENCE_ARRAY_T, OBJECT_ARRAY_T, INVALID_T,
			CLASS_ARRAY_T };

	/** Value classes by type code, scalar form */
	private static final Class<?>[] VALUE_CLASSES = { UnsignedInteger8.class,
			Byte.class, UnsignedInteger16.class, Short.class,
			UnsignedInteger32.class, Integer.class, UnsignedInteger64.class,
			Long.class, String.class, Boolean.class, Float.class,
			Double.class, CIMDateTime.class, Character.class,
			CIMObjectPath.class, CIMInstance.class, null, CIMClass.class };

	/**
	 * Always within UINT8 to CLASS, because the private constructor rejects any other value.
	 */
	private final int mType;

	private final boolean mArray;

	/**
	 * Stored as given, so a negative bound is kept. It prints like 0, yet equals still tells the
	 * two apart.
	 */
	private final int mSize;

	/**
	 * Set only by the String constructors. equals ignores its case, but toString prints it as
	 * stored.
	 */
	private final String mRefClassName;

	private CIMDataType(final int pType) {
		this(pType, false, 0, null);
	}

	private CIMDataType(final int pType, final boolean pArray,
			final int pSize, final String pRefClassName) {
		// The codes run without gaps from 0 to 17, so this one check covers every table index used
		// later; INVALID (16) passes.
		if (pType < UINT8 || pType > CLASS) {
			throw new IllegalArgumentException("Invalid type code " + pType); //$NON-NLS-1$
		}
		mType = pType;
		mArray = pArray;
		mSize = pSize;
		mRefClassName = pRefClassName;
	}

	/**
	 * Constructs an array type.
	 * 
	 * @param pType
	 *            type code of the elements
	 * @param pSize
	 *            the array's bound; zero or less for an unbounded array
	 */
	public CIMDataType(final int pType, final int pSize) {
		// Any valid code may be used here, INVALID included, and REFERENCE gets no class name.
		this(pType, true, pSize, null);
	}

	/**
	 * Constructs a reference type to the named class.
	 * 
	 * @param pRefClassName
	 *            name of the referenced class
	 */
	public CIMDataType(final String pRefClassName) {
		this(REFERENCE, false, 0, pRefClassName);
	}

	/**
	 * Constructs a reference array type to the named class.
	 * 
	 * @param pRefClassName
	 *            name of the referenced class
	 * @param pSize
	 *            the array's bound; zero or less for an unbounded array
	 */
	public CIMDataType(final String pRefClassName, final int pSize) {
		this(REFERENCE, true, pSize, pRefClassName);
	}

	/**
	 * Returns the data type of a value: the shared constant for its class, a
	 * reference type to the class of a CIMObjectPath, or INVALID_T for a
	 * class that CIM has no type for.
	 * 
	 * @param pValue
	 *            the value, not <code>null</code>
	 * @return the data type
	 */
	public static CIMDataType getDataType(final Object pValue) {
		// Only arrays of objects count as arrays. An int[] is no Object[], so its own class
		// matches nothing and the result is INVALID_T. A null pValue fails at getClass with a
		// NullPointerException.
		final boolean array = pValue instanceof Object[];
		final Class<?> clazz = array ? pValue.getClass().getComponentType()
				: pValue.getClass();
		// The component type is tested, not the elements, so an Object[] holding strings yields
		// INVALID_T. Otherwise the first code whose class is a supertype wins; CIMDateTime matches
		// both of its subclasses, and the null entry skips INVALID.
		for (int type = UINT8; type <= CLASS; type++) {
			final Class<?> valueClass = VALUE_CLASSES[type];
			if (valueClass != null && valueClass.isAssignableFrom(clazz)) {
				// A single path yields a new reference type named after its class, e.g. a path to
				// CIM_System gives "CIM_System REF". An array of paths gets the shared
				// REFERENCE_ARRAY_T, which has no class name.
				if (type == REFERENCE && !array) {
					return new CIMDataType(((CIMObjectPath) pValue)
							.getObjectName());
				}
				return array ? ARRAYS[type] : SCALARS[type];
			}
		}
		return INVALID_T;
	}

	/**
	 * @return the type code
	 */
	public int getType() {
		return mType;
	}

	/**
	 * @return <code>true</code> for an array type
	 */
	public boolean isArray() {
		return mArray;
	}

	/**
	 * @return the bound of an array type; zero for unbounded arrays and
	 *         scalars
	 */
	public int getSize() {
		return mSize;
	}

	/**
	 * @return the name of the referenced class of a reference type, else
	 *         <code>null</code>
	 */
	public String getRefClassName() {
		return mRefClassName;
	}

	@Override
	public boolean equals(final Object pObj) {
		if (!(pObj instanceof CIMDataType)) {
			return false;
		}
		final CIMDataType that = (CIMDataType) pObj;
		// Reference class names compare ignoring case, and null equals only null, so new
		// CIMDataType("CIM_A") equals new CIMDataType("cim_a") but not REFERENCE_T.
		return mType == that.mType && mArray == that.mArray
				&& mSize == that.mSize
				&& (mRefClassName == null ? that.mRefClassName == null
						: mRefClassName.equalsIgnoreCase(that.mRefClassName));
	}

	@Override
	public int hashCode() {
		// Leaves out the reference class name, which keeps it consistent with the case-insensitive
		// equals. UINT16_T hashes to 2*31 = 62, and a uint8 array with bound 4 to 0*31 + 1 + 4 =
		// 5.
		return mType * 31 + (mArray ? 1 + mSize : 0);
	}

	/**
	 * @return the type as MOF writes it, e.g. "uint16", "CIM_System REF",
	 *         "string[]" or "uint8[4]"
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		if (mRefClassName != null) {
			sb.append(mRefClassName).append(' ');
		}
		sb.append(TYPE_NAMES[mType]);
		if (mArray) {
			sb.append('[');
			// Only a positive bound is printed, so a negative bound also gives empty brackets.
			if (mSize > 0) {
				sb.append(mSize);
			}
			sb.append(']');
		}
		return sb.toString();
	}
}
