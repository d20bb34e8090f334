/*
 * Describes a CIM v3 value type as a type code, an array flag and an optional class name, all set
 * once in the constructor. The two-argument constructor forwards with a null name, so every
 * instance passes through the three-argument one. toString hands the whole object to MOFStyle for
 * its MOF text. Neither equals nor hashCode is overridden, so two instances with the same fields
 * are still unequal unless they are the same object.
 */
package javax.cim3;

import java.io.Serializable;

import com.ws.cim3.mof.MOFStyle;

/**
 * The CIMDataType class holds the type of a CIM v3 value: one of the type codes
 * below, whether it is an array, and for references, embedded objects,
 * enumerations and structures the name of the class, enumeration or structure.
 */
public class CIMDataType implements Serializable {

	private static final long serialVersionUID = -3960542395436390421L;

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
	/** Date and time, held as javax.cim.CIMDateTime */
	public static final int DATETIME = 12;
	/** Octet string */
	public static final int OCTETSTRING = 13;
	/** Reference to the named class, held as CIMObjectPath */
	public static final int REFERENCE = 14;
	/** Embedded instance of the named class */
	public static final int OBJECT = 15;
	/** Value of the named enumeration, held as the entry's name */
	public static final int ENUMERATION = 18;
	/** Value of the named structure */
	public static final int STRUCTURE = 20;

	/**
	 * Holds one of the public codes. The codes are not contiguous (16, 17 and 19 are not
	 * declared), so match against the constants rather than by range.
	 */
	private final int mType;

	/**
	 * Set once; isArray reports it unchanged.
	 */
	private final boolean mArray;

	/**
	 * Null unless the three-argument constructor was given a name; for example, new
	 * CIMDataType(UINT16, false) leaves it null.
	 */
	private final String mClassName;

	/**
	 * Constructs a type that names no class.
	 * 
	 * @param pType
	 *            type code
	 * @param pArray
	 *            <code>true</code> for an array
	 */
	public CIMDataType(final int pType, final boolean pArray) {
		// Forwards with a null class name, so getClassName returns null for types built this way.
		this(pType, null, pArray);
	}

	/**
	 * Constructs a reference, object, enumeration or structure type.
	 * 
	 * @param pType
	 *            type code
	 * @param pClassName
	 *            name of the class, enumeration or structure
	 * @param pArray
	 *            <code>true</code> for an array
	 */
	public CIMDataType(final int pType, final String pClassName,
			final boolean pArray) {
		// Nothing is checked: any int is taken as a code, and a name may be paired with a type
		// such as STRING or left null for REFERENCE.
		mType = pType;
		mClassName = pClassName;
		mArray = pArray;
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
	 * @return the name of the class, enumeration or structure, else
	 *         <code>null</code>
	 */
	public String getClassName() {
		return mClassName;
	}

	/**
	 * @return the type as MOF declares it, e.g. "uint16" or "CIM_System REF";
	 *         the array brackets follow the name in MOF, so they are left out
	 */
	@Override
	public String toString() {
		// A new MOFStyle is made on every call and given this object; nothing is cached between
		// calls.
		return new MOFStyle().generateMOF(this);
	}
}
