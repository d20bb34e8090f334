/*
 * Launches one external program, then waits for it to exit. Its path, space-separated arguments
 * and end-sync flag come from properties, and a fixed command prefix is put in front of them. main
 * runs init before exec, so execCmd holds the full command by the time the process starts. exec
 * hands this object to a liveness notifier for the launch's duration. isAlive reports whether a
 * process was started, and forceAppFinish destroys it only when the sync flag equals the
 * configured end value.
 */
package lanvivan.sn2.sn2com.execapp;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * SVP接続用アプリ起動クラス
 */

public class SJappStartApp_SVP implements SJappStartApp_Interface {

	/** ログ出力用内部メソッド指定値 */
	private static final String LOG_FUNCTION = "SJappStartApp_SVP";

	/** ログ出力用ファイル指定値 */
	private static final String LOG_TITLE = "SJappStartApp_SVP";

	/** 起動アプリケーションの終了同期用フラグ */
	private String syncEnd = null;
	
	/** 起動コマンド */
	private String[] execCmd = SJappDefConst.execinitCmd;	

	/** プロセス */
	private Process process = null;


	/**
	 * 
	 * （処理概要）<br>
	 * 処理呼び出し。初期化後、外部アプリケーションを実行する。
	 *
	 * @param argv 未使用
	 * 
	 */
	public static void main(String[] argv) {
		final String LOG_SUBTITLE = "main";
		SJappStartApp_SVP app = new SJappStartApp_SVP();
		try {
			// 開始ログ
			SJappWriteLog.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, "Start.");

			// システム・プロパティの読み込みなど、初期化処理を実施する。
			app.init();

			// 外部アプリケーションの実行
			app.exec();

		} catch (Throwable ex) {
			ex.printStackTrace();

		} finally {
			// 終了ログ
			SJappWriteLog.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, "End.");
		      // Runs even when init or exec throws, so the exit status is always 0.
		      System.exit(0);
		}

	}

	/**
	 * 外部からの生成を禁止する。
	 */
	private SJappStartApp_SVP() {
	}

	/**
	 * 初期化
	 * @throws Exception 
	 */
	private void init() throws Exception {

		final String LOG_SUBTITLE = "init";
		try {
			// 起動アプリケーションのパス・引数・終了同期フラグの取得
			String appPath = SJappLiveNotifier.getProperty(SJappDefConst.SVP_APP_PATH);
			String appArgs = SJappLiveNotifier.getProperty(SJappDefConst.SVP_APP_ARG, "");
			syncEnd = SJappLiveNotifier.getProperty(SJappDefConst.SVP_APP_SYNCEND);

			// The path and the sync flag are required because forceAppFinish calls equals on
			// syncEnd; the arguments may be absent and default to empty.
			if (appPath == null || syncEnd == null) {
				SJappWriteLog.error(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
						"Start.");
				throw new Exception();

			}
			if (appArgs == null) {
				appArgs = "";
			}

			// スペース区切りで文字列配列へ挿入
			String[] arg = (String[])concat(String.class, new String[]{appPath}, appArgs.split(" "));
			execCmd = (String[])concat(String.class, 
										SJappDefConst.execinitCmd, 
										arg);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}

	}

	/**
	 * 
	 * （処理概要）<br>
	 * 生存確認を開始し、外部アプリケーションを起動して終了を待つ。
	 * 
	 */
	public void exec() throws Exception {
		final String LOG_SUBTITLE = "exec";

		SJappLiveNotifier notify = new SJappLiveNotifier();
		try {
			// Launcher初期化
			notify.init(this);

			// 外部アプリケーションの起動（出力はこのプロセスの標準出力・標準エラーへ）
			process = new ProcessBuilder(execCmd).inheritIO().start();
			if (process == null){
				String szMsg = "exec error. cmd=" + Arrays.toString(execCmd);
				SJappWriteLog.error(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
						szMsg);
				return;				
			}
			// 起動された外部プロセスの終了を待つ
			process.waitFor();

		} catch (Exception ex) {
			ex.printStackTrace();
			// Rethrown after printing, while the finally block still finishes the notifier.
			throw ex;
		} finally {
			// Launcher終了
			notify.finish();
		}

	}

	/**
	 * 
	 * （処理概要）<br>
	 * Launcher生存確認クラスから直接起動を停止する場合
	 * 
	 */
	public void forceAppFinish() {

		final String LOG_SUBTITLE = "forceAppFinish";

		// 同期終了でない場合、終了しない。
		if (syncEnd.equals(SJappDefConst.SVP_SYNCEND_END) == false ) {
			SJappWriteLog.warn(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
					"Dont Force Finish.");
			return;
		}

		// 処理が存在する場合のみ
		if (process != null) {
			String szMsg = "force finish. cmd=" + Arrays.toString(execCmd);
			SJappWriteLog.warn(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
					szMsg);

			/** プロセスの終了 */
			process.destroy();
		}

	}

	/**
	 * プロセスの存在確認
	 * 
	 */
	public boolean isAlive() {

		// Process が存在した場合アクティブ状態のため継続
		if (process != null) {
			// Stays true after the program exits, since process is never cleared.
			return true;
		} else {
			return false;
		}
	}

	private Object[] concat(Class cl, Object[] a, Object[] b) {

		// Array.newInstance builds a real String[] here, which is why the String[] casts in init
		// succeed.
		final Object[] c = (Object[])Array.newInstance(cl, a.length + b.length);
		System.arraycopy(a, 0, c, 0         , a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

}
