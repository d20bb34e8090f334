package com.elbelio.lanvivan.rmi;

import com.elbelio.lanvivan.data.SanClass;
import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanObject;

/**
 * 関数のレスポンスデータ. IDは関数ID、キーは"関数ID_Response"である.
 */
public class SanResponse extends SanData {

    private static final long serialVersionUID = 1L;

    /**
     * コンストラクタ.
     *
     * @param id 関数ID
     * @param sanClass クラス定義
     */
    public SanResponse(String id, SanClass sanClass) {
        super(id, sanClass);
    }

    /**
     * ErrorInfo.ErrorCodeを返す.
     *
     * @return エラーコード(0: 正常終了)
     * @throws SanDataException ErrorInfoまたはErrorCodeがない場合
     */
    public int errorCode() throws SanDataException {
        SanObject errorInfo = getObj("ErrorInfo");
        if (errorInfo == null) {
            throw new SanDataException(String.format("No value : %s.ErrorInfo", key));
        }
        return errorInfo.getInt("ErrorCode");
    }

    @Override
    public SanResponse clone() {
        return (SanResponse) super.clone();
    }
}
