package com.elbelio.lanvivan.data;

import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SANデータのオブジェクト.
 * クラス定義のメンバーごとに値を持つ. 値のないメンバーはnullを返す.
 */
public class SanObject extends SanClass implements Cloneable {

    private static final long serialVersionUID = 1L;

    /** メンバーの値 */
    protected LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();

    /**
     * クラス定義からオブジェクトを生成する. 定義の"value"属性は初期値になる.
     *
     * @param sanClass クラス定義
     */
    public SanObject(SanClass sanClass) {
        super(sanClass);
        for (SanClass c : memberClasses) {
            if (c.attrs.containsKey("value")) {
                values.put(c.key, copyValue(c.attrs.get("value")));
            }
        }
    }

    /**
     * メンバーの値を返す.
     *
     * @param memberKey メンバーのキー
     * @return 値
     * @throws SanDataException 定義にないキーの場合
     */
    public Object getMember(String memberKey) throws SanDataException {
        memberClass(memberKey);
        return values.get(memberKey);
    }

    /**
     * メンバーの値を設定する.
     *
     * @param memberKey メンバーのキー
     * @param value 値
     * @throws SanDataException 定義にないキーの場合
     */
    public void putMember(String memberKey, Object value) throws SanDataException {
        memberClass(memberKey);
        values.put(memberKey, value);
    }

    /**
     * メンバーの値を文字列で返す.
     *
     * @param memberKey メンバーのキー
     * @return 値の文字列、値がない場合null
     * @throws SanDataException 定義にないキーの場合
     */
    public String getMemberToString(String memberKey) throws SanDataException {
        Object value = getMember(memberKey);
        if (value instanceof int[]) {
            return Arrays.toString((int[]) value);
        } else if (value instanceof byte[]) {
            return Arrays.toString((byte[]) value);
        }
        return value == null ? null : value.toString();
    }

    /**
     * 型を確かめてメンバーの値を返す.
     *
     * @param memberKey メンバーのキー
     * @param memberType 型
     * @param required 値が必須の場合true
     * @return 値
     * @throws SanDataException 定義にないキー、型の違い、必須の値がない場合
     */
    protected Object get(String memberKey, String memberType, boolean required) throws SanDataException {
        checkType(memberKey, memberType);
        Object value = values.get(memberKey);
        if (value == null && required) {
            throw new SanDataException(String.format("No value : %s.%s", key, memberKey));
        }
        return value;
    }

    /**
     * 型を確かめてメンバーの値を設定する.
     *
     * @param memberKey メンバーのキー
     * @param memberType 型
     * @param value 値
     * @throws SanDataException 定義にないキー、型の違いの場合
     */
    protected void put(String memberKey, String memberType, Object value) throws SanDataException {
        checkType(memberKey, memberType);
        values.put(memberKey, value);
    }

    private void checkType(String memberKey, String memberType) throws SanDataException {
        String defined = memberClass(memberKey).type();
        if (!defined.equals(memberType)) {
            throw new SanDataException(String.format("Invalid type : %s.%s is %s, not %s", key, memberKey, defined, memberType));
        }
    }

    public int getInt(String memberKey) throws SanDataException {
        return (Integer) get(memberKey, "int", true);
    }

    public void putInt(String memberKey, int value) throws SanDataException {
        put(memberKey, "int", value);
    }

    public long getLong(String memberKey) throws SanDataException {
        return (Long) get(memberKey, "long", true);
    }

    public void putLong(String memberKey, long value) throws SanDataException {
        put(memberKey, "long", value);
    }

    public float getFloat(String memberKey) throws SanDataException {
        return (Float) get(memberKey, "float", true);
    }

    public void putFloat(String memberKey, float value) throws SanDataException {
        put(memberKey, "float", value);
    }

    public double getDouble(String memberKey) throws SanDataException {
        return (Double) get(memberKey, "double", true);
    }

    public void putDouble(String memberKey, double value) throws SanDataException {
        put(memberKey, "double", value);
    }

    public boolean getBoolean(String memberKey) throws SanDataException {
        return (Boolean) get(memberKey, "boolean", true);
    }

    public void putBoolean(String memberKey, boolean value) throws SanDataException {
        put(memberKey, "boolean", value);
    }

    public String getString(String memberKey) throws SanDataException {
        return (String) get(memberKey, "String", false);
    }

    public void putString(String memberKey, String value) throws SanDataException {
        put(memberKey, "String", value);
    }

    public BitSet getBitSet(String memberKey) throws SanDataException {
        return (BitSet) get(memberKey, "BitSet", false);
    }

    public void putBitSet(String memberKey, BitSet value) throws SanDataException {
        put(memberKey, "BitSet", value);
    }

    public int[] getIntArray(String memberKey) throws SanDataException {
        return (int[]) get(memberKey, "int[]", false);
    }

    public void putIntArray(String memberKey, int[] value) throws SanDataException {
        put(memberKey, "int[]", value);
    }

    public byte[] getByteArray(String memberKey) throws SanDataException {
        return (byte[]) get(memberKey, "byte[]", false);
    }

    public void putByteArray(String memberKey, byte[] value) throws SanDataException {
        put(memberKey, "byte[]", value);
    }

    /**
     * オブジェクト型のメンバーを返す.
     *
     * @param memberKey メンバーのキー
     * @return オブジェクト、ない場合null
     * @throws SanDataException 定義にないキー、型の違いの場合
     */
    public SanObject getObj(String memberKey) throws SanDataException {
        return (SanObject) get(memberKey, "Object", false);
    }

    /**
     * オブジェクト型のメンバーを新しく生成して設定する.
     *
     * @param memberKey メンバーのキー
     * @return 生成したオブジェクト(IDはメンバーのキー)
     * @throws SanDataException 定義にないキー、型の違いの場合
     */
    public SanData newObj(String memberKey) throws SanDataException {
        SanData obj = new SanData(memberKey, memberClass(memberKey));
        put(memberKey, "Object", obj);
        return obj;
    }

    /**
     * リスト型のメンバーを返す.
     *
     * @param memberKey メンバーのキー
     * @return リスト、ない場合null
     * @throws SanDataException 定義にないキー、型の違いの場合
     */
    public SanList getList(String memberKey) throws SanDataException {
        return (SanList) get(memberKey, "List", false);
    }

    /**
     * リスト型のメンバーを新しく生成して設定する.
     *
     * @param memberKey メンバーのキー
     * @return 生成した空のリスト
     * @throws SanDataException 定義にないキー、型の違いの場合
     */
    public SanList newList(String memberKey) throws SanDataException {
        SanList list = new SanList(memberClass(memberKey));
        put(memberKey, "List", list);
        return list;
    }

    /**
     * 値まで複製する. クラス定義は共有する.
     *
     * @return 複製
     */
    @Override
    public SanObject clone() {
        try {
            SanObject copy = (SanObject) super.clone();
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
     * 値を複製する. 変更できる値だけを複製する.
     *
     * @param value 値
     * @return 複製
     */
    static Object copyValue(Object value) {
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
        return String.format("%s%s", key, values);
    }
}
