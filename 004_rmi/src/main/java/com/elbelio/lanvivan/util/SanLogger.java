package com.elbelio.lanvivan.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * RMIサーバのロガー.
 * ログはログディレクトリの"ログファイル名.log"に追記する.
 */
public class SanLogger {

    /** ログレベルのキー(java.util.logging.Levelの名前、既定はINFO) */
    public static final String KEY_LOGGING_LEVEL = "com.elbelio.lanvivan.util.logging.level";

    private SanLogger() {
    }

    /**
     * ロガーを取得する. 同じ名前のロガーには一度だけファイル出力を付ける.
     *
     * @param properties 設定プロパティ(nullの場合は既定値)
     * @param loggerName ロガー名(nullの場合はログファイル名)
     * @param logDir ログディレクトリ
     * @param logFile ログファイル名
     * @return ロガー
     * @throws SecurityException ログ出力が許可されない場合
     * @throws IOException ログファイルを開けない場合
     */
    public static Logger getLogger(SanProperties properties, String loggerName, String logDir, String logFile)
            throws SecurityException, IOException {
        Logger logger = Logger.getLogger(loggerName == null ? logFile : loggerName);
        synchronized (SanLogger.class) {
            if (logger.getHandlers().length == 0) {
                new File(logDir).mkdirs();
                FileHandler handler = new FileHandler(logDir + File.separator + logFile + ".log", true);
                handler.setFormatter(new SimpleFormatter());
                handler.setLevel(Level.ALL);
                logger.addHandler(handler);
                logger.setUseParentHandlers(false);
            }
        }
        String level = properties == null ? null : properties.getProperty(KEY_LOGGING_LEVEL);
        logger.setLevel(Level.parse(level == null ? "INFO" : level));
        return logger;
    }

    /**
     * 例外のスタックトレースを文字列で返す.
     *
     * @param t 例外
     * @return スタックトレース
     */
    public static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * 前回のプロセスが残したロックファイル(*.lck)を消す.
     *
     * @param logDir ログディレクトリ
     */
    public static void deleteLckFile(String logDir) {
        File[] files = new File(logDir).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(".lck")) {
                file.delete();
            }
        }
    }
}
