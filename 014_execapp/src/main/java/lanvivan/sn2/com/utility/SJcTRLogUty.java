/*
 * Writes trace events to SN_TRlog.log in the log directory through SJcLogUty.write, so these
 * events share its stream cache and its locking.
 */
package lanvivan.sn2.com.utility;

/**
 * The trace log of the SN applications, SN_TRlog.log in the log directory (see SJcLogUty): one
 * line an event, with the component, the message id, the message and the target.
 */
public class SJcTRLogUty
{
	private static final String TR_LOG = "SN_TRlog.log";

	/**
	 * Writes an information event.
	 */
	public static void info(String component, String messageId, String message, String target)
	{
		// The four fields are written in the order component, message id, message, target; the
		// exception argument is always null here.
		SJcLogUty.write(TR_LOG, "INFO ", null, component, messageId, message, target);
	}

	/**
	 * Writes an error event.
	 */
	public static void error(String component, String messageId, String message, String target)
	{
		SJcLogUty.write(TR_LOG, "ERROR", null, component, messageId, message, target);
	}
}
