package com.elbelio.lanvivan.data;

/**
 * RMIサーバ内部のGeneralParameter操作.
 * 隠しメンバーはデータ定義で"hidden": trueの属性を持つGeneralParameterのメンバーである.
 * クライアントから渡されて関数まで届くが、サーバの雛形には値を持たない.
 */
public class SanDataInternalUtility {

    private SanDataInternalUtility() {
    }

    /**
     * 隠しメンバーの値を消す.
     *
     * @param gp GeneralParameter
     * @throws SanDataException データアクセスエラーが発生した場合
     */
    public static void clearHiddenMembersOfGeneralParameter(SanData gp) throws SanDataException {
        for (SanClass c : gp.memberClassList()) {
            if (Boolean.TRUE.equals(c.attrs().get("hidden"))) {
                gp.putMember(c.key(), null);
            }
        }
    }

    /**
     * 隠しメンバーの値を複写する.
     *
     * @param target 複写先GeneralParameter
     * @param source 複写元GeneralParameter
     * @return 複写先GeneralParameter
     * @throws SanDataException データアクセスエラーが発生した場合
     */
    public static SanData copyHiddenMembersOfGeneralParameter(SanData target, SanData source) throws SanDataException {
        for (SanClass c : target.memberClassList()) {
            if (Boolean.TRUE.equals(c.attrs().get("hidden"))) {
                target.putMember(c.key(), SanObject.copyValue(source.getMember(c.key())));
            }
        }
        return target;
    }
}
