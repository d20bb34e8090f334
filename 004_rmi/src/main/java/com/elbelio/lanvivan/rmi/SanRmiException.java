package com.elbelio.lanvivan.rmi;

/**
 * SanRMIの全体エラー. エラーコードはSanRmiErrorCodeのコードである.
 */
public class SanRmiException extends Exception {

    private static final long serialVersionUID = 1L;

    /** エラーコード */
    private final int code;

    /**
     * コンストラクタ.
     *
     * @param message メッセージ
     * @param code エラーコード
     */
    public SanRmiException(String message, int code) {
        super(message);
        this.code = code;
    }

    /**
     * コンストラクタ.
     *
     * @param message メッセージ
     * @param cause 例外
     * @param code エラーコード
     */
    public SanRmiException(String message, Throwable cause, int code) {
        super(message, cause);
        this.code = code;
    }

    /**
     * エラーコードを返す.
     *
     * @return エラーコード
     */
    public int getCode() {
        return code;
    }
}
