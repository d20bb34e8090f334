package com.elbelio.lanvivan.rmi;

import com.elbelio.lanvivan.data.SanClass;
import com.elbelio.lanvivan.data.SanData;

/**
 * 関数のリクエストデータ. IDは関数ID、キーは"関数ID_Request"である.
 */
public class SanRequest extends SanData {

    private static final long serialVersionUID = 1L;

    /**
     * コンストラクタ.
     *
     * @param id 関数ID
     * @param sanClass クラス定義
     */
    public SanRequest(String id, SanClass sanClass) {
        super(id, sanClass);
    }

    @Override
    public SanRequest clone() {
        return (SanRequest) super.clone();
    }
}
