/*
 * Converts between JSON trees and the SAN data model with one shared Jackson ObjectMapper. Reading
 * goes from readTree to toData or toInterface, which build SanClass trees with toMembers and
 * toAttrs. toValue then turns each JSON value into the Java type its definition names, going back
 * through readValueFromJSON for Object and List members. Writing walks the values map of a
 * SanObject and turns nested objects, lists, bit sets and byte arrays back into the same JSON
 * shapes, so written values read back the same. Every failure ends up as a SanDataException.
 */
package com.elbelio.lanvivan.data;

import com.elbelio.lanvivan.rmi.SanInterface;
import com.elbelio.lanvivan.rmi.SanRequest;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * JSON reading and writing of SAN data.
 * <p>
 * Data definition: {"id": ID, attributes..., "members": [member definitions...]}<br/>
 * Member definition: {"key": key, "type": type, attributes..., "members": [...]} ("value" is the initial value)<br/>
 * Function definition: {"id": function ID, attributes..., "request": [member definitions...], "response": [member definitions...]}<br/>
 * Values: {key: value...}; a BitSet is the array of its set bits, a byte[] an array of numbers.
 */
public class SanDataUtility {

    /** JSON mapper */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private SanDataUtility() {
    }

    /**
     * Reads a data definition file.
     *
     * @param file file
     * @return data
     * @throws SanDataException when it cannot be read
     */
    public static SanData readDataFromJSON(File file) throws SanDataException {
        return toData(readTree(file));
    }

    /**
     * Reads a data definition.
     *
     * @param in input stream
     * @param name name of the definition (for errors)
     * @return data
     * @throws SanDataException when it cannot be read
     */
    public static SanData readDataFromJSON(InputStream in, String name) throws SanDataException {
        return toData(readTree(in, name));
    }

    /**
     * Reads a function definition file.
     *
     * @param file file
     * @return function definition
     * @throws SanDataException when it cannot be read
     */
    public static SanInterface readInterfaceFromJSON(File file) throws SanDataException {
        return toInterface(readTree(file));
    }

    /**
     * Reads a function definition.
     *
     * @param in input stream
     * @param name name of the definition (for errors)
     * @return function definition
     * @throws SanDataException when it cannot be read
     */
    public static SanInterface readInterfaceFromJSON(InputStream in, String name) throws SanDataException {
        return toInterface(readTree(in, name));
    }

    /**
     * Reads a file of values into data.
     *
     * @param file file
     * @param target data to fill
     * @throws SanDataException when it cannot be read, or for a key not defined or a value of another type
     */
    public static void readValueFromJSON(File file, SanObject target) throws SanDataException {
        readValueFromJSON(readTree(file), target);
    }

    /**
     * Sets the values of a JSON object into data.
     *
     * @param node JSON object
     * @param target data to fill
     * @throws SanDataException for a key not defined or a value of another type
     */
    public static void readValueFromJSON(JsonNode node, SanObject target) throws SanDataException {
        // Anything but a JSON object is refused, e.g. a List element that is a number.
        if (!node.isObject()) {
            throw new SanDataException(String.format("Not an object : %s", target.key()));
        }
        for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> e = it.next();
            // memberClass throws for a field the definition lacks, so an unknown field stops the
            // read partway; members that are absent from the JSON keep the values they had.
            target.putMember(e.getKey(), toValue(target.memberClass(e.getKey()), e.getValue()));
        }
    }

    /**
     * Writes the values of data to a file.
     *
     * @param file file
     * @param source data to write
     * @throws SanDataException when it cannot be written
     */
    public static void writeValueToJSON(File file, SanObject source) throws SanDataException {
        try {
            // Pretty-printed; an existing file is overwritten.
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(file, writeValueToJSON(source));
        } catch (IOException e) {
            throw new SanDataException(String.format("Failed to write %s", file), e);
        }
    }

    /**
     * Makes JSON of the values of data; members without a value are left out.
     *
     * @param source data
     * @return JSON object
     */
    public static ObjectNode writeValueToJSON(SanObject source) {
        ObjectNode node = MAPPER.createObjectNode();
        // Reads the raw values map rather than the definition, so only members that have been put
        // appear.
        for (Map.Entry<String, Object> e : source.values.entrySet()) {
            Object v = e.getValue();
            // The typed cases are tried first; any other non-null value, such as a number,
            // boolean, string or int[], goes through valueToTree.
            if (v instanceof SanObject) {
                node.set(e.getKey(), writeValueToJSON((SanObject) v));
            } else if (v instanceof SanList) {
                ArrayNode array = node.putArray(e.getKey());
                for (SanObject o : (SanList) v) {
                    array.add(writeValueToJSON(o));
                }
            } else if (v instanceof BitSet) {
                // Writes the index of each set bit, e.g. bits 1 and 4 give [1,4], which toValue
                // reads back with set.
                ArrayNode array = node.putArray(e.getKey());
                ((BitSet) v).stream().forEach(array::add);
            } else if (v instanceof byte[]) {
                // Bytes are signed, so 0xFF is written as -1, and the (byte) cast in toValue
                // restores it.
                ArrayNode array = node.putArray(e.getKey());
                for (byte b : (byte[]) v) {
                    array.add((int) b);
                }
            } else if (v != null) {
                node.set(e.getKey(), MAPPER.valueToTree(v));
            }
        }
        return node;
    }

    /**
     * Converts a value to its meaning.
     *
     * @param value value
     * @param values the values
     * @param meanings meanings of the values (in the order of values)
     * @return the meaning; a value not listed as its number
     */
    public static String convertToMeaning(int value, int[] values, String[] meanings) {
        // Stops at the shorter array, and the first match wins; e.g. value 2 with values {1,2} and
        // meanings {"a","b"} gives "b", while value 3 gives "3".
        for (int i = 0; i < values.length && i < meanings.length; i++) {
            if (values[i] == value) {
                return meanings[i];
            }
        }
        return String.valueOf(value);
    }

    private static JsonNode readTree(File file) throws SanDataException {
        try {
            return MAPPER.readTree(file);
        } catch (IOException e) {
            throw new SanDataException(String.format("Failed to read %s", file), e);
        }
    }

    private static JsonNode readTree(InputStream in, String name) throws SanDataException {
        // A missing resource arrives as null and is reported by its name.
        if (in == null) {
            throw new SanDataException(String.format("Failed to read %s", name));
        }
        // The stream is closed here whether or not the read succeeds.
        try (InputStream is = in) {
            return MAPPER.readTree(is);
        } catch (IOException e) {
            throw new SanDataException(String.format("Failed to read %s", name), e);
        }
    }

    private static SanData toData(JsonNode node) throws SanDataException {
        String id = requiredText(node, "id");
        // The root class takes the id as its key and Object as its type; every other top-level
        // field except members becomes an attribute.
        return new SanData(id, new SanClass(id, "Object", toAttrs(node), toMembers(node.get("members"))));
    }

    private static SanInterface toInterface(JsonNode node) throws SanDataException {
        String id = requiredText(node, "id");
        // The request and response classes get keys ending in _Request and _Response and empty
        // attributes; a missing array gives a class with no members.
        SanRequest request = new SanRequest(id, new SanClass(id + "_Request", "Object", new HashMap<String, Object>(), toMembers(node.get("request"))));
        SanResponse response = new SanResponse(id, new SanClass(id + "_Response", "Object", new HashMap<String, Object>(), toMembers(node.get("response"))));
        return new SanInterface(id, toAttrs(node), request, response);
    }

    private static String requiredText(JsonNode node, String field) throws SanDataException {
        JsonNode n = node.get(field);
        // A field that is absent or not text is refused, so a numeric id fails.
        if (n == null || !n.isTextual()) {
            throw new SanDataException(String.format("No %s in definition : %s", field, node));
        }
        return n.asText();
    }

    private static ArrayList<SanClass> toMembers(JsonNode array) throws SanDataException {
        ArrayList<SanClass> members = new ArrayList<SanClass>();
        // A definition without members is a leaf with an empty list, never null.
        if (array == null) {
            return members;
        }
        for (JsonNode m : array) {
            // Nested members are built before the initial value is converted, so an Object or List
            // initial value can use them.
            SanClass c = new SanClass(requiredText(m, "key"), requiredText(m, "type"), toAttrs(m), toMembers(m.get("members")));
            if (m.has("value")) {
                // The initial value is converted to the member's own type, so a bad one fails the
                // whole read.
                c.attrs.put("value", toValue(c, m.get("value")));
            }
            members.add(c);
        }
        return members;
    }

    private static HashMap<String, Object> toAttrs(JsonNode node) throws SanDataException {
        HashMap<String, Object> attrs = new HashMap<String, Object>();
        for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> e = it.next();
            String name = e.getKey();
            JsonNode v = e.getValue();
            // Structural fields are skipped; toMembers handles value separately.
            if (name.equals("id") || name.equals("key") || name.equals("type") || name.equals("members")
                    || name.equals("request") || name.equals("response") || name.equals("value")) {
                continue;
            } else if (v.isArray() && v.size() > 0 && v.get(0).isTextual()) {
                String[] strings = new String[v.size()];
                for (int i = 0; i < strings.length; i++) {
                    strings[i] = v.get(i).asText();
                }
                attrs.put(name, strings);
            } else if (v.isArray()) {
                attrs.put(name, toInts(v, name));
            } else if (v.isInt()) {
                attrs.put(name, v.asInt());
            } else if (v.isBoolean()) {
                attrs.put(name, v.asBoolean());
            } else if (v.isTextual()) {
                attrs.put(name, v.asText());
            } else {
                throw new SanDataException(String.format("Invalid attribute : %s=%s", name, v));
            }
        }
        return attrs;
    }

    private static int[] toInts(JsonNode array, String name) throws SanDataException {
        int[] ints = new int[array.size()];
        for (int i = 0; i < ints.length; i++) {
            // Any element that cannot become an int, such as text or an out-of-range number, fails
            // with the whole array in the message.
            if (!array.get(i).canConvertToInt()) {
                throw new SanDataException(String.format("Invalid value : %s=%s", name, array));
            }
            ints[i] = array.get(i).asInt();
        }
        return ints;
    }

    /**
     * Converts a JSON value to the type of the member.
     */
    private static Object toValue(SanClass c, JsonNode v) throws SanDataException {
        // JSON null and a missing node both give null, whatever the type.
        if (v == null || v.isNull()) {
            return null;
        }
        String type = c.type();
        // Each case sets ok and value, and ok is checked after the switch, so every type shares
        // one error message.
        boolean ok;
        Object value = null;
        switch (type) {
        case "int":
            ok = v.canConvertToInt();
            // asInt is taken even when ok is false; the check below then throws, so that value is
            // never used.
            value = v.asInt();
            break;
        case "long":
            ok = v.canConvertToLong();
            value = v.asLong();
            break;
        case "float":
            ok = v.isNumber();
            // Read as a double and narrowed, so precision beyond float is lost.
            value = (float) v.asDouble();
            break;
        case "double":
            ok = v.isNumber();
            value = v.asDouble();
            break;
        case "boolean":
            ok = v.isBoolean();
            value = v.asBoolean();
            break;
        case "String":
            ok = v.isTextual();
            value = v.asText();
            break;
        case "int[]":
            ok = v.isArray();
            value = ok ? toInts(v, c.key()) : null;
            break;
        case "byte[]":
            ok = v.isArray();
            if (ok) {
                int[] ints = toInts(v, c.key());
                byte[] bytes = new byte[ints.length];
                for (int i = 0; i < ints.length; i++) {
                    // Each number keeps only its low 8 bits, e.g. 200 becomes -56 and 256 becomes
                    // 0.
                    bytes[i] = (byte) ints[i];
                }
                value = bytes;
            }
            break;
        case "BitSet":
            ok = v.isArray();
            if (ok) {
                BitSet bits = new BitSet();
                // Each number is a set bit index; a negative one throws IndexOutOfBoundsException
                // from BitSet.set, not SanDataException.
                for (int i : toInts(v, c.key())) {
                    bits.set(i);
                }
                value = bits;
            }
            break;
        case "Object":
            ok = v.isObject();
            if (ok) {
                // A nested object is a SanData whose ID is the member key, on the member's
                // definition.
                SanObject obj = new SanData(c.key(), c);
                readValueFromJSON(v, obj);
                value = obj;
            }
            break;
        case "List":
            ok = v.isArray();
            if (ok) {
                // Each element fills a new object from addObj, so every element must be a JSON
                // object.
                SanList list = new SanList(c);
                for (JsonNode e : v) {
                    readValueFromJSON(e, list.addObj());
                }
                value = list;
            }
            break;
        default:
            // A type outside the list throws even for a valid value, e.g. "short".
            throw new SanDataException(String.format("Invalid type : %s is %s", c.key(), type));
        }
        if (!ok) {
            throw new SanDataException(String.format("Invalid value : %s(%s)=%s", c.key(), type, v));
        }
        return value;
    }
}
