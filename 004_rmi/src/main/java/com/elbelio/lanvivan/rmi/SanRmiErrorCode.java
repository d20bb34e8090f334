/*
 * Maps each SanRMI error kind to a numeric code and a message prefix, and turns them into
 * SanRmiException objects through the static newException factories. The overloads differ only in
 * whether extra text is appended to the prefix and whether a cause is attached; every one passes
 * the constant's numeric code along.
 */
package com.elbelio.lanvivan.rmi;

/**
 * SanRMIのエラーコードを定義する.
 *
 */
public enum SanRmiErrorCode {
    NORMAL_END                      (0, "Normal end"),
    /**
     * Codes are shared across constants (every INVALID_ and NULL_ kind is 3000, and both 4000
     * kinds likewise), so an exception's code gives only the category, and only the message tells
     * which constant raised it.
     */
    OVER_MAXNUM_INVOKE_THREAD      	(2000, "Over maxnum of invoke thread : "),
    INVALID_DATA_ID               	(3000, "Invalid Data ID : "),
    INVALID_FUNCTION_ID             (3000, "Invalid Function ID : "),
    NULL_GENERAL_PARAMETER          (3000, "GeneralParameter is null : "),
    INVALID_CLIENT_INFO             (3000, "Invalid GeneralParameter.ClientInfo : "),
    INVALID_STORAGE_INFO            (3000, "Invalid GeneralParameter.StorageInfo : "),
    INVALID_ACCOUNT_INFO            (3000, "Invalid GeneralParameter.AccountInfo : "),
    NULL_REQUEST                    (3000, "SanRequest is null : "),
    INVALID_RESOURCELOCK_ID         (3000, "Invalid Resourcelock ID : "),
    SERVER_NOT_READY                (4000, "Server is not ready to accept a request : "),
    GUM_CONNECTTION_ERROR        	(4000, "GUM does not accept : "),
    INTERNAL_ERROR                  (5000, "Internal error occurred : "),
    UNKNOWN_ERROR                   (6000, "Unknown error occurred : ");

    /** エラーコード */
    private int code;
    /** メッセージ */
    private String message;

    /**
     * コンストラクタ.
     *
     * @param code エラーコード
     * @param message メッセージ
     */
    private SanRmiErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Exceptionを生成する.
     *
     * @param code エラーコード
     * @return SanRmiException
     */
    public static SanRmiException newException(SanRmiErrorCode code) {
          // Without extra text the message keeps the trailing " : " that most prefixes end with,
          // e.g. "Invalid Data ID : ".
          return new SanRmiException(String.format("%s", code.message), code.code);
    }

    /**
     * Exceptionを生成する.
     *
     * @param code エラーコード
     * @param extra 追加メッセージ
     * @return SanRmiException
     */
    public static SanRmiException  newException(SanRmiErrorCode code, String extra) {
        // Extra text is appended right after the prefix, e.g. INVALID_DATA_ID with "42" gives
        // "Invalid Data ID : 42" and code 3000; a null extra is formatted as "null".
        return new SanRmiException(String.format("%s%s", code.message, extra), code.code);
    }

    /**
     * Exceptionを生成する.
     *
     * @param code エラーコード
     * @param cause 例外
     * @return SanRmiException
     */
    public static SanRmiException  newException(SanRmiErrorCode code, Throwable cause) {
        return new SanRmiException(String.format("%s", code.message), cause, code.code);
    }

    /**
     * Exceptionを生成する.
     *
     * @param code エラーコード
     * @param extra 追加メッセージ
     * @param cause 例外
     * @return SanRmiException
     */
    public static SanRmiException  newException(SanRmiErrorCode code, String extra, Throwable cause) {
        return new SanRmiException(String.format("%s%s", code.message, extra), cause, code.code);
    }
}
