package com.elbelio.lanvivan.data;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * SANデータのリスト.
 * 要素はリストのクラス定義のメンバーを持つオブジェクトである.
 */
public class SanList extends SanClass implements Iterable<SanObject>, Cloneable {

    private static final long serialVersionUID = 1L;

    /** 要素 */
    protected ArrayList<SanObject> elements = new ArrayList<SanObject>();

    /**
     * クラス定義から空のリストを生成する.
     *
     * @param sanClass クラス定義
     */
    public SanList(SanClass sanClass) {
        super(sanClass);
    }

    public int size() {
        return elements.size();
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    /**
     * 要素を返す.
     *
     * @param index 位置
     * @return 要素
     * @throws SanDataException 位置が範囲外の場合
     */
    public SanObject getObj(int index) throws SanDataException {
        if (index < 0 || index >= elements.size()) {
            throw new SanDataException(String.format("Invalid index : %s[%d]", key, index));
        }
        return elements.get(index);
    }

    /**
     * 要素を末尾に追加する.
     *
     * @return 追加した要素
     */
    public SanObject addObj() {
        SanObject obj = newElement();
        elements.add(obj);
        return obj;
    }

    /**
     * 要素を指定の位置に追加する.
     *
     * @param index 位置
     * @return 追加した要素
     * @throws SanDataException 位置が範囲外の場合
     */
    public SanObject addObj(int index) throws SanDataException {
        if (index < 0 || index > elements.size()) {
            throw new SanDataException(String.format("Invalid index : %s[%d]", key, index));
        }
        SanObject obj = newElement();
        elements.add(index, obj);
        return obj;
    }

    private SanObject newElement() {
        return new SanObject(new SanClass(key, "Object", attrs, memberClasses));
    }

    @Override
    public Iterator<SanObject> iterator() {
        return elements.iterator();
    }

    /**
     * 要素まで複製する.
     *
     * @return 複製
     */
    @Override
    public SanList clone() {
        try {
            SanList copy = (SanList) super.clone();
            copy.elements = new ArrayList<SanObject>();
            for (SanObject e : elements) {
                copy.elements.add(e.clone());
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return String.format("%s%s", key, elements);
    }
}
