/*
 * Starts the RMI server process and tears it down again, keeping every piece of runtime state in
 * static fields that other code reads through the getters. main registers a shutdown hook that
 * calls stopServer and then runs startServer, which reads dkc.properties, setting.properties and
 * env.properties from paths relative to the working directory, opens logging, installs an
 * RMISecurityManager, looks up the private registry, creates the three managers, binds a
 * SanRemoteObject under the process name, loads definitions, prepares the shared general parameter
 * and finally initializes the managers. The status field follows this path: 2 while starting, 4
 * when a step fails and startServer returns false, 5 when the general parameter could not be
 * prepared, and 1 on full success. stopServer undoes the binding and the export.
 */
package com.elbelio.lanvivan.rmi.server;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanDataInternalUtility;
import com.elbelio.lanvivan.rmi.server.managers.SanAuditLogManager;
import com.elbelio.lanvivan.rmi.server.managers.SanAuthenticationManager;
import com.elbelio.lanvivan.rmi.server.managers.SanResourcelockManager;
import com.elbelio.lanvivan.util.SanLogger;
import com.elbelio.lanvivan.util.SanProcess;
import com.elbelio.lanvivan.util.SanProperties;
import com.elbelio.lanvivan.util.SanTRLog;

import java.io.File;
import java.io.IOException;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Iterator;
import java.util.logging.Logger;

/**
 * RMIサーバの本体.
 * RMIサーバ自身の起動、停止、初期処理を行う.
 *
 */
public class SanRmiServer {

    /** RMIサーバディレクトリ名 */
    public static final String DIRNAME_RMISERVER = "rmiserver";

    /** 設定プロパティファイル本体 */
    public static final String SETTING_PROPERTIES_FILE =
        "cnf" + File.separator + "setting.properties";

    /** デフォルト設定プロパティファイル */
    public static final String SETTING_PROPERTIES_FILE_DEFAULT =
        "cnf" + File.separator + "default" + File.separator + "setting.properties";

    /** コマンドJAVA */
    public static final String KEY_COMMAND_JAVA =
        "com.elbelio.lanvivan.command.java";
    /** Mainクラス */
    public static final String KEY_COMMAND_CLASS =
        "com.elbelio.lanvivan.command.class";
    /** コマンドCLASSPATH */
    public static final String KEY_COMMAND_CLASSPATH =
        "com.elbelio.lanvivan.command.cp";
    /** コマンド引数パラメータ1 */
    public static final String KEY_COMMAND_PROCESS_PARAM1 =
        "com.elbelio.lanvivan.command.param1";
    /** 起動プロセスキー */
    public static final String KEY_PROCESS_STARTUP =
        "com.elbelio.lanvivan.process.startup";
    /** アップグレードプロセスキー */
    public static final String KEY_PROCESS_UPGRADING =
        "com.elbelio.lanvivan.process.upgrading";
    /** セキュリティポリシーキー*/
    public static final String KEY_SECURITY_POLICY =
        "java.security.policy";

    /** 作業ディレクトリ */
    public static final String WORK_DIR =
        ".." + File.separator + ".." ;
    /** dkcmanディレクトリ */
    public static final String DKCMAN_DIR =
        WORK_DIR + File.separator + "supervisor" + File.separator + "dkcman" ;

    /** 環境プロパティファイル本体 */
    public static final String ENV_PROPERTIES_FILE =
        DKCMAN_DIR + File.separator + "cnf" + File.separator + "env.properties";

    /** RMIレジストリホスト名 */
    public static final String KEY_RMIREGISTRY_HOST =
        "com.elbelio.lanvivan.registry.host";
    /** RMIレジストリ非公開ポート */
    public static final String KEY_RMIREGISTRY_PRIVATEPORT =
        "com.elbelio.lanvivan.registry.privateport";
    /** RMIレジストリ公開ポート */
    public static final String KEY_RMIREGISTRY_PUBLICPORT =
        "com.elbelio.lanvivan.registry.publicport";

    /** RMIサーバが搭載されたDKCディレクトリ */
    public static final String DKC_DIR =
        ".." ;

    /** RMIサーバが搭載されたDKCのプロパティファイル本体 */
    public static final String DKC_PROPERTIES_FILE =
        DKC_DIR + File.separator + "dkc.properties";

    /** ストレージ:ストレージ名キー */
    public static final String KEY_STORAGE_DKCID =
        "com.elbelio.lanvivan.storage.dkcid";
    /** ストレージ:ストレージモデルキー */
    public static final String KEY_STORAGE_MODEL =
        "com.elbelio.lanvivan.storage.model";
    /** ストレージ:ストレージシリアル番号キー */
    public static final String KEY_STORAGE_SERIALNUMBER =
        "com.elbelio.lanvivan.storage.serialnumber";
    /** ソフトウェアバージョンキー */
    public static final String KEY_SOFTWARE_VERSION =
        "com.elbelio.lanvivan.software.version";
    /** コンフィグレーションバージョンキー */
    public static final String KEY_CONFIG_VERSION =
        "com.elbelio.lanvivan.config.version";

    /** ログディレクトリ名 */
    public static final String LOG_DIR =
        "log";
    /** ログファイル名 */
    public static final String LOG_FILE =
        "rmiserver";

    /** データ定義ディレクトリ名 */
    public static final String DIRNAME_DATA =
        "define_data";
    /** 関数定義ディレクトリ名 */
    public static final String DIRNAME_INTERFACE =
        "define_interface";
    /** 監査ログ定義ディレクトリ名 */
    public static final String DIRNAME_AUDITLOG =
        "define_auditlog";
    /** ライブラリディレクトリ名 */
    public static final String DIRNAME_LIB =
        "lib";
    /** デバッグディレクトリ名 */
    public static final String DIRNAME_DEBUG =
        "debug";

    /** イベント定義応答ディレクトリ名 */
    public static final String DIRNAME_RESPONSE =
        "preset_response";

    /** define読み込みTRUE*/
    public static final String KEY_DEFINE_DEBUG =
        "com.elbelio.lanvivan.define.debug";

    /**
     * RmiServerの状態を表す. <br/>
     * 0: 停止中, 1: 動作中, 2: 起動中, 4: 起動失敗, 5: 起動処理初期化失敗
     */
    protected static int status = 0;

    /**
     * RmiServerの状態を返す.
     *
     * @return RmiServerの状態
     */
    public static int getStatus() {
        // Still 0 if startServer stopped at the stop-forcibly file check; a 5 survives to the end
        // of startup, so a server can be bound and serving while reporting 5 rather than 1.
        return status;
    }

    /** プロセス名を表す. */
    protected static String processName = null;

    /**
     * プロセス名を取得する.
     *
     * @return プロセス名
     */
    public static String getProcessName() {
        // Built from the storage model and serial number in dkc.properties and used both as the
        // logger name and as the name bound in the private registry; null until dkc.properties has
        // been read.
        return processName;
    }

    /** RmiServerの起動プロパティクラスを表す. */
    protected static SanProperties settingProperties = null;

    /**
     * RmiServerの起動プロパティを取得する.
     *
     * @return RmiServerの起動プロパティ
     */
    public static SanProperties getSettingProperties() {
        // Null when cnf/setting.properties is missing, in which case startServer logs that and
        // returns false.
        return settingProperties;
    }

    /** RmiServerの環境プロパティクラスを表す. */
    protected static SanProperties envProperties = null;

    /**
     * RmiServerの環境プロパティを取得する.
     *
     * @return RmiServerの環境プロパティ
     */
    public static SanProperties getEnvProperties() {
        return envProperties;
    }

    /** RmiServerのDKCプロパティクラスを表す. */
    protected static SanProperties dkcProperties = null;

    /**
     * RmiServerのDKCプロパティを取得する.
     *
     * @return RmiServerのDKCプロパティ
     */
    public static SanProperties getDkcProperties() {
        return dkcProperties;
    }

    /** RmiServerの非公開Rmiレジストリを表す. */
    protected static Registry privateRegistry = null;

    /**
     * RmiServerの非公開Rmiレジストリを取得する.
     *
     * @return RmiServerの非公開Rmiレジストリ
     */
    public static Registry getPrivateRegistry() {
        // startServer clears this again when binding the remote object fails, so stopServer then
        // skips the unbind.
        return privateRegistry;
    }

    /** RmiServerのリモートオブジェクトを表す. */
    protected static SanRemoteObject robj = null;

    /**
     * RmiServerのリモートオブジェクトを取得する.
     *
     * @return RmiServerのリモートオブジェクト
     */
    public static SanRemoteObject getRemoteObject() {
        // The object bound under processName; reset to null after a failed bind so stopServer does
        // not unexport it again.
        return robj;
    }

    /**
     * RmiServerのプロセスクラスを表す.
     */
    protected static SanProcess process = null;

    /** DKCLoggerを表す. */
    protected static Logger logger = null;

    /**
     * DKCLoggerを取得する.
     *
     * @return DKCLogger
     */
    public static Logger getLogger() {
        // Null until startServer creates it after reading the property files; stopServer treats
        // null as nothing to stop.
        return logger;
    }

    /** RmiServer共有のGeneralParameterを表す. */
    protected static SanData generalParameter = null;

    /**
     * GeneralParameterを返す. <BR/>
     * 返却する値はコピーである.
     *
     * @return GeneralParameter
     */
    public static SanData getGeneralParameter() {
        if (generalParameter != null) {
            // Callers get the result of clone() instead of the shared instance, whose
            // ClientInfo.HostName and cleared hidden members startServer set up once.
            return generalParameter.clone();
        }
        // Null before startup and when the remote object supplied no general parameter (status 5).
        return null;
    }

    /** 認証管理を表す. */
    protected static SanAuthenticationManager authenticationManager = null;

    /**
     * 認証管理を取得する.
     *
     * @return 認証管理
     */
    public static SanAuthenticationManager getAuthenticationManager() {
        return authenticationManager;
    }

    /** リソースロック管理を表す. */
    protected static SanResourcelockManager resourcelockManager = null;

    /**
     * リソースロック管理を取得する.
     *
     * @return リソースロック管理
     */
    public static SanResourcelockManager getResourcelockManager() {
        return resourcelockManager;
    }

    /** 監査ログ管理を表す. */
    protected static SanAuditLogManager auditlogManager = null;

    /**
     * 監査ログ管理を取得する.
     *
     * @return 監査ログ管理
     */
    public static SanAuditLogManager getAuditLogManager() {
        return auditlogManager;
    }

    /**
     * RmiServerを生成する.
     * privateスコープ
     */
    private SanRmiServer() {
    }

    /**
     * Main.
     *
     * @param args コマンド引数
     */
    public static void main(String[] args) {
        try {
            // Registered before startServer runs so that a JVM shutdown at any later point, even
            // mid-start, goes through stopServer.
            Runtime.getRuntime().addShutdownHook(new Thread () {
                @Override
                public void run() {
                    stopServer();
                }
            });
            // The result is not used; failures show only in status and the logs.
            if (startServer()) {
                //NOP
            }
        } catch (Exception e) {
            // The logger is still null when the exception came before SanLogger.getLogger, e.g. a
            // non-numeric model or serial number, so then only standard error gets the trace.
            if (logger != null) {
                logger.severe(SanLogger.getStackTrace(e));
            }
            e.printStackTrace();
        }
    }

    /**
     * RmiServer本体を開始する.
     *
     * @return RmiServerが正常に起動した場合TRUE
     * @throws SecurityException 
     * @throws IOException
     */
    public static boolean startServer()
            throws SecurityException, IOException {
    	
    	//強制停止ファイルがある場合は、起動しない。
    	File file = new File(SanProcess.FILENAME_STOPFORCIBLY);
		// The stop-forcibly file is resolved against the working directory; when it exists startup
		// returns false with status still 0 and nothing logged.
		if (file.exists()) {
			return false;
		}
    	
        // 2 marks startup in progress; each later failure replaces it with 4 before returning
        // false.
        status = 2;
        SanTRLog.write(logger, SanTRLog.DKC_START, new Object[0]);
        //SanRmiServerの設定を読みこむ----------------------------------------------
        //dkcPropertiesConfig情報設定
        File dkcFile = new File(DKC_PROPERTIES_FILE);

        // All property paths are relative and resolve against the working directory:
        // dkc.properties one level above it, env.properties two levels up under
        // supervisor/dkcman/cnf.
        if (dkcFile.exists()) {
            dkcProperties = new SanProperties(dkcFile);
        }
        if(dkcProperties != null) {
            // Integer.parseInt throws NumberFormatException when the model or serial number key is
            // missing or not a number; that is not caught here and reaches main's handler before
            // any logger exists.
            processName = SanProcess.createName(Integer.parseInt(dkcProperties.getProperty(KEY_STORAGE_MODEL)),
                                                 Integer.parseInt(dkcProperties.getProperty(KEY_STORAGE_SERIALNUMBER)),
                                                 SanRmiServer.LOG_FILE);
        }

        //settingPropertiesConfig情報設定
        File settingFile = new File(SanRmiServer.SETTING_PROPERTIES_FILE);
        // A missing setting file is not reported yet: the logger below is still requested with a
        // null settingProperties, and the check comes once logging is available.
        if (settingFile.exists()) {
            settingProperties = new SanProperties(settingFile);
        }

        SanLogger.deleteLckFile(LOG_DIR);

        logger = SanLogger.getLogger(settingProperties, processName,
        		LOG_DIR, LOG_FILE);

        logger.info(String.format("start Process : processName=%s", processName));
        logger.info(String.format("loggerName=%s, logdir=%s , logfile=%s", processName,
                                  LOG_DIR, LOG_FILE));
        logger.info(String.format("java.library.path=%s", System.getProperty("java.library.path")));

        // The missing-file checks wait until here so that they can be logged; each sets status 4
        // and returns before any RMI object is touched.
        if (dkcProperties == null) {
            logger.severe("dkc.properties doesn't exist !");
            status = 4;
            SanTRLog.write(logger, SanTRLog.DKC_FAILED_READ_DKCPRO, new Object[0]);
            return false;
        }
        logger.info(dkcProperties.toString());

        if (settingProperties == null) {
            logger.severe("setting.properties doesn't exist !");
            status = 4;
            SanTRLog.write(logger, SanTRLog.DKC_FAILED_READ_SETTINGPRO, new Object[0]);
            return false;
        }
        logger.info(settingProperties.toString());

        //システムプロパティに値をセットする
        Iterator<String> ir = settingProperties.stringPropertyNames().iterator();
        // Only keys starting with "java." or "sun." become system properties, e.g.
        // java.security.policy from setting.properties is in place before the RMISecurityManager
        // is installed below; every other key stays only in settingProperties.
        while (ir.hasNext()) {
            String name = ir.next();
            if (name.startsWith("java.") || name.startsWith("sun.")) {
                System.setProperty(name, settingProperties.getProperty(name));
            }
        }
        logger.info("java.security.policy = " +  System.getProperty("java.security.policy"));

        //envPropertyConfig情報設定
        File envFile = new File(SanRmiServer.ENV_PROPERTIES_FILE);
        // env.properties supplies the private registry port, so startup cannot go on without it.
        if (envFile.exists()) {
            envProperties = new SanProperties(envFile);
        }else{
            logger.severe("env.properties doesn't exist !");
            status = 4;
            SanTRLog.write(logger, SanTRLog.DKC_FAILED_READ_ENVPRO, new Object[0]);
            return false;
        }

	    //RMISecurityManagerの設定
	    System.setSecurityManager(new RMISecurityManager());

        //privateRegistryConfig情報設定
	    String privatePort = envProperties.getProperty(KEY_RMIREGISTRY_PRIVATEPORT);
        try {
            logger.info(String.format("get PrivateRegistry : port=%s", privatePort));
            // getRegistry only builds a local reference, so a registry that is not running shows
            // up at the rebind below rather than here; a missing or non-numeric port throws
            // NumberFormatException, which this catch does not cover and which reaches main.
            privateRegistry = LocateRegistry.getRegistry(Integer.valueOf(privatePort));
        } catch (RemoteException e) {
            logger.warning("Don't get PrivateRegistry !");
            logger.warning(SanLogger.getStackTrace(e));
            status = 4;
            SanTRLog.write(logger, SanTRLog.DKC_PRIVATE_REGISTRY_NULL, new Object[] {privatePort});
            return false;
        }

        //次のインスタンスの生成はprivateRegistoryの生成後に行う。
        //RMIサーバの各種管理クラスのインスタンス生成
        authenticationManager = new SanAuthenticationManager();
        resourcelockManager = new SanResourcelockManager();
        auditlogManager = new SanAuditLogManager();

        // Runs once the logger and settingProperties are both known to be non-null, since it
        // copies the settings and logs through the main logger on failure.
        createLoggerOfRmiCommunication();

        //RemoteObjectConfig情報設定
        try {
            // The catch covers both creating the remote object and rebinding it, so an unreachable
            // registry also ends startup with status 4; rebind replaces any object already bound
            // under the same name.
            if (privateRegistry != null) {
                robj = new SanRemoteObject();
                logger.info(String.format("privateRegistry.rebind : bindname=%s", processName));
                privateRegistry.rebind(processName, robj);
            }
        } catch (Exception e) {
            logger.warning("Failed Private RemoteObject creation !");
            logger.warning(SanLogger.getStackTrace(e));
            status = 4;
            SanTRLog.write(logger, SanTRLog.DKC_PRIVATE_ROBJ_NULL, new Object[] {privatePort});
            try {
                // A created but unbound object is unexported with force so it does not stay
                // exported; robj and privateRegistry are then cleared so stopServer skips both
                // unbind and unexport.
                if (robj != null) {
                    UnicastRemoteObject.unexportObject(robj, true);
                }
            } catch (Exception ex) {
                logger.warning(SanLogger.getStackTrace(ex));
            }
            robj = null;
            privateRegistry = null;
            return false;
        }

        //定義ファイルを読みこむ
        robj.readDatas();
        robj.readInterfaces();
        // Boolean.valueOf is true only for "true" in any letter case, so a missing key keeps debug
        // loading off; when on, the define_data and define_interface directories are read after
        // the no-argument reads above.
        if (Boolean.valueOf(settingProperties.getProperty(KEY_DEFINE_DEBUG))) {
            robj.readDatas(new File(SanRmiServer.DIRNAME_DATA));
            robj.readInterfaces(new File(SanRmiServer.DIRNAME_INTERFACE));
        }

        //SanRmiServer全体で保持するGeneralParameterを取得する。
        generalParameter = robj.getGeneralParameter();
        // A missing general parameter does not stop startup: status becomes 5, the object stays
        // bound, and getGeneralParameter returns null.
        if (generalParameter == null) {
            logger.warning("generalParameter == null");
            status = 5;
        } else {
            try {
                //ClientInfoにHOST名を設定
                SanData clientInfo = generalParameter.newObj("ClientInfo");
                // Copies handed out by getGeneralParameter thus carry processName as
                // ClientInfo.HostName.
                clientInfo.putString("HostName", processName);
                //HiddenMember項目をクリアする。
                SanDataInternalUtility.clearHiddenMembersOfGeneralParameter(generalParameter);
            } catch (SanDataException e) {
                // A failure here also yields status 5, and startup continues.
                logger.warning(SanLogger.getStackTrace(e));
                status = 5;
            }
        }

        //各種管理機能の初期化
        authenticationManager.initialize();
        resourcelockManager.initialize();
        auditlogManager.initialize();

        // Only 2 becomes 1, so a 5 from above is kept while startServer still returns true.
        if (status == 2) {
            status = 1;
        }

        logger.info("RMI Server is starting !" + getMemoryInfo());
        SanTRLog.write(logger, SanTRLog.DKC_START_READY, new Object[0]);

        return true;
    }

    /**
     * RmiServerを停止する.
     */
    public static void stopServer() {
        // Without a logger the start ended before anything was bound or exported.
        if (logger == null) {
            return;
        }
        try {
            // Unbinding comes first so lookups stop finding the object before it stops serving
            // calls; both steps share one try, so if unbind throws, e.g. NotBoundException, the
            // unexport is skipped and only a warning is logged.
            if (privateRegistry != null) {
                privateRegistry.unbind(SanRmiServer.processName);
            }
            if (robj != null) {
                // force=true unexports even while remote calls are in progress.
                UnicastRemoteObject.unexportObject(SanRmiServer.robj, true);
            }
            logger.info("RMI Server stopped !");
        } catch (Exception e) {
            logger.warning(SanLogger.getStackTrace(e));
        }
    }

    /**
     * 現在のJvmによって使用されたメモリ情報を取得する.
     *
     * @return メモリ情報
     */
    public static String getMemoryInfo() {
        Runtime runtime = Runtime.getRuntime();
        long total = runtime.totalMemory();
        long free = runtime.freeMemory();
        // used is the occupied part of the currently reserved heap, e.g. total 256 MB with 64 MB
        // free gives 192 MB; max is the limit the heap may grow to.
        long used = total - free;
        long max = runtime.maxMemory();
        return String.format("[VM MemorySize{total=%dbyte(s), used=%dbyte(s), free=%dbyte(s), max=%dbyte(s)}]",
                total, used, free, max);
    }

    /**
     * RMI通信ログのLoggerを設定する.
     *
     */
    protected static void createLoggerOfRmiCommunication() {
        try {
            // Only the TCP transport logger is configured; each name serves both as the logger
            // name and as its log file name under log, and the returned Logger is not kept.
            String[] loggerNames = {
                "sun.rmi.transport.tcp"
            };

            SanProperties settingProperties = SanRmiServer.getSettingProperties();
            SanProperties properties = new SanProperties();
            // The level override goes into a fresh copy, so settingProperties itself is left
            // unchanged while these loggers are requested at FINEST.
            settingProperties.copyTo(properties);
            properties.setProperty("com.elbelio.lanvivan.util.logging.level", "FINEST");

            for (String name : loggerNames) {
                SanLogger.getLogger(properties, name, SanRmiServer.LOG_DIR, name);
            }
        } catch (SecurityException e) {
            // Failures are only logged through the main logger; startup goes on without the RMI
            // transport log.
            SanRmiServer.logger.warning(SanLogger.getStackTrace(e));
        } catch (IOException e) {
            SanRmiServer.logger.warning(SanLogger.getStackTrace(e));
        }
    }
}
