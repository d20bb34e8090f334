/*
 * Converts a value, often a string typed by a user, into the Java object that a CIM data type
 * expects. typeConvert is the entry point: it passes null through and handles reference types by
 * parsing object paths. For other types it compares the value's detected CIM type with the target
 * and returns a matching value unchanged. Otherwise it converts one value with intTypeConvert, or
 * converts each element and builds a typed array with arrayConvert. All methods are static and
 * share no state, and a failed conversion surfaces as IllegalArgumentException, which includes
 * NumberFormatException from the parsers.
 */
package com.ws.utilities.wbem;

import java.math.BigInteger;
import java.util.ArrayList;

import javax.cim.CIMDataType;
import javax.cim.CIMDateTime;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMDateTimeInterval;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.cim.UnsignedInteger64;
import javax.cim.UnsignedInteger8;

/**
 * ValueHelper is a utility class to convert values from one data type to another.
 * It allows for someone just passing in a string representation of a 
 * value to get converted to the proper type.
 */
public class ValueHelper
{
    /**
     * Convert the object value to the values DataType.
     * @param dt data type
     * @param  value object to be converted.
     * @return object value.
     * @throws IllegalArgumentException if the value is improperly formatted.
     */
    public static Object typeConvert(CIMDataType dt, Object value)
    {
        // Null returns before dt is checked, so a null value with a null data type does not throw.
        if (value == null)
        {
            return value;
        }
        if (dt == null)
        {
            throw new IllegalArgumentException(
                "DataType can not be null"); //NOI18N
        }
        //Convert object to ObjectPath
        if (dt.getRefClassName() != null)
        {
            // A non-null referenced class name marks a reference type. This branch runs before the
            // detected-type comparison, so a path given as a string is parsed rather than kept as
            // a string.
            if (dt.isArray())
            {
                if (value instanceof CIMObjectPath[])
                {
                    return value;
                }
                else if (value instanceof String[])
                {
                    // Each string is parsed into its own CIMObjectPath, so two strings become a
                    // two-element path array in the same order.
                    ArrayList<CIMObjectPath> aList =
                            new ArrayList<CIMObjectPath>();
                    String[] stringArray = (String[]) value;
                    for (int i = 0; i < stringArray.length; i++)
                    {
                        aList.add(new CIMObjectPath(stringArray[i]));
                    }
                    return aList.toArray(new CIMObjectPath[aList.size()]);
                }
            }
            else
            {
                if (value instanceof CIMObjectPath)
                {
                    return value;
                }
                else if (value instanceof String)
                {
                    return new CIMObjectPath((String) value);
                }
            }
            // Reached when the value is neither a path nor a string of the matching shape, for
            // example a single String when the target is a reference array.
            throw new IllegalArgumentException("Can not convert \"" + value + //NOI18N
                "\" to a an Object Path"); //NOI18N
        }
        //Convert object to any other type.
        CIMDataType cvt = CIMDataType.getDataType(value);
        // The detected type comes from the value's runtime class, so an Integer aimed at sint32
        // matches and is returned untouched.
        if (cvt.equals(dt))
        {
            return value;
        }
        else if (cvt.getType() == 16)
        {
            // A value whose detected type code is 16 is returned unconverted, and this check comes
            // before the array-shape check, so such a value is never rejected here.
            return value;
        }
        // Scalars cannot become arrays or the reverse; "5" for a uint32 array throws with the
        // value's text as the message.
        if (dt.isArray() != cvt.isArray())
        {
            throw new IllegalArgumentException(value.toString());
        }
        // The numeric type code selects the case in both intTypeConvert and arrayConvert.
        int cdt = dt.getType();

        if (cvt.isArray())
        {
            // Each element is converted on its own, then copied into an array of the target
            // element class, so {"1","2"} for a uint8 array becomes an UnsignedInteger8 array of 1
            // and 2.
            Object[] o = (Object[]) value;
            ArrayList<Object> l = new ArrayList<Object>();
            for (int i = 0; i < o.length; i++)
            {
                l.add(intTypeConvert(cdt, o[i]));
            }
            return arrayConvert(cdt, l);
        }
        else
        {
            return intTypeConvert(cdt, value);
        }
    }
    /**
     * Convert a ArrayList of Objects into a Object array.
     * @param type  type
     * @param l ArrayList of Objects
     * @return an array of objects of a given type
     */
    public static Object[] arrayConvert(int type, ArrayList<Object> l)
    {
        // The type code picks the element class of the result array. List.toArray throws
        // ArrayStoreException if an element is not of that class, and codes other than 0 to 15
        // throw IllegalArgumentException.
        switch (type)
        {
        case 0: // uint8
            return l.toArray(new UnsignedInteger8[l.size()]);
        case 1: // sint8
            return l.toArray(new Byte[l.size()]);
        case 2: // uint16
            return l.toArray(new UnsignedInteger16[l.size()]);
        case 3: // sint16
            return l.toArray(new Short[l.size()]);
        case 4: // uint32
            return l.toArray(new UnsignedInteger32[l.size()]);
        case 5: // sint32
            return l.toArray(new Integer[l.size()]);
        case 6: // uint64
            return l.toArray(new UnsignedInteger64[l.size()]);
        case 7: // sint64
            return l.toArray(new Long[l.size()]);
        case 8: // string
            return l.toArray(new String[l.size()]);
        case 9: // boolean
            return l.toArray(new Boolean[l.size()]);
        case 10: // real32
            return l.toArray(new Float[l.size()]);
        case 11: // real64
            return l.toArray(new Double[l.size()]);
        case 12: // datetime
            return l.toArray(new CIMDateTime[l.size()]);
        case 13: // char
            return l.toArray(new Character[l.size()]);
        case 14: // reference
            return l.toArray(new CIMObjectPath[l.size()]);
        case 15: // instance
            return l.toArray(new CIMInstance[l.size()]);
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * The type conversion is to simply check the class of the object value
     * and then convert it based on which cim simple type is given.
     * @param type  type
     * @param value Object to convert to another type
     * @throws IllegalArgumentException if the value is improperly formatted.
     * @return converted object.
     */
    public static Object intTypeConvert(int type, Object value)
    {
        // A null element passes through, so null entries inside an array stay null after
        // conversion.
        if (value == null)
        {
            return null;
        }

        switch (type)
        {
        case 0: // uint8
            if (value instanceof UnsignedInteger8)
            {
                return value;
            }
            else if (value instanceof Short)
            {
                // A Short is accepted here because uint8 values exceed the signed byte range.
                return new UnsignedInteger8(((Short) value).shortValue());
            }
            else if (value instanceof String)
            {
                String svalue = (String) value;
                // Only the lowercase "0x" prefix marks hexadecimal; the digits after it are parsed
                // in radix 16, so "0xff" becomes 255.
                if (svalue.startsWith("0x"))
                {
                    return new UnsignedInteger8(Short.parseShort(
                            svalue.substring(2), 16));
                }
                return new UnsignedInteger8(svalue);
            }
            throw new IllegalArgumentException();
        case 1: // sint8
            if (value instanceof Byte)
            {
                return value;
            }
            else if (value instanceof String)
            {
                String svalue = (String) value;
                if (svalue.startsWith("0x"))
                {
                    // Parsing in radix 16 into a signed byte means "0x7f" gives 127, but "0xff"
                    // throws because 255 exceeds the byte range.
                    return new Byte(Byte.parseByte(svalue.substring(2),
                        16));
                }
                return new Byte(svalue);
            }
            throw new IllegalArgumentException();
        case 2: // uint16
            if (value instanceof UnsignedInteger16)
            {
                return value;
            }
            else if (value instanceof Integer)
            {
                // An Integer is accepted because uint16 values do not fit in a Short.
                return new UnsignedInteger16(((Integer) value).intValue());
            }
            else if (value instanceof String)
            {
                String svalue = (String) value;
                if (svalue.startsWith("0x"))
                {
                    return new UnsignedInteger16(Integer.parseInt(
                            svalue.substring(2), 16));
                }
                return new UnsignedInteger16(svalue);
            }
            throw new IllegalArgumentException();
        case 3: // sint16
            if (value instanceof Short)
            {
                return value;
            }
            else if (value instanceof String)
            {
                String svalue = (String) value;
                if (svalue.startsWith("0x"))
                {
                    return new Short(Short.parseShort(svalue.substring(2),
                        16));
                }
                return new Short(svalue);
            }
            throw new IllegalArgumentException();
        case 4: // uint32
            if (value instanceof UnsignedInteger32)
            {
                return value;
            }
            else if (value instanceof Long)
            {
                // A Long is accepted because uint32 values do not fit in an Integer.
                return new UnsignedInteger32(((Long) value).longValue());
            }
            else if (value instanceof String)
            {
                String svalue = (String) value;
                if (svalue.startsWith("0x"))
                {
                    return new UnsignedInteger32(Long.parseLong(
                            svalue.substring(2), 16));
                }
                // Decimal text is parsed as a long first, so a non-numeric string fails with
                // NumberFormatException.
                return new UnsignedInteger32(Long.parseLong((String)
                        svalue));
            }
            throw new IllegalArgumentException();
        case 5: // sint32
            if (value instanceof Integer)
            {
                return value;
            }
            else if (value instanceof String)
            {
                String svalue = (String) value;
                if (svalue.startsWith("0x"))
                {
                    return new Integer(Integer.parseInt(svalue.substring(2),
                        16));
                }
                return new Integer(svalue);
            }
            throw new IllegalArgumentException();
        case 6: // uint64
            if (value instanceof UnsignedInteger64)
            {
                return value;
            }
            else if (value instanceof String)
            {
                String svalue = (String) value;
                if (svalue.startsWith("0x"))
                {
                    // Hex is rewritten as decimal text through BigInteger because uint64 can
                    // exceed a long; "0xffffffffffffffff" becomes "18446744073709551615".
                    svalue = new BigInteger(svalue.substring(
                            2), 16).toString();
                }
                return new UnsignedInteger64(svalue);
            }
            throw new IllegalArgumentException();
        case 7: // sint64
            if (value instanceof Long)
            {
                return value;
            }
            else if (value instanceof String)
            {
                String svalue = (String) value;
                if (svalue.startsWith("0x"))
                {
                    // "0x10" parses to 16. Hex digits beyond the long range throw
                    // NumberFormatException.
                    return new Long(Long.parseLong(svalue.substring(2),
                        16));
                }
                return new Long(svalue);
            }
            throw new IllegalArgumentException();
        case 8: // string
            // Any value is returned as is for the string type, including a value that is not a
            // String.
            return value;
        case 9: // boolean
            if (value instanceof java.lang.Boolean)
            {
                return value;
            }
            else if (value instanceof String)
            {
                // Boolean's string constructor yields true only for "true", ignoring case, and
                // false for every other text without throwing.
                return new java.lang.Boolean((String) value);
            }
            throw new IllegalArgumentException();
        case 10: // real32
            if (value instanceof Float)
            {
                return value;
            }
            else if (value instanceof String)
            {
                // Text that Float cannot parse throws NumberFormatException.
                return new Float((String) value);
            }
            throw new IllegalArgumentException();
        case 11: // real64
            if (value instanceof Double)
            {
                return value;
            }
            else if (value instanceof String)
            {
                return new Double((String) value);
            }
            throw new IllegalArgumentException();
        case 12: // datetime
            if (value instanceof CIMDateTime)
            {
                return value;
            }
            else if (value instanceof String)
            {
                String svalue = (String) value;
                CIMDateTime ret = null;
                try
                {
                    // Absolute datetime syntax is tried first. If it is rejected, the same text is
                    // tried as an interval, and a failure there propagates to the caller.
                    ret = new CIMDateTimeAbsolute(svalue);
                }
                catch (IllegalArgumentException exp)
                {
                    ret = new CIMDateTimeInterval(svalue);
                }
                return ret;
            }
            throw new IllegalArgumentException();
        case 13: // char
            if (value instanceof Character)
            {
                return value;
            }
            else if (value instanceof String)
            {
                String charString = (String) value;
                // Only the first character is kept, so "abc" becomes 'a'; an empty string falls
                // through to the exception.
                if (charString.length() > 0)
                {
                    return new Character(charString.charAt(0));
                }
            }
            throw new IllegalArgumentException();
        case 14: // reference
            if (value instanceof CIMObjectPath)
            {
                return value;
            }
            else if (value instanceof String)
            {
                String svalue = (String) value;
                // Object path text is parsed here for scalar reference codes that reach this
                // method directly.
                return new CIMObjectPath(svalue);
            }
            throw new IllegalArgumentException();
        default:
            // Code 15 (instance) has no case here, so an instance value is only accepted when it
            // already matches and returns early in typeConvert.
            throw new IllegalArgumentException();
        }
    }
}
