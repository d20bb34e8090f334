/*
 * Runs and restarts the Jetty server of the web application. run first executes the stop command
 * on the current stop port and the one on the previous stop port. It then starts Jetty and checks
 * the process once per period. An exit code of 0 ends the thread. Any other exit, or a failed
 * start, leads to another start in the same loop. The process field is only read and written on
 * this thread.
 */
package lanvivan.snctrl.thread;

import java.io.File;
import java.io.IOException;
import java.util.List;

import lanvivan.sn2.com.utility.SJcLogUty;
import lanvivan.sn2.com.utility.SJcTRLogUty;
import lanvivan.sn2.com.utility.Logger.inf.SJcLoggerInterface;
import lanvivan.snctrl.com.utility.SJcExecCmdUty;

/**
 * Starts the web application's Jetty server and watches it. It first stops a server left on the
 * current or the previous stop port, then starts Jetty in the DKC folder and looks at it every
 * period: a server that ended with exit code 0 was stopped through its stop port, and the thread
 * ends; one that ended otherwise is started again.
 */
public class SJsnctrlSnWebAppSurveillanceThread extends Thread
{
	private static final String LOG_FUNCTION = "Jetty";
	private static final String LOG_TITLE = SJsnctrlSnWebAppSurveillanceThread.class.getSimpleName();
	/**
	 * Index 0 holds the start command and indexes 1 and 2 hold the stop commands; each entry is a
	 * single command line that parseCmdLine splits.
	 */
	private final List<StringBuilder> execCmdList;
	private final long period;
	private final String dkcPath;
	private final SJcLoggerInterface logger = SJcLogUty.getLogger();
	private Process process = null;

	/**
	 * @param execCmdList the start command, the stop command on the current stop port and the one
	 *            on the previous stop port
	 * @param period the surveillance period in milliseconds
	 * @param dkcPath the DKC folder, Jetty's working directory
	 */
	public SJsnctrlSnWebAppSurveillanceThread(List<StringBuilder> execCmdList, long period, String dkcPath)
	{
		super(LOG_TITLE);
		this.execCmdList = execCmdList;
		this.period = period;
		this.dkcPath = dkcPath;
	}

	@Override
	public void run()
	{
		String LOG_SUBTITLE = "run";
		logger.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, "Start.");
		// execCmd waits for each stop command to finish, so a server still left on an old stop
		// port is asked to stop before the new one starts.
		SJcExecCmdUty.execCmd(SJcExecCmdUty.parseCmdLine(execCmdList.get(1)));
		// When both stop ports are the same, the second stop command is skipped instead of being
		// sent twice.
		if ( !execCmdList.get(2).toString().equals(execCmdList.get(1).toString()) )
		{
			SJcExecCmdUty.execCmd(SJcExecCmdUty.parseCmdLine(execCmdList.get(2)));
		}
		startServer();
		try
		{
			while ( true )
			{
				// The sleep comes before the check, so the first look happens one period after the
				// start.
				Thread.sleep(period);
				if ( (process != null) && process.isAlive() )
				{
					logger.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, "alive. pid (" + process.pid() + ")");
					continue;
				}
				// Exit code 0 means a stop command shut Jetty down, so the thread ends instead of
				// restarting it.
				if ( (process != null) && (process.exitValue() == 0) )
				{
					logger.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, "stopped. exit code (0)");
					SJcTRLogUty.info("Web Application Server", "TRSTNA000004", "Stopped", "jetty");
					break;
				}
				// A null process means the last start threw an exception; the log then shows
				// "none", and another start is tried every period until one succeeds.
				logger.error(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE,
						"not alive. exit code (" + ((process == null) ? "none" : String.valueOf(process.exitValue())) + ")");
				startServer();
			}
		}
		catch (InterruptedException e)
		{
			// An interrupt only ends the watch loop; a running Jetty process is left running.
			logger.warn(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, "Interrupted.");
		}
		logger.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, "End.");
	}

	private void startServer()
	{
		String LOG_SUBTITLE = "startServer";
		try
		{
			// Jetty's working directory is the DKC folder, and its relative paths resolve against
			// that folder.
			process = new ProcessBuilder(SJcExecCmdUty.parseCmdLine(execCmdList.get(0))).directory(new File(dkcPath)).start();
			// Both streams are drained on daemon threads so Jetty never blocks on a full pipe
			// while this thread sleeps.
			SJcExecCmdUty.pipe(process.getInputStream(), System.out);
			SJcExecCmdUty.pipe(process.getErrorStream(), System.err);
			logger.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, "started. pid (" + process.pid() + ")");
			SJcTRLogUty.info("Web Application Server", "TRSTNA000002", "Started", "jetty");
		}
		catch (IOException e)
		{
			// Clearing the process field stops the loop from checking a previous process that has
			// already ended, and the next period tries to start Jetty again.
			process = null;
			logger.error(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, "Exception.", e);
			SJcTRLogUty.error("Web Application Server", "TRSTNA000003", "Failed : Failed to start a Storage Navigator.", "jetty");
		}
	}
}
