/*
 * Describes one node of a SAN data definition tree: a key, a type name, an attribute map and the
 * ordered definitions of its members. SanDataUtility builds these trees, and every value made from
 * a definition refers to the same node. The fields are final, but attrs and memberClassList return
 * the stored map and list themselves, so a change through them reaches every holder.
 */
package com.elbelio.lanvivan.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The class definition of SAN data.
 * A key, a type ("int", "long", "float", "double", "boolean", "String", "BitSet", "int[]", "byte[]",
 * "Object", "List"), attributes and the class definitions of its members. A definition does not
 * change once read, so copies of data share it.
 */
public class SanClass implements Serializable {

    private static final long serialVersionUID = 1L;

    /** key */
    protected final String key;
    /** type */
    protected final String type;
    /** attributes */
    protected final HashMap<String, Object> attrs;
    /** class definitions of the members */
    protected final ArrayList<SanClass> memberClasses;

    /**
     * Constructor.
     *
     * @param key key
     * @param type type
     * @param attrs attributes
     * @param memberClasses class definitions of the members
     */
    public SanClass(String key, String type, HashMap<String, Object> attrs, ArrayList<SanClass> memberClasses) {
        this.key = key;
        this.type = type;
        this.attrs = attrs;
        this.memberClasses = memberClasses;
    }

    /**
     * Creates a class with the same definition.
     *
     * @param sanClass definition to share
     */
    protected SanClass(SanClass sanClass) {
        // Shares the map and list rather than copying them.
        this(sanClass.key, sanClass.type, sanClass.attrs, sanClass.memberClasses);
    }

    /**
     * Returns the key.
     *
     * @return key
     */
    public String key() {
        return key;
    }

    /**
     * Returns the type.
     *
     * @return type
     */
    public String type() {
        return type;
    }

    /**
     * Returns an attribute.
     *
     * @return attributes
     */
    public HashMap<String, Object> attrs() {
        // The map the constructor received; SanDataUtility stores a member's initial value in it
        // under "value".
        return attrs;
    }

    /**
     * Returns the class definitions of the members in their defined order.
     *
     * @return class definition of the member
     */
    public List<SanClass> memberClassList() {
        return memberClasses;
    }

    /**
     * Returns the class definition of a member.
     *
     * @param memberKey key of the member
     * @return class definition of the member
     * @throws SanDataException for a key not defined
     */
    public SanClass memberClass(String memberKey) throws SanDataException {
        // Linear search in defined order; with duplicate keys the first one wins.
        for (SanClass c : memberClasses) {
            if (c.key.equals(memberKey)) {
                return c;
            }
        }
        // The message names the parent and the missing member, e.g. Invalid key : Port.Speed.
        throw new SanDataException(String.format("Invalid key : %s.%s", key, memberKey));
    }
}
