/*
 * Watches a remote RMI object from a daemon thread and ends the process when the object fails or
 * stops answering. The constructor builds an ordered table that maps exception classes to a next
 * action, loads the registry port and builds the lookup URL. run() looks the object up until that
 * succeeds, then calls getTime() at each polling interval. main starts that thread, then checks
 * the shared Calling state once a second. If a call stays in progress longer than nTimeOut
 * seconds, main returns, and the daemon thread does not keep the JVM alive.
 */
package lanvivan.serverux.surveil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.rmi.AccessException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Properties;
import java.util.Vector;

import lanvivan.serverux.data.Logout;
import lanvivan.serverux.data.RmiControlObj;
import lanvivan.serverux.data.SanRmiMultiDKCUtility;
import lanvivan.serverux.data.SanRmiTRlog;

/**
 * リモートオブジェクトに対しての生存監視.<br>
 * リモートオブジェクトが生存しているかを監視します。<br>
 */
public class RmiSurveillance extends Thread {
	/** 監視タイムアウト時間 */
	protected int nTimeOut;

	/** 監視タイマー */
	protected int nPollingTime;

	/** 1回目のwait時間 */
	protected int nInitWait;

	/** RMIオブジェクトへのURL */
	protected String strRmiObjURL;

	/** リモートオブジェクト */
	protected RmiControlObj rmicontrol;

	/** ログオブジェクト */
	static Logout log;

	/** タイムアウト時間デフォルト */
	static final int nTIMEOUT_DEF = 1800;

	/** 監視間隔デフォルト */
	static final int nPOLLING_DEF = 10;

	/** 1回目のwait */
	static final int nINITWATE = 10;

	/** 次の動作:正常 */
	static final int nOK = 0;

	/** 次の動作:リトライ */
	static final int nRETRY = 1;

	/** 次の動作:終了 */
	static final int nAPPEND = 2;

	/** ロガー */
	static synchronized void logwrite(final String message) {
		// Synchronized because both the watcher thread and the main thread log through it.
		System.out.println("[RmiSurveillance]** " + message);
	}

	/**
	 * RmiControlObjのメソッドを処理中かどうかを保持します。
	 */
	class Calling {
		/** 通常 */
		public static final int nNORMAL = 0;

		/** 処理中 */
		public static final int nCALLING = 1;

		/** 状態 */
		private int stat;

		/**
		 * コンストラクタ.<br>
		 *
		 * デフォルトの設定でオブジェクトを生成します。<br>
		 */
		public Calling() {
			stat = Calling.nNORMAL;
		}

		/**
		 * 状態を取得します。<br>
		 *
		 * @return 状態
		 */
		public synchronized int get() {
			return stat;
		}

		/**
		 * 状態を設定します。<br>
		 *
		 * @param set 状態
		 */
		public synchronized void set(final int set) {
			// The watcher thread writes this state and main reads it, so both accessors lock on
			// the same object.
			stat = set;
		}
	}

	/**
	 * 呼び出し状態
	 */
	protected Calling calling = null;

	/**
	 * 例外における実行条件を格納するオブジェクト.<br>
	 *
	 * 例外に対する次の動作情報を格納します<br>
	 *      0:正常<br>
	 *      1:リトライ(lookupの再実行)<br>
	 *      2:監視プロセスを終了します。以降のエラー表示メッセージは出力しません。<br>
	 */

	/** 実行条件リスト */
	protected Vector excpactlist;

	/**
	 * One table row: an exception class and the action code to use when a caught exception is an
	 * instance of it.
	 */
	class ExceptAct {
		String strClass;
		int nAct;
		Class cls;

		public ExceptAct(final String clsname, final int act)
			throws ClassNotFoundException {
			strClass = clsname;
			nAct = act;
			// Resolving the class here means a name missing from the classpath fails the
			// constructor, and main then exits with code 4.
			cls = Class.forName(strClass);
		}
	}

	/**
	 * Order matters, because checkNextAction takes the first row whose class matches.
	 * Calling.nCALLING has the value 1, which the run loop treats as retry, and nAPPEND (2) ends
	 * the process.
	 */
	void initException() throws ClassNotFoundException {
		excpactlist = new Vector();

		excpactlist.add(new ExceptAct("java.rmi.AccessException",
				Calling.nCALLING));
		excpactlist.add(new ExceptAct(
				"java.rmi.activation.ActivateFailedException",
				Calling.nCALLING));
		excpactlist.add(new ExceptAct("java.rmi.ConnectException",
				nAPPEND));
		excpactlist.add(new ExceptAct("java.rmi.ConnectIOException",
				Calling.nCALLING));
		excpactlist.add(new ExceptAct("java.rmi.server.ExportException",
				nAPPEND));
		excpactlist.add(new ExceptAct(
				"javax.transaction.InvalidTransactionException",
				nAPPEND));
		excpactlist.add(new ExceptAct("java.rmi.MarshalException",
				nAPPEND));
		excpactlist.add(new ExceptAct("java.rmi.NoSuchObjectException",
				nAPPEND));
		excpactlist.add(new ExceptAct("java.rmi.ServerError", nAPPEND));
		excpactlist.add(new ExceptAct("java.rmi.ServerException",
				nAPPEND));
		excpactlist.add(new ExceptAct("java.rmi.StubNotFoundException",
				Calling.nCALLING));
		excpactlist.add(new ExceptAct(
				"javax.transaction.TransactionRequiredException",
				nAPPEND));
		excpactlist.add(new ExceptAct(
				"javax.transaction.TransactionRolledbackException",
				nAPPEND));
		excpactlist.add(new ExceptAct("java.rmi.UnexpectedException",
				Calling.nCALLING));
		excpactlist.add(new ExceptAct("java.rmi.UnknownHostException",
				Calling.nCALLING));
		excpactlist.add(new ExceptAct("java.rmi.UnmarshalException",
				Calling.nCALLING));
		// This catch-all row must stay last: every Exception matches it, so unlisted exceptions
		// are retried.
		excpactlist.add(new ExceptAct("java.lang.Exception", Calling.nCALLING));
	}

	/**
	 * プロパティファイルのパス
	 */
	static final String EXE_PROPERTY = "..\\..\\..\\..\\supervisor\\dkcman\\cnf\\env.properties";

	/**
	 * コンストラクタ.<br>
	 *
	 * @param polTime  監視時間(秒)
	 * @param timeOut  監視タイムアウト時間(秒)
	 *
	 * @throws ClassNotFoundException  Exception発生時
	 */
	protected RmiSurveillance(final int polTime, final int timeOut)
		throws ClassNotFoundException {
		logwrite("RmiSurveillance() start");
		// Runs first so that a ClassNotFoundException aborts construction before any timers are
		// set.
		initException();

		nTimeOut = timeOut;
		nPollingTime = polTime;
		logwrite("TimeOut = " + nTimeOut);
		logwrite("Polinng = " + nPollingTime);

		// A zero polling interval would make the loops spin, and a zero timeout would let the
		// watchdog fire at once, so the process exits with code 6.
		if ((nTimeOut == 0) || (nPollingTime == 0)) {
			logwrite("Error timer is 0.");
			System.exit(6);
		}

		nInitWait = RmiSurveillance.nINITWATE;
		rmicontrol = null;
		calling = new Calling();

		// If loading fails, prop stays empty and the default port below is used.
		Properties prop = new Properties();
		InputStream is = null;

		try {
			is = new FileInputStream(new File(EXE_PROPERTY));
			prop.load(is);
		} catch (Exception e) {
			System.out.println("RmiSurveillance() :property file Error");
			e.printStackTrace(System.out);
			SanRmiTRlog.outputTRlog(1);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception ee) {
				}
			}
		}

		String port = prop.getProperty("com.elbelio.lanvivan.registry.privateport");

		if (port == null) {
			port = "11099";
			logwrite("Default port used:" + port);
			SanRmiTRlog.outputTRlog(2, port);
		}

		//URL取得
		strRmiObjURL = SanRmiMultiDKCUtility.makeLookupPath("rmi://localhost:"
				+ port + "/");

		logwrite("RmiSurveillance() end");

		return;
	}

	/**
	 * lookup実行.<br>
	 *
	 * @return  0:正常<br>
	 *          1:リトライ<br>
	 *          2:終了<br>
	 *
	 * @throws InterruptedException  Exception発生時
	 */
	private int lookup() throws InterruptedException {
		int act = Calling.nNORMAL;

		try {
			// Marks a call in progress so main's watchdog can time a Naming.lookup that hangs.
			calling.set(Calling.nCALLING);

			logwrite("RmiSurveillance.lookup() start");
			logwrite("lookup() strRmiObjURL:" + strRmiObjURL);

			rmicontrol = (RmiControlObj) Naming.lookup(strRmiObjURL);

			logwrite("RmiSurveillance.lookup() end");
			calling.set(Calling.nNORMAL);

			return act;
		} catch (NotBoundException e) {
			act = checkNextAction(e);
		} catch (AccessException e) {
			act = checkNextAction(e);
		} catch (RemoteException e) {
			act = checkNextAction(e);
		} catch (MalformedURLException e) {
			act = checkNextAction(e);
		}

		return act;
	}

	/**
	 * RemoteCall実行.<br>
	 *
	 * @return  0:正常<br>
	 *          1:リトライ<br>
	 *          2:終了<br>
	 * @throws InterruptedException  Exception発生時
	 */
	private int remoteCall() throws InterruptedException {
		// Unlike lookup, this always resets the state to nNORMAL after the call, whether it
		// succeeded or failed.
		int act = Calling.nNORMAL;

		calling.set(Calling.nCALLING);
		try {
			// Serves only as a liveness probe; the returned value is ignored.
			rmicontrol.getTime();
		} catch (Exception e) {
			act = checkNextAction(e);
		}
		calling.set(Calling.nNORMAL);

		return act;
	}

	/*
	 * RmiSurveillanceスレッドの実行.<br>
	 *
	 * lookupを実行し、アクセス可能であれば定期的にリモート処理を呼び出します。<br>
	 * エラーが発生するとその内容から情報をログに出力し、スレッドの終了判断を行います。
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		int runstatus = Calling.nNORMAL;
		logwrite("RmiSurveillance.run() start");

		try {
			//lookupスレッド起動後しばらく起動待ち
			sleep(nInitWait * 1000);

			runstatus = lookup();
			NextAction(runstatus);

			//監視間隔分スリープ
			sleep(nPollingTime * 1000);

			//lookupがリトライの間は繰り返す
			while (Calling.nCALLING == runstatus) {
				runstatus = lookup();
				NextAction(runstatus);

				//監視間隔分スリープ
				sleep(nPollingTime * 1000);
			}

			logwrite("Success lookup");

			// NextAction exits on nAPPEND, so in practice this loop ends only through System.exit.
			while (nAPPEND != runstatus) {
				//監視間隔分スリープ
				sleep(nPollingTime * 1000);

				//RemoteCall
				runstatus = remoteCall();
				NextAction(runstatus);
			}
		} catch (Exception e2) {
			// An interrupted sleep or an unexpected error in the thread exits with code 1.
			e2.printStackTrace(System.out);
			System.exit(1);
		}

		rmicontrol = null;

		logwrite("RmiSurveillance.run() end");
		return;
	}

	/**
	 * 例外からの分岐動作.<br>
	 *
	 * runstatusに応じた処理を実行します。<br>
	 *      0:正常<br>
	 *      1:リトライ<br>
	 *      2:終了<br>
	 *
	 * @param runstatus   runstatus
	 */
	private void NextAction(final int runstatus) {
		// Result 0 needs no action, and result 1 is only logged because the caller's loop does the
		// retry.
		if (Calling.nNORMAL == runstatus) {
		} else if (Calling.nCALLING == runstatus) {
			logwrite("Error retry RemoteCall");
		} else if (nAPPEND == runstatus) {
			logwrite("RemoteCall Error. RmiSurveillance die.");
			System.exit(2);
		} else {
			logwrite("Internal Error. RmiSurveillance die.");
			// Any code outside 0 to 2 exits with code 3.
			System.exit(3);
		}
	}

	/**
	 * Exceptionからの分岐動作.<br>
	 *
	 * exceptionに応じた処理実行をrunstatusとして返します。<br>
	 *      0:正常<br>
	 *      1:リトライ<br>
	 *      2:終了<br>
	 *
	 * @param t   Exception
	 *
	 * @return  runstatus
	 */
	private int checkNextAction(final Exception t) {
		int act = Calling.nNORMAL;

		logwrite(t.toString());
		t.printStackTrace(System.out);

		// Linear first-match scan. Example: a java.rmi.ConnectException matches its own row before
		// the catch-all and gives 2, so the process exits.
		for (int i = 0; i < excpactlist.size(); i++) {
			ExceptAct ac = (ExceptAct) excpactlist.get(i);

			if (ac.cls.isInstance(t)) {
				act = ac.nAct;

				break;
			}
		}

		// Every Exception matches at least the final row, so act is never left at its initial 0.
		logwrite("Actions is " + act);

		return act;
	}

	/**
	 * RmiSurveillanceスレッドの実行.<br>
	 *
	 * @param args  引数
	 */
	public static void main(final String[] args) {
		RmiSurveillance rmiwatch = null;

		// デバッグログ
		logwrite("RmiSurveillance.main() start");

		// 環境情報取得
		try {
			// Supplies the polling interval and timeout, in that order, as the constructor's
			// arguments.
			RmiConObjEnvInfoSurve envinfo = new RmiConObjEnvInfoSurve();
			// 起動クラス生成
			rmiwatch = new RmiSurveillance(envinfo.getSurveillanceTimer(),
					envinfo.getSurveillanceTimeOut());

			envinfo = null;
		} catch (Exception t4) {
			t4.printStackTrace(System.out);
			System.exit(4);
		}

		// スレッド起動
		rmiwatch.setDaemon(true); // デーモンスレッド設定
		// The thread is a daemon, so when main returns after a timeout the JVM can exit without
		// waiting for a hung remote call.
		rmiwatch.start();

		try {
			// メインスレッドは処理中の状態がタイムアウト時間を超えるまで監視を続ける
			while (true) {
				// i counts the seconds of the current in-progress call and resets whenever the
				// state returns to normal.
				int i = 0;
				int endcnt = 10;

				while (RmiSurveillance.Calling.nCALLING == rmiwatch.calling.get()) {
					sleep(1000);

					// デバッグ情報
					if (endcnt < ++i) {
						// Logs at i = 11, 101, 1001 and so on, because endcnt grows tenfold after
						// each message.
						logwrite("Calling waiting. " + endcnt + "sec");
						endcnt = endcnt * 10;
					}

					// With the default timeout of 1800, this fires once a single call has been in
					// progress for 1801 seconds.
					if (rmiwatch.nTimeOut < i) {
						logwrite("Calling TimeOut.");

						break;
					}
				}

				// Repeats the inner loop's timeout test so that the outer loop also ends and main
				// can return.
				if (rmiwatch.nTimeOut < i) {
					break;
				}

				// While no call is in progress, main checks the state about once a second.
				sleep(1000);
			}
		} catch (Exception t5) {
			t5.printStackTrace(System.out);
			System.exit(5);
		}

		logwrite("RmiSurveillance.main() end");

		return;
	}
}

//end of RmiSurveillance.java
