/*
 * Stores one value per member of a class definition in a map keyed by member key, and checks every
 * read and write against the member definitions returned by memberClass. Typed getters and putters
 * pass the type name they expect to checkType, which compares it with the member's defined type.
 * Primitive getters require a value, while reference getters return null when none is set. newObj
 * and newList build nested data for Object and List members from the member's own class
 * definition. copyValue is shared by the constructor and clone so that defaults and copies never
 * share mutable values.
 */
package com.elbelio.lanvivan.data;

import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An object of SAN data.
 * Holds a value for each member of its class definition; a member without a value returns null.
 */
public class SanObject extends SanClass implements Cloneable {

    private static final long serialVersionUID = 1L;

    /** values of the members */
    protected LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();

    /**
     * Creates an object of a class definition. The "value" attribute of a member is its initial value.
     *
     * @param sanClass class definition
     */
    public SanObject(SanClass sanClass) {
        super(sanClass);
        // Members without a "value" attribute get no entry, so reading them returns null until
        // set; the default is copied so two objects never share one default array, BitSet or
        // nested object.
        for (SanClass c : memberClasses) {
            if (c.attrs.containsKey("value")) {
                values.put(c.key, copyValue(c.attrs.get("value")));
            }
        }
    }

    /**
     * Returns the value of a member.
     *
     * @param memberKey key of the member
     * @return value
     * @throws SanDataException for a key not defined
     */
    public Object getMember(String memberKey) throws SanDataException {
        // Called only for its check that the key is defined; the result is discarded and no type
        // is compared.
        memberClass(memberKey);
        return values.get(memberKey);
    }

    /**
     * Sets the value of a member.
     *
     * @param memberKey key of the member
     * @param value value
     * @throws SanDataException for a key not defined
     */
    public void putMember(String memberKey, Object value) throws SanDataException {
        // Same key check as getMember; the value's class is not compared with the member's defined
        // type here.
        memberClass(memberKey);
        values.put(memberKey, value);
    }

    /**
     * Returns the value of a member as text.
     *
     * @param memberKey key of the member
     * @return the value as text, or null without a value
     * @throws SanDataException for a key not defined
     */
    public String getMemberToString(String memberKey) throws SanDataException {
        Object value = getMember(memberKey);
        // Arrays are spelled out because their own toString gives only a type and hash; an int[]
        // of 1 and 2 becomes "[1, 2]".
        if (value instanceof int[]) {
            return Arrays.toString((int[]) value);
        } else if (value instanceof byte[]) {
            return Arrays.toString((byte[]) value);
        }
        // An unset member gives null rather than the text "null".
        return value == null ? null : value.toString();
    }

    /**
     * Returns the value of a member of the given type.
     *
     * @param memberKey key of the member
     * @param memberType type
     * @param required true when a value is required
     * @return value
     * @throws SanDataException for a key not defined, another type, or a missing required value
     */
    protected Object get(String memberKey, String memberType, boolean required) throws SanDataException {
        checkType(memberKey, memberType);
        Object value = values.get(memberKey);
        // Primitive getters pass required true because unboxing a null would throw
        // NullPointerException; with it, an unset int member gives "No value : key.member"
        // instead.
        if (value == null && required) {
            throw new SanDataException(String.format("No value : %s.%s", key, memberKey));
        }
        return value;
    }

    /**
     * Sets the value of a member of the given type.
     *
     * @param memberKey key of the member
     * @param memberType type
     * @param value value
     * @throws SanDataException for a key not defined or another type
     */
    protected void put(String memberKey, String memberType, Object value) throws SanDataException {
        checkType(memberKey, memberType);
        values.put(memberKey, value);
    }

    /**
     * memberClass(memberKey) rejects unknown keys first; then the names must match exactly, so
     * getInt on a member defined as long fails with "Invalid type : key.member is long, not int"
     * rather than widening.
     */
    private void checkType(String memberKey, String memberType) throws SanDataException {
        String defined = memberClass(memberKey).type();
        if (!defined.equals(memberType)) {
            throw new SanDataException(String.format("Invalid type : %s.%s is %s, not %s", key, memberKey, defined, memberType));
        }
    }

    /** Returns an int member that has a value. */
    public int getInt(String memberKey) throws SanDataException {
        // The value is an Integer because putInt autoboxes the int; the other putters box the same
        // way for their getters.
        return (Integer) get(memberKey, "int", true);
    }

    /** Sets an int member. */
    public void putInt(String memberKey, int value) throws SanDataException {
        put(memberKey, "int", value);
    }

    /** Returns a long member that has a value. */
    public long getLong(String memberKey) throws SanDataException {
        return (Long) get(memberKey, "long", true);
    }

    /** Sets a long member. */
    public void putLong(String memberKey, long value) throws SanDataException {
        put(memberKey, "long", value);
    }

    /** Returns a float member that has a value. */
    public float getFloat(String memberKey) throws SanDataException {
        return (Float) get(memberKey, "float", true);
    }

    /** Sets a float member. */
    public void putFloat(String memberKey, float value) throws SanDataException {
        put(memberKey, "float", value);
    }

    /** Returns a double member that has a value. */
    public double getDouble(String memberKey) throws SanDataException {
        return (Double) get(memberKey, "double", true);
    }

    /** Sets a double member. */
    public void putDouble(String memberKey, double value) throws SanDataException {
        put(memberKey, "double", value);
    }

    /** Returns a boolean member that has a value. */
    public boolean getBoolean(String memberKey) throws SanDataException {
        return (Boolean) get(memberKey, "boolean", true);
    }

    /** Sets a boolean member. */
    public void putBoolean(String memberKey, boolean value) throws SanDataException {
        put(memberKey, "boolean", value);
    }

    /** Returns a String member (null without a value). */
    public String getString(String memberKey) throws SanDataException {
        return (String) get(memberKey, "String", false);
    }

    /** Sets a String member. */
    public void putString(String memberKey, String value) throws SanDataException {
        put(memberKey, "String", value);
    }

    /** Returns a BitSet member (null without a value). */
    public BitSet getBitSet(String memberKey) throws SanDataException {
        return (BitSet) get(memberKey, "BitSet", false);
    }

    /** Sets a BitSet member. */
    public void putBitSet(String memberKey, BitSet value) throws SanDataException {
        put(memberKey, "BitSet", value);
    }

    /** Returns an int[] member (null without a value). */
    public int[] getIntArray(String memberKey) throws SanDataException {
        return (int[]) get(memberKey, "int[]", false);
    }

    /** Sets an int[] member. */
    public void putIntArray(String memberKey, int[] value) throws SanDataException {
        put(memberKey, "int[]", value);
    }

    /** Returns a byte[] member (null without a value). */
    public byte[] getByteArray(String memberKey) throws SanDataException {
        return (byte[]) get(memberKey, "byte[]", false);
    }

    /** Sets a byte[] member. */
    public void putByteArray(String memberKey, byte[] value) throws SanDataException {
        put(memberKey, "byte[]", value);
    }

    /**
     * Returns an object member.
     *
     * @param memberKey key of the member
     * @return the object, or null
     * @throws SanDataException for a key not defined or another type
     */
    public SanObject getObj(String memberKey) throws SanDataException {
        return (SanObject) get(memberKey, "Object", false);
    }

    /**
     * Creates a new object member and sets it.
     *
     * @param memberKey key of the member
     * @return the new object (its ID is the member key)
     * @throws SanDataException for a key not defined or another type
     */
    public SanData newObj(String memberKey) throws SanDataException {
        // The object is built from the member's class definition before the type check in put, so
        // for a member not typed Object it is discarded and nothing is stored; on success any
        // earlier value is replaced.
        SanData obj = new SanData(memberKey, memberClass(memberKey));
        put(memberKey, "Object", obj);
        return obj;
    }

    /**
     * Returns a list member.
     *
     * @param memberKey key of the member
     * @return the list, or null
     * @throws SanDataException for a key not defined or another type
     */
    public SanList getList(String memberKey) throws SanDataException {
        return (SanList) get(memberKey, "List", false);
    }

    /**
     * Creates a new list member and sets it.
     *
     * @param memberKey key of the member
     * @return the new empty list
     * @throws SanDataException for a key not defined or another type
     */
    public SanList newList(String memberKey) throws SanDataException {
        // As with newObj, a member not typed List throws from put after the list is made; on
        // success the new empty list replaces any earlier value.
        SanList list = new SanList(memberClass(memberKey));
        put(memberKey, "List", list);
        return list;
    }

    /**
     * Copies the values too; the class definition is shared.
     *
     * @return the copy
     */
    @Override
    public SanObject clone() {
        try {
            SanObject copy = (SanObject) super.clone();
            // super.clone leaves the copy pointing at this map, so a new map is filled; copyValue
            // gives nested objects, lists, BitSets and arrays their own copies while other values
            // are shared.
            copy.values = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, Object> e : values.entrySet()) {
                copy.values.put(e.getKey(), copyValue(e.getValue()));
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Copies a value; only values that can change are copied.
     *
     * @param value value
     * @return the copy
     */
    static Object copyValue(Object value) {
        // SanObject and SanList each clone their own contents, so the copy is deep through nested
        // data; values not matched here, such as boxed numbers and strings, are returned as the
        // same instance.
        if (value instanceof SanObject) {
            return ((SanObject) value).clone();
        } else if (value instanceof SanList) {
            return ((SanList) value).clone();
        } else if (value instanceof BitSet) {
            return ((BitSet) value).clone();
        } else if (value instanceof int[]) {
            return ((int[]) value).clone();
        } else if (value instanceof byte[]) {
            return ((byte[]) value).clone();
        }
        return value;
    }

    @Override
    public String toString() {
        // Prints the key followed by the map in LinkedHashMap form, such as key{A=1, B=x}; array
        // values appear in their default form here.
        return String.format("%s%s", key, values);
    }
}
