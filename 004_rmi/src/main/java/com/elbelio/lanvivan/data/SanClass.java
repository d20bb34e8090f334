package com.elbelio.lanvivan.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * SANデータのクラス定義.
 * キー、型("int", "long", "float", "double", "boolean", "String", "BitSet", "int[]", "byte[]",
 * "Object", "List")、属性とメンバーのクラス定義を持つ. 定義は読み込んだ後に変わらないため、
 * 複製したデータの間で共有する.
 */
public class SanClass implements Serializable {

    private static final long serialVersionUID = 1L;

    /** キー */
    protected final String key;
    /** 型 */
    protected final String type;
    /** 属性 */
    protected final HashMap<String, Object> attrs;
    /** メンバーのクラス定義 */
    protected final ArrayList<SanClass> memberClasses;

    /**
     * コンストラクタ.
     *
     * @param key キー
     * @param type 型
     * @param attrs 属性
     * @param memberClasses メンバーのクラス定義
     */
    public SanClass(String key, String type, HashMap<String, Object> attrs, ArrayList<SanClass> memberClasses) {
        this.key = key;
        this.type = type;
        this.attrs = attrs;
        this.memberClasses = memberClasses;
    }

    /**
     * 同じ定義を持つクラスを生成する.
     *
     * @param sanClass 定義元
     */
    protected SanClass(SanClass sanClass) {
        this(sanClass.key, sanClass.type, sanClass.attrs, sanClass.memberClasses);
    }

    /**
     * キーを返す.
     *
     * @return キー
     */
    public String key() {
        return key;
    }

    /**
     * 型を返す.
     *
     * @return 型
     */
    public String type() {
        return type;
    }

    /**
     * 属性を返す.
     *
     * @return 属性
     */
    public HashMap<String, Object> attrs() {
        return attrs;
    }

    /**
     * メンバーのクラス定義を定義順に返す.
     *
     * @return メンバーのクラス定義
     */
    public List<SanClass> memberClassList() {
        return memberClasses;
    }

    /**
     * メンバーのクラス定義を返す.
     *
     * @param memberKey メンバーのキー
     * @return メンバーのクラス定義
     * @throws SanDataException 定義にないキーの場合
     */
    public SanClass memberClass(String memberKey) throws SanDataException {
        for (SanClass c : memberClasses) {
            if (c.key.equals(memberKey)) {
                return c;
            }
        }
        throw new SanDataException(String.format("Invalid key : %s.%s", key, memberKey));
    }
}
