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
 * SANデータのJSON読み書き.
 * <p>
 * データ定義: {"id": ID, 属性..., "members": [メンバー定義...]}<br/>
 * メンバー定義: {"key": キー, "type": 型, 属性..., "members": [...]}("value"属性は初期値)<br/>
 * 関数定義: {"id": 関数ID, 属性..., "request": [メンバー定義...], "response": [メンバー定義...]}<br/>
 * 値: {キー: 値...}. BitSetは立っているビットの番号の配列、byte[]は数値の配列で表す.
 */
public class SanDataUtility {

    /** JSONマッパー */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private SanDataUtility() {
    }

    /**
     * データ定義ファイルを読み込む.
     *
     * @param file ファイル
     * @return データ
     * @throws SanDataException 読み込めない場合
     */
    public static SanData readDataFromJSON(File file) throws SanDataException {
        return toData(readTree(file));
    }

    /**
     * データ定義を読み込む.
     *
     * @param in 入力ストリーム
     * @param name 定義名(エラー表示用)
     * @return データ
     * @throws SanDataException 読み込めない場合
     */
    public static SanData readDataFromJSON(InputStream in, String name) throws SanDataException {
        return toData(readTree(in, name));
    }

    /**
     * 関数定義ファイルを読み込む.
     *
     * @param file ファイル
     * @return 関数定義
     * @throws SanDataException 読み込めない場合
     */
    public static SanInterface readInterfaceFromJSON(File file) throws SanDataException {
        return toInterface(readTree(file));
    }

    /**
     * 関数定義を読み込む.
     *
     * @param in 入力ストリーム
     * @param name 定義名(エラー表示用)
     * @return 関数定義
     * @throws SanDataException 読み込めない場合
     */
    public static SanInterface readInterfaceFromJSON(InputStream in, String name) throws SanDataException {
        return toInterface(readTree(in, name));
    }

    /**
     * 値のファイルを読み込んでデータに設定する.
     *
     * @param file ファイル
     * @param target 設定先
     * @throws SanDataException 読み込めない場合、定義にないキーや型の違う値がある場合
     */
    public static void readValueFromJSON(File file, SanObject target) throws SanDataException {
        readValueFromJSON(readTree(file), target);
    }

    /**
     * JSONの値をデータに設定する.
     *
     * @param node JSONオブジェクト
     * @param target 設定先
     * @throws SanDataException 定義にないキーや型の違う値がある場合
     */
    public static void readValueFromJSON(JsonNode node, SanObject target) throws SanDataException {
        if (!node.isObject()) {
            throw new SanDataException(String.format("Not an object : %s", target.key()));
        }
        for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> e = it.next();
            target.putMember(e.getKey(), toValue(target.memberClass(e.getKey()), e.getValue()));
        }
    }

    /**
     * データの値をファイルに書き込む.
     *
     * @param file ファイル
     * @param source 書き込むデータ
     * @throws SanDataException 書き込めない場合
     */
    public static void writeValueToJSON(File file, SanObject source) throws SanDataException {
        try {
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(file, writeValueToJSON(source));
        } catch (IOException e) {
            throw new SanDataException(String.format("Failed to write %s", file), e);
        }
    }

    /**
     * データの値をJSONにする. 値のないメンバーは書かない.
     *
     * @param source データ
     * @return JSONオブジェクト
     */
    public static ObjectNode writeValueToJSON(SanObject source) {
        ObjectNode node = MAPPER.createObjectNode();
        for (Map.Entry<String, Object> e : source.values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof SanObject) {
                node.set(e.getKey(), writeValueToJSON((SanObject) v));
            } else if (v instanceof SanList) {
                ArrayNode array = node.putArray(e.getKey());
                for (SanObject o : (SanList) v) {
                    array.add(writeValueToJSON(o));
                }
            } else if (v instanceof BitSet) {
                ArrayNode array = node.putArray(e.getKey());
                ((BitSet) v).stream().forEach(array::add);
            } else if (v != null) {
                node.set(e.getKey(), MAPPER.valueToTree(v));
            }
        }
        return node;
    }

    /**
     * 値をその意味の文字列に変換する.
     *
     * @param value 値
     * @param values 値の一覧
     * @param meanings 値の意味の一覧(valuesと同じ順)
     * @return 意味、一覧にない値は値の文字列
     */
    public static String convertToMeaning(int value, int[] values, String[] meanings) {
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
        if (in == null) {
            throw new SanDataException(String.format("Failed to read %s", name));
        }
        try (InputStream is = in) {
            return MAPPER.readTree(is);
        } catch (IOException e) {
            throw new SanDataException(String.format("Failed to read %s", name), e);
        }
    }

    private static SanData toData(JsonNode node) throws SanDataException {
        String id = requiredText(node, "id");
        return new SanData(id, new SanClass(id, "Object", toAttrs(node), toMembers(node.get("members"))));
    }

    private static SanInterface toInterface(JsonNode node) throws SanDataException {
        String id = requiredText(node, "id");
        SanRequest request = new SanRequest(id, new SanClass(id + "_Request", "Object", new HashMap<String, Object>(), toMembers(node.get("request"))));
        SanResponse response = new SanResponse(id, new SanClass(id + "_Response", "Object", new HashMap<String, Object>(), toMembers(node.get("response"))));
        return new SanInterface(id, toAttrs(node), request, response);
    }

    private static String requiredText(JsonNode node, String field) throws SanDataException {
        JsonNode n = node.get(field);
        if (n == null || !n.isTextual()) {
            throw new SanDataException(String.format("No %s in definition : %s", field, node));
        }
        return n.asText();
    }

    private static ArrayList<SanClass> toMembers(JsonNode array) throws SanDataException {
        ArrayList<SanClass> members = new ArrayList<SanClass>();
        if (array == null) {
            return members;
        }
        for (JsonNode m : array) {
            SanClass c = new SanClass(requiredText(m, "key"), requiredText(m, "type"), toAttrs(m), toMembers(m.get("members")));
            if (m.has("value")) {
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
            if (!array.get(i).canConvertToInt()) {
                throw new SanDataException(String.format("Invalid value : %s=%s", name, array));
            }
            ints[i] = array.get(i).asInt();
        }
        return ints;
    }

    /**
     * メンバーの型に合わせてJSONの値を変換する.
     */
    private static Object toValue(SanClass c, JsonNode v) throws SanDataException {
        if (v == null || v.isNull()) {
            return null;
        }
        String type = c.type();
        boolean ok;
        Object value = null;
        switch (type) {
        case "int":
            ok = v.canConvertToInt();
            value = v.asInt();
            break;
        case "long":
            ok = v.canConvertToLong();
            value = v.asLong();
            break;
        case "float":
            ok = v.isNumber();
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
                    bytes[i] = (byte) ints[i];
                }
                value = bytes;
            }
            break;
        case "BitSet":
            ok = v.isArray();
            if (ok) {
                BitSet bits = new BitSet();
                for (int i : toInts(v, c.key())) {
                    bits.set(i);
                }
                value = bits;
            }
            break;
        case "Object":
            ok = v.isObject();
            if (ok) {
                SanObject obj = new SanData(c.key(), c);
                readValueFromJSON(v, obj);
                value = obj;
            }
            break;
        case "List":
            ok = v.isArray();
            if (ok) {
                SanList list = new SanList(c);
                for (JsonNode e : v) {
                    readValueFromJSON(e, list.addObj());
                }
                value = list;
            }
            break;
        default:
            throw new SanDataException(String.format("Invalid type : %s is %s", c.key(), type));
        }
        if (!ok) {
            throw new SanDataException(String.format("Invalid value : %s(%s)=%s", c.key(), type, v));
        }
        return value;
    }
}
