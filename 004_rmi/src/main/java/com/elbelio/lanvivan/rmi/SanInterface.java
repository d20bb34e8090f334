package com.elbelio.lanvivan.rmi;

import java.util.HashMap;

/**
 * 関数定義.
 * 関数ID、属性(実装のclassとmethod、またはlibとfunction、authentication、resourcelock)と
 * リクエスト、レスポンスの雛形を持つ.
 */
public class SanInterface {

    /** 関数ID */
    protected final String id;
    /** 属性 */
    protected final HashMap<String, Object> attrs;
    /** リクエストの雛形 */
    protected final SanRequest request;
    /** レスポンスの雛形 */
    protected final SanResponse response;

    /**
     * コンストラクタ.
     *
     * @param id 関数ID
     * @param attrs 属性
     * @param request リクエストの雛形
     * @param response レスポンスの雛形
     */
    public SanInterface(String id, HashMap<String, Object> attrs, SanRequest request, SanResponse response) {
        this.id = id;
        this.attrs = attrs;
        this.request = request;
        this.response = response;
    }

    public String id() {
        return id;
    }

    /**
     * 属性を返す.
     *
     * @param name 属性名
     * @return 属性値、ない場合null
     */
    public Object getAttr(String name) {
        return attrs.get(name);
    }

    /**
     * 属性を設定する.
     *
     * @param name 属性名
     * @param value 属性値
     */
    public void putAttr(String name, Object value) {
        attrs.put(name, value);
    }

    /**
     * リクエストの雛形を返す. 呼び出し側は複製して使う.
     *
     * @return リクエストの雛形
     */
    public SanRequest getRequest() {
        return request;
    }

    /**
     * レスポンスの雛形を返す. 呼び出し側は複製して使う.
     *
     * @return レスポンスの雛形
     */
    public SanResponse getResponse() {
        return response;
    }
}
