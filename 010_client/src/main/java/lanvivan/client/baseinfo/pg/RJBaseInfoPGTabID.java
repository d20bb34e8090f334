/*
 * Identifies the PG status tab. It gives the tab's title key and the class name of
 * RJBaseInfoPGPanel, which is loaded once and cached in a static field, and it shows the tab only
 * to SVP or administrator users.
 */
package lanvivan.client.baseinfo.pg;

import lanvivan.client.baseinfo.com.RJBaseInfoDef;
import lanvivan.client.com.RJcTabID;

/**
 * 基本情報表示 [PG情報]−[PG状態] 画面 ID クラス。
 */
public class RJBaseInfoPGTabID extends RJcTabID
    implements RJBaseInfoDef {

    /** PGPanelクラスのキャッシュ. */
    static Class panelClass;
//---------------------------------------------------------------------------------
// Constructor
//

    /**
     * コンストラクタ.
     */
    public RJBaseInfoPGTabID() {
        super("BasicInfo/TITLE_PG");

        //PGPanelクラス.
        panelName = (panelClass == null
                   ? (panelClass = loadClass("lanvivan.client.baseinfo.pg.RJBaseInfoPGPanel"))
                   : panelClass).getName();
    }

    /** SVPまたは管理者の場合のみ表示する。 */
    public boolean isVisible() {
        boolean result = false;
        if (isSVP() || isAdministrator()) {
            result = true;
        }
        return result;
    }

    /** ClassNotFoundException をキャッチして NoClassDefFoundError を発行するメソッド。 */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex) {
            // A missing panel class becomes an Error, so callers need no checked-exception
            // handling.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
