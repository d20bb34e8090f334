/*
 * Keeps a server told that the launched application is running, by posting status notices to a URL
 * read from system properties. init stores the watched application and reads the ticket, session
 * and URL, failing if any of them is empty. It then posts a start notice and, only if that
 * succeeds, starts a daemon timer that posts a live notice every SJappDefConst.Live_Period
 * milliseconds. Every notice goes through notifySystem, which turns an empty, logout, exception or
 * unrecognised reply into a forced finish of the watched application and a stopped timer. finish
 * is meant to be called last: it stops the timer and then posts the end notice.
 */
package lanvivan.sn2.sn2com.execapp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * （処理概要） <BR>
 * Launcher生存確認クラス。<br>
 * <br>
 * ＜手順＞ <br>
 * １．生存確認用のURLへ『開始』通知を送る。<br>
 * ２．タイマーで定期的に『生存』通知を送る。 <br>
 * ３．応答の状態に応じて、監視対象アプリを終了する。 <br>
 * ４．終了時に『終了』通知を送る。 <br>
 */
public class SJappLiveNotifier {

	/**************************************************************************
	 * ログ出力用定数
	 **************************************************************************/
	private static final String LOG_FUNCTION = "SJappLiveNotifier";

	private static final String LOG_TITLE = "SJappLiveNotifier";

	/**
	 * Holds the text of the last logged server reply; only connectHttpServer writes it.
	 */
	private String szMsg;

	/**************************************************************************
	 * ローカル変数
	 **************************************************************************/

	/** チケットID */
	private String ticketID = null;

	/** SVP Globalセッション */
	private String globalSessionID = null;

	/** HTTP URL */
	private String notifyLiveURL = null;

	/** タイマー */
	private Timer timer = null;

	/** 生存管理アプリクラス */
	private SJappStartApp_Interface watchApp = null;

	// 初期化
	public void init(SJappStartApp_Interface watchApp) throws Exception {

		// 生存管理アプリケーションクラスを設定する。
		this.watchApp = watchApp;

		// 変数を初期化
		initEnv();

		// 生存確認を行う
		execNotity();

	}

	// 生存確認停止
	public void finish() {
		// タイマーを停止する。
		stopTimer();
		// 自アプリの終了を通知する。
		notifyEnd();

	}

	/**
	 * 変数初期化
	 * 
	 * @throws Exception
	 */
	private void initEnv() throws Exception {

		final String LOG_SUBTITLE = "initEnv";

		// TicketID
		ticketID = getProperty(SJappDefConst.SVP_APP_TICKETID);

		// SVP Globalセッション
		globalSessionID = getProperty(SJappDefConst.SVP_APP_GLOBALID);

		// ライブ通知URL
		notifyLiveURL = getProperty(SJappDefConst.SVP_APP_LIVE_URL);

		// All three values are required; a missing or empty one aborts init with a bare Exception
		// before any notice is sent, so no timer is ever started.
		if (isEmpty(ticketID) || isEmpty(globalSessionID)
				|| isEmpty(notifyLiveURL)) {
			SJappWriteLog.error(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
					"param error.");
			throw new Exception();
		}

	}

	/**
	 * プロパティの値を取得する。<br>
	 * 指定されたキーの値がシステム・プロパティから取得できなかった場合、指定されたデフォルト値を返す。<br>
	 * 
	 * @param key
	 *            プロパティのキー名
	 * @param def
	 *            キー名に対応する値がない場合の戻り値
	 * @return プロパティの値
	 */
	public static String getProperty(String key, String def) {
		// Falls back to def only when neither the key nor its "jnlp." form is set; an empty string
		// is returned as it is, not replaced by def.
		String returnValue = getProperty(key);
		if (returnValue == null) {
			returnValue = def;
		}
		return returnValue;
	}

	/**
	 * プロパティの値を取得する。<br>
	 * キー名で取得できない場合、"jnlp." を付けたキー名で取得する。
	 * 
	 * @param key
	 *            プロパティのキー名
	 * @return プロパティの値
	 */
	public static String getProperty(String key) {
		String returnValue = System.getProperty(key);
		// Retries with the "jnlp." prefix, so a key "a.b" is also found when only the property
		// "jnlp.a.b" is set.
		if (returnValue == null) {
			returnValue = System.getProperty("jnlp." + key);
		}
		return returnValue;
	}

	private boolean isEmpty(String str) {
		boolean ret = false;
		if (str == null || str.equals("")) {
			ret = true;
		}
		return ret;
	}

	/**
	 * 開始通知を行い、成功した場合は生存通知タイマーを起動する。
	 * 
	 * @throws Exception
	 */
	private void execNotity() throws Exception {
		final String LOG_SUBTITLE = "execNotity";

		// A failed start notice has already called forceAppFinish inside notifySystem; the
		// exception here stops init's caller as well.
		boolean isSuccess = notifyStart();
		if (isSuccess) {
			// タイマを起動する。
			startTimer();
		} else {
			SJappWriteLog.error(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
					"notify start error.");
			throw new Exception();
		}

	}

	/**
	 * 開始通知
	 * 
	 * @return 通知結果
	 */
	private boolean notifyStart() {
		final String LOG_SUBTITLE = "notifyStart";
		SJappWriteLog.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, "Notify Start.");

		// 開始通知を行う。
		return notifySystem(SJappDefConst.SVP_STS_START);
	}

	/**
	 * 生存確認通知
	 */
	private boolean notifyLife() {
		final String LOG_SUBTITLE = "notifyLife";
		SJappWriteLog.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, "Notify Life.");

		// 生存確認通知を行う。
		return notifySystem(SJappDefConst.SVP_STS_LIVE);
	}

	/**
	 * 終了通知
	 */
	private void notifyEnd() {
		final String LOG_SUBTITLE = "notifyEnd";
		SJappWriteLog.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, "Notify End.");

		// 終了通知を行う。
		notifySystem(SJappDefConst.SVP_STS_END);
	}

	/**
	 * 通知を送信します。
	 * 
	 * @param sts 通知する状態
	 * @return 継続可能な場合 true
	 */
	private boolean notifySystem(String sts) {

		final String LOG_SUBTITLE = "notifySystem";
		boolean result = true;

		// サーバにPOSTするパラメータ
		HashMap map = new HashMap();
		// The same three parameters are posted for every notice; only the status value differs
		// between the start, live and end notices.
		map.put(SJappDefConst.SVP_APP_TICKETID, ticketID);
		map.put(SJappDefConst.SVP_APP_GLOBALID, globalSessionID);
		map.put(SJappDefConst.SVP_APP_STS, sts);
		String message = connectHttpServer(notifyLiveURL, map);

		// null means the connection or the read failed, and an empty string means the server
		// answered with no text; both are handled as a lost connection.
		if (message == null || message.equals("")) {
			SJappWriteLog.error(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
					"Not Connection.");
			watchApp.forceAppFinish();
			stopTimer();
			result = false;
		} else if ((SJappDefConst.SVP_STS_LIVE).equals(message)) {
			// Only a LIVE or END reply lets the caller continue; any other reply (LOGOUT,
			// EXCEPTION or unknown text) forces the watched application to finish and stops the
			// timer, so no further live notices are sent.
			result = true;
		} else if ((SJappDefConst.SVP_STS_END).equals(message)) {
			result = true;
		} else if ((SJappDefConst.SVP_STS_LOGOUT).equals(message)) {
			SJappWriteLog.warn(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
					"SN2 Logout.");
			watchApp.forceAppFinish();
			stopTimer();
			result = false;
		} else if ((SJappDefConst.SVP_STS_EXCEPTION).equals(message)) {
			SJappWriteLog.error(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
					"Servlet Error.");
			watchApp.forceAppFinish();
			stopTimer();
			result = false;
		} else {
			SJappWriteLog.error(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
					"Unknown Status.");
			watchApp.forceAppFinish();
			stopTimer();
			result = false;
		}
		return result;
	}

	/**
	 * HTTPサーバに接続するメソッドです。
	 * 
	 * @param url 接続先URL
	 * @param requestMap POSTするパラメータ
	 * @return 応答文字列（失敗時は null）
	 */
	private String connectHttpServer(String url, HashMap requestMap) {

		final String LOG_SUBTITLE = "connectHttpServer";

		// POST用のパラメータ文字列の生成
		String postStr = null;
		// Builds "k=v&k=v&k=v": the first pass starts from an empty string and each later pass
		// adds "&" first; pair order follows HashMap iteration, and keys and values are joined as
		// they stand.
		Set set = requestMap.keySet();
		Iterator iterator = set.iterator();
		while (iterator.hasNext()) {
			if (postStr == null) {
				postStr = "";
			} else {
				postStr += "&";
			}
			String key = (String) iterator.next();
			postStr += key + "=" + requestMap.get(key);
		}

		// コネクションを開く
		URLConnection urlCon = null;
		// サーバとの接続
		StringBuffer result = null;
		try {
			URI uriObj = new URI(url);
			urlCon = uriObj.toURL().openConnection();
			// setDoOutput makes the connection send the parameters as a request body, which for an
			// HTTP URL makes the request a POST.
			urlCon.setDoOutput(true);

			// ストリームをOUTPUT
			OutputStream os = urlCon.getOutputStream();
			PrintStream ps = new PrintStream(os);
			ps.print(postStr);
			// Closing the print stream ends the request body before the reply is read.
			ps.close();

			// ストリームをINPUT
			BufferedReader urlIn = null;
			try {
				urlIn = new BufferedReader(new InputStreamReader(urlCon
						.getInputStream()));
				String str = null;
				result = new StringBuffer();
				// Lines are appended without their line breaks, so a reply of "A\nB" comes back as
				// "AB" and is then compared whole against the status constants.
				while ((str = urlIn.readLine()) != null) {
					if (isEmpty(str) && str.equals("\n")) {
						continue;
					}
					result.append(str);
				}
				szMsg = "servlet responce=" + result;
				SJappWriteLog.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
						szMsg);
			} catch (Exception ex) {
				// Any read failure discards a partly read reply and returns null, which
				// notifySystem treats as no connection.
				ex.printStackTrace();
				result = null;
			} finally {
				if (urlIn != null) {
					urlIn.close();
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			result = null;
		}

		String result_St = null;
		if (result != null) {
			result_St = result.toString();
		}
		return result_St;

	}

	/** 生存通知タイマー起動 */
	private void startTimer() {

		// タイマーの再生成
		this.timer = new Timer(true);

		// 一定周期で生存通知を行うようタイマーに定義する。
		timer.schedule(new NotifyTask(this, this), 0, SJappDefConst.Live_Period);

	}

    /**
     * 生存確認通知を行うタイマータスクです。<br>
     */
    static class NotifyTask extends TimerTask {
		SJappLiveNotifier launcher;
        private final SJappLiveNotifier notifier;

        //コンストラクタ
        NotifyTask(SJappLiveNotifier notifier, SJappLiveNotifier launcher) {
            this.notifier = notifier;
            this.launcher = launcher;
        }

        //生存確認通知処理
        public void run() {
            // Runs on the timer's thread, first right after startTimer and then once per period; a
            // failing reply makes notifySystem cancel this same timer, and no further runs follow.
            this.notifier.notifyLife();
        } 
      }
    
    /** 生存確認停止 */
    private void stopTimer() {
    	// timer stays null until the start notice succeeds, so a failure before that skips
    	// cancelling; cancelling an already cancelled timer has no effect.
    	if (timer != null) {
            timer.cancel(); // Terminate the timer thread
    	}
    }
 
}
