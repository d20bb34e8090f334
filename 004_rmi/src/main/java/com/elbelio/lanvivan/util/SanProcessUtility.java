package com.elbelio.lanvivan.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

/**
 * RMIサーバの状態確認、停止のコマンドを実行する.
 * Windowsではcmd /cで、それ以外ではshでバッチファイルを実行する.
 */
public class SanProcessUtility {

    /** 状態確認バッチファイル名. 終了コードが状態(0: 停止済み)を表す. */
    public static final String STATUSBAT_FILENAME = "status.bat";

    private SanProcessUtility() {
    }

    /**
     * 状態確認バッチファイルを実行し、その終了コードを返す.
     *
     * @param dir バッチファイルのあるディレクトリ
     * @return 状態コード、実行できない場合-1
     */
    public static int getStatusCodeFromStatusBat(String dir) {
        return execCmd(null, dir + STATUSBAT_FILENAME, new String[0]);
    }

    /**
     * コマンドを実行し、終了を待つ.
     *
     * @param logger ロガー(nullの場合はログを書かない)
     * @param command コマンド(バッチファイル)
     * @param args 引数
     * @return 終了コード、実行できない場合-1
     */
    public static int execCmd(Logger logger, String command, String[] args) {
        List<String> cmd = new ArrayList<String>();
        if (System.getProperty("os.name").startsWith("Windows")) {
            cmd.addAll(Arrays.asList("cmd", "/c"));
        } else {
            cmd.add("sh");
        }
        cmd.add(command);
        cmd.addAll(Arrays.asList(args));
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            int rc = p.waitFor();
            if (logger != null) {
                logger.info(String.format("execCmd : %s, rc=%d", cmd, rc));
            }
            return rc;
        } catch (IOException | InterruptedException e) {
            if (logger != null) {
                logger.warning(SanLogger.getStackTrace(e));
            }
            return -1;
        }
    }
}
