package com.elbelio.lanvivan.data;

/**
 * SANデータ.
 * データ定義ファイルのIDを持つ最上位のオブジェクトである.
 */
public class SanData extends SanObject {

    private static final long serialVersionUID = 1L;

    /** データID */
    protected final String id;

    /**
     * コンストラクタ.
     *
     * @param id データID
     * @param sanClass クラス定義
     */
    public SanData(String id, SanClass sanClass) {
        super(sanClass);
        this.id = id;
    }

    /**
     * データIDを返す.
     *
     * @return データID
     */
    public String id() {
        return id;
    }

    @Override
    public SanData clone() {
        return (SanData) super.clone();
    }
}
