/*
 * Stops the server when the first command-line argument is 1: it runs a stop batch file and polls
 * a status batch until it reports 0, then creates a flag file. Any other or unparsable argument
 * does nothing.
 */
package com.elbelio.lanvivan.rmi.server.utility;

import com.elbelio.lanvivan.util.SanProcessUtility;
import com.elbelio.lanvivan.util.SanTRLog;

import java.io.File;
import java.io.IOException;

/**
 * RMIサーバーユーティリティのメインクラス<br>
 */
public class SanUtilityMain
{
	/** 引数のインデックス：処理種別 */
	private static final int ARGS_INDEX_ACT_KIND = 0;

	/** 引数エラー */
	private static final int ACT_CODE_ERROR = -1;

	/** 処理種別：RMIサーバーの停止 */
	private static final int ACT_CODE_STOP = 1;

	/** RMIサーバー停止バッチファイル名 */
	public static final String STOPSERVERPROCESSBAT_FILENAME = "stopProcess.bat";

	/** 強制停止フラグファイル名 */
	public static final String FILENAME_STOPFORCIBLY = "cnf" + File.separator + "stopForcibly";

	/** RMIサーバー停止処理リトライ回数 */
	private static final int STOPSERVER_RETRYCNT = 10;

	/**
	 * メインメソッド
	 *
	 * @param args 引数の処理種別(1=RMIサーバー停止)
	 */
	public static void main(String[] args)
	{
		try
		{
			int actKind = 0;
			try
			{
				// A missing or non-numeric first argument throws here and becomes ACT_CODE_ERROR,
				// which, like any value other than 1, does nothing.
				actKind = Integer.parseInt(args[ARGS_INDEX_ACT_KIND]);
			}
			catch (Exception e)
			{
				actKind = ACT_CODE_ERROR;
			}

			switch (actKind)
			{
			case ACT_CODE_STOP:
				stopServer();
				break;

			case ACT_CODE_ERROR:
			default:
				break;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * RMIサーバー停止処理
	 */
	public static void stopServer()
	{
		int rc = SanProcessUtility.getStatusCodeFromStatusBat("." + File.separator);
		// ステータス0：サーバー停止済み
		if (rc != 0)
		{
			// Status 3 skips only the stopping message; the stop attempts below still run.
			if (rc != 3)
			{
				// RMIサーバー停止処理を開始します。
				SanTRLog.write(null, SanTRLog.DKC_STOPPING);
			}

			// Runs the stop batch up to 10 times, rechecking the status after each run and leaving
			// early once it reads 0.
			for (int retryCnt = 0; retryCnt < STOPSERVER_RETRYCNT; retryCnt++)
			{
				SanProcessUtility.execCmd(null, STOPSERVERPROCESSBAT_FILENAME, new String[]{});

				rc = SanProcessUtility.getStatusCodeFromStatusBat("." + File.separator);
				if (rc == 0)
				{
					break;
				}
			}
			// If all 10 attempts leave a nonzero status, nothing is logged and no flag file is
			// made.
			if (rc == 0)
			{
				// RMIサーバーの停止処理を終了しました。
				SanTRLog.write(null, SanTRLog.DKC_STOPPED);
			}
		}

		// 停止済みの場合、強制停止フラグファイルを作成
		if (rc == 0)
		{
			// Reached both when the server was already stopped on entry and when stopping
			// succeeded; the relative path resolves against the working directory.
			File flag = new File(FILENAME_STOPFORCIBLY);
			if (!flag.exists())
			{
				try
				{
					flag.createNewFile();
				}
				catch (IOException e)
				{
					// A failed file creation is only printed, so the method still returns
					// normally.
					e.printStackTrace();
				}
			}
		}
	}
}
