/*
 * Writes INFO, WARN and ERROR lines to standard output in the form [yy/MM/dd
 * HH:mm:ss.SSS][LEVEL][title][func][method][msg], with each level label padded to five characters
 * so that the fields line up.
 */
package lanvivan.sn2.sn2com.execapp;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *
 * （処理概要） <br>
 * ログ出力ユーティリティクラス。<br>
 *
 */
public class SJappWriteLog {

	public static void info(String title, String func, String method,
			String msg) {

		// A new SimpleDateFormat is made on every call, so the main thread and the notifier's
		// timer thread never share one formatter.
		SimpleDateFormat sdf1 = new SimpleDateFormat("yy/MM/dd HH:mm:ss.SSS");
		Date day3 = new java.util.Date();
		String szTime = sdf1.format(day3);
		String log = "[" + szTime + "]" + "[INFO ]" + "[" + title + "]" + "["
				+ func + "]" + "[" + method + "]" + "[" + msg + "]";

		// STDOUTできるようにしておく。
		System.out.println(log);
	}

	public static void warn(String title, String func, String method,
			String msg) {

		SimpleDateFormat sdf1 = new SimpleDateFormat("yy/MM/dd HH:mm:ss.SSS");
		Date day3 = new java.util.Date();
		String szTime = sdf1.format(day3);
		String log = "[" + szTime + "]" + "[WARN ]" + "[" + title + "]" + "["
				+ func + "]" + "[" + method + "]" + "[" + msg + "]";

		// STDOUTできるようにしておく。
		System.out.println(log);
	}

	public static void error(String title, String func, String method,
			String msg) {

		SimpleDateFormat sdf1 = new SimpleDateFormat("yy/MM/dd HH:mm:ss.SSS");
		Date day3 = new java.util.Date();
		String szTime = sdf1.format(day3);
		String log = "[" + szTime + "]" + "[ERROR]" + "[" + title + "]" + "["
				+ func + "]" + "[" + method + "]" + "[" + msg + "]";

		// STDOUTできるようにしておく。
		System.out.println(log);
	}

}
