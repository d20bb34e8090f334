package lanvivan.sn2.sn2com.execapp;

/**
 * Constants of the SVP application launcher: property and parameter keys, the status words
 * exchanged with the live URL, the start command prefix and the live period.
 */
public class SJappDefConst {

	/** Property key of the path of the application to start. */
	public static final String SVP_APP_PATH = "svp.app.path";

	/** Property key of the application's arguments, separated by spaces. */
	public static final String SVP_APP_ARG = "svp.app.arg";

	/** Property key of the end-sync setting: {@link #SVP_SYNCEND_END} ends the application when told to. */
	public static final String SVP_APP_SYNCEND = "svp.app.syncend";

	/** Property key of the live URL. */
	public static final String SVP_APP_LIVE_URL = "svp.app.liveurl";

	/** Property and POST parameter key of the ticket ID. */
	public static final String SVP_APP_TICKETID = "ticketID";

	/** Property and POST parameter key of the SVP global session. */
	public static final String SVP_APP_GLOBALID = "globalSessionID";

	/** POST parameter key of the status word. */
	public static final String SVP_APP_STS = "status";

	/** End-sync setting that ends the application when the live URL says so. */
	public static final String SVP_SYNCEND_END = "END";

	/** Status word: the application starts. */
	public static final String SVP_STS_START = "START";

	/** Status word: the application lives (also the answer that lets it go on). */
	public static final String SVP_STS_LIVE = "LIVE";

	/** Status word: the application ends. */
	public static final String SVP_STS_END = "END";

	/** Answer: the SVP session logged out. */
	public static final String SVP_STS_LOGOUT = "LOGOUT";

	/** Answer: the SVP web application failed. */
	public static final String SVP_STS_EXCEPTION = "EXCEPTION";

	/** Start command prefix: the application runs through the command interpreter. */
	public static final String[] execinitCmd = { "cmd", "/c" };

	/** Live notification period in milliseconds. */
	public static final long Live_Period = 5000;

}
