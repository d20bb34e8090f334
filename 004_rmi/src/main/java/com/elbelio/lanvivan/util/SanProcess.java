package com.elbelio.lanvivan.util;

import java.io.File;

/**
 * RMIサーバプロセスの名前と強制停止フラグ.
 */
public class SanProcess {

    /** 強制停止フラグファイル名. このファイルがある間はサーバを起動しない. */
    public static final String FILENAME_STOPFORCIBLY = "cnf" + File.separator + "stopForcibly";

    private SanProcess() {
    }

    /**
     * プロセス名を生成する. 非公開レジストリのバインド名とロガー名になる.
     *
     * @param model ストレージモデル
     * @param serialNumber ストレージシリアル番号
     * @param name プロセスの種類名
     * @return プロセス名(例: "rmiserver.8320.400001")
     */
    public static String createName(int model, int serialNumber, String name) {
        return String.format("%s.%d.%d", name, model, serialNumber);
    }
}
