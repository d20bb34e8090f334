package com.elbelio.lanvivan.data;

/**
 * SANデータアクセスの例外.
 * 定義にないキー、型の違い、定義ファイルの読み書きの失敗を表す.
 */
public class SanDataException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * コンストラクタ.
     *
     * @param message メッセージ
     */
    public SanDataException(String message) {
        super(message);
    }

    /**
     * コンストラクタ.
     *
     * @param message メッセージ
     * @param cause 例外
     */
    public SanDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
