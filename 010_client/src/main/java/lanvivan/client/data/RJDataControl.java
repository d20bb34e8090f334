/*
 * Wraps the console's RMI session with the storage management server. connect looks up the control
 * object in the registry named by the start parameters, checks the licence and installs the server
 * object. After that, requests go through request(), which raises the doing flag, runs the call,
 * records the end status and failure text, and lowers the flag again. Callers then read the
 * outcome with getEndStatus or getMsg, and a thread can wait for a running request with waitDC.
 * createDataControl keeps one instance per running console in a static field.
 */
package lanvivan.client.data;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import lanvivan.client.com.RJcGuide;
import lanvivan.common.RCobj_interface_CheckRet;
import lanvivan.serverux.data.RmiControlObj;
import lanvivan.serverux.data.RmiObj_09_00_00;
import lanvivan.serverux.data.SANRmiException;
import lanvivan.serverux.data.SanRmiMultiDKCUtility;

/**
 * The web console's data control: it reaches the array's management server through the control
 * object of the registry that the start parameters name, and keeps the end status of its last
 * request ({part, code}, {0, 0} when it succeeded).
 */
public class RJDataControl {

	/** Part of a failed connection to the management server. */
	public static final int PART_CONNECT = 1;

	/** Part of a failed read of the management server. */
	public static final int PART_READ = 2;

	/**
	 * Shared by every data control; connection failures are logged at warning level.
	 */
	private static final Logger LOGGER = Logger.getLogger("lanvivan.client.data");

	/** The data control of the running console. */
	private static RJDataControl dataControl;

	/** Start parameters. */
	private final RJDataStartParam startParam;

	/** The management server's server object, null until connected. */
	private RmiObj_09_00_00 server;

	/** End status of the last request. */
	private final ArrayList<Integer> endStatus = new ArrayList<Integer>();

	/** Text of the last failure, null after a success. */
	private String failure;

	/** Tells whether a request runs. */
	private final RJDataControlDoing doing = new RJDataControlDoing();

	/** The rights read by the last {@link #getLPRControler()}. */
	private RJDataLPRControler lprControler;

	/** The answer of the last {@link #getDataInfEx(Object)}. */
	private Object dataInfExData;

	/** The changes to apply. */
	private final ArrayList<Object> applyData = new ArrayList<Object>();

	/** The ports' channel adapters, from the last {@link #getPortPart()}. */
	private final RJDataChange changeTbl = new RJDataChange();

	/**
	 * Creates the data control.
	 *
	 * @param startParam start parameters
	 */
	public RJDataControl(RJDataStartParam startParam) {
		this.startParam = startParam;
		// A fresh control reports success until a request fails.
		setEndStatus(0, 0, null);
	}

	/**
	 * Creates the data control of the running console.
	 *
	 * @param startParam start parameters
	 * @return the data control
	 */
	public static synchronized RJDataControl createDataControl(RJDataStartParam startParam) {
		// Each call replaces the instance that getDataControl returns; earlier references keep the
		// old one.
		dataControl = new RJDataControl(startParam);
		return dataControl;
	}

	/**
	 * Returns the data control of the running console.
	 *
	 * @return the data control, null before it is created
	 */
	public static synchronized RJDataControl getDataControl() {
		return dataControl;
	}

	/**
	 * Returns the start parameters.
	 *
	 * @return the start parameters
	 */
	public RJDataStartParam getStartParamClass() {
		return startParam;
	}

	/**
	 * Returns the rights of the user.
	 *
	 * @return the rights
	 */
	public RJDataLPRControler getRMIObject() {
		// Builds a new rights object from the Admin start parameter on each call, without
		// contacting the server.
		return new RJDataLPRControler(startParam.isAdministrator());
	}

	/**
	 * Connects to the management server: looks up its control object, has it check the licence
	 * and looks up the server object under the bind name it answers. On failure the end status
	 * is {@link #PART_CONNECT} with the server's error code (-1 when the server was not reached).
	 *
	 * @return true when connected
	 */
	public boolean connect() {
		try {
			Registry registry = LocateRegistry.getRegistry(startParam.getHost(), startParam.getRMIPort());
			RmiControlObj control = (RmiControlObj) registry.lookup(SanRmiMultiDKCUtility.makeLookupPath(""));
			// The SVP start parameter is sent as 1 or 0, and the answer names the binding of the
			// server object to use.
			RCobj_interface_CheckRet check = control.checkLicenseSx(startParam.getUser(),
					startParam.getPassword(), startParam.isSVP() ? 1 : 0, startParam.getHost(), "");
			// The server object is looked up in the same registry, and setServer also resets the
			// end status.
			setServer((RmiObj_09_00_00) registry.lookup(check.getStrRegBindName()));
			return true;
		} catch (SANRmiException e) {
			// A server-side error keeps the server's code and English text; any other failure,
			// such as a lookup or network error, is recorded with code -1.
			setEndStatus(PART_CONNECT, e.getErrCode(), e.getErrMsgEn());
		} catch (Exception e) {
			setEndStatus(PART_CONNECT, -1, e.toString());
		}
		// On failure the server object installed earlier, if any, is left in place.
		LOGGER.log(Level.WARNING, "connection to the management server failed: " + failure);
		return false;
	}

	/**
	 * Takes the server object that the licence check leads to.
	 *
	 * @param server the server object
	 */
	void setServer(RmiObj_09_00_00 server) {
		this.server = server;
		setEndStatus(0, 0, null);
	}

	/**
	 * Returns the end status of the last request.
	 *
	 * @return {part, code} as Integers, {0, 0} after a success
	 */
	public ArrayList<Integer> getEndStatus() {
		// Returns a copy, so callers cannot alter the recorded status.
		return new ArrayList<Integer>(endStatus);
	}

	/**
	 * Returns the message of an end status: the text of its part ("Message/part" of the guide),
	 * the part and code, and the text of the last failure.
	 *
	 * @param part part
	 * @param code code
	 * @return the message, of level 0 for {0, 0}, else 9
	 */
	public RJDataMsg getMsg(int part, int code) {
		// Looks up the part's text in the guide and falls back to the generic error text when the
		// part has none.
		String text = RJcGuide.text("Message/" + part);
		if (text == null) {
			text = RJcGuide.text("Message/Error");
		}
		// valueOf keeps a missing fallback text from failing; it is written as "null".
		StringBuilder message = new StringBuilder(String.valueOf(text));
		// Part 2, code 17 and the failure text "timeout" give "<text> (2-17)" followed by a line
		// with "timeout".
		message.append(" (").append(part).append('-').append(code).append(')');
		// The failure text belongs to the last request, whatever part and code are passed in.
		if (failure != null) {
			message.append('\n').append(failure);
		}
		// Only {0, 0} yields level 0, which RJDataMsg shows with the information icon; anything
		// else is level 9.
		return new RJDataMsg(code, part == 0 && code == 0 ? 0 : 9, message.toString());
	}

	/**
	 * Returns what tells whether a request runs.
	 *
	 * @return the doing flag
	 */
	public RJDataControlDoing getControlDoing() {
		return doing;
	}

	/**
	 * Reads the user's rights, see {@link #getLPRControlerData()}.
	 */
	public void getLPRControler() {
		// Does not touch the server; it only caches the rights and reports success.
		lprControler = getRMIObject();
		setEndStatus(0, 0, null);
	}

	/**
	 * Returns the rights the last {@link #getLPRControler()} read.
	 *
	 * @return the rights
	 */
	public RJDataLPRControler getLPRControlerData() {
		return lprControler;
	}

	/**
	 * Waits until the running request ends; the end status then tells how it ended.
	 */
	public void waitDC() {
		// Busy-waits with yields on the volatile flag and returns at once when no request runs;
		// only request() lowers the flag.
		while (doing.getDoing()) {
			Thread.yield();
		}
	}

	/**
	 * Reads the ports, their attributes and the channel adapters from the server.
	 *
	 * @return the ports
	 * @throws RJDataException when not connected or a read fails
	 */
	public RJDataPortPart getPortPart() throws RJDataException {
		// Unlike request(), this method throws instead of setting the end status, and it does not
		// raise the doing flag.
		if (server == null) {
			throw new RJDataException(PART_CONNECT, -1, "not connected", null);
		}
		try {
			RJDataPortPart part = new RJDataPortPart(server.getPortInfoDetail(), server.getPortAttributeInfoDetail(),
					server.getCHAInfoDetail());
			// Installs the same adapter array in the change table, so RJDataChange and the
			// returned part share it.
			changeTbl.setCHAInfoDetail(part.getCHAInfoDetail());
			return part;
		} catch (SANRmiException e) {
			throw new RJDataException(PART_READ, e.getErrCode(), e.getErrMsgEn(), e);
		} catch (Exception e) {
			throw new RJDataException(PART_READ, -1, e.toString(), e);
		}
	}

	/**
	 * Asks the server a common data request; the answer is {@link #getDataInfExData()}, and the
	 * end status is {@link #PART_READ} with the server's code when it fails.
	 *
	 * @param input the request
	 */
	public void getDataInfEx(Object input) {
		// The answer is assigned inside the call, so a failed request leaves the previous answer
		// in place.
		request(() -> dataInfExData = server.getCmnData(input));
	}

	/**
	 * Makes a request of the server and sets the end status: {0, 0}, {@link #PART_CONNECT} when
	 * not connected, else {@link #PART_READ} with the server's code.
	 */
	private void request(Callable<?> call) {
		// The flag is raised before the connection check, so waitDC also waits through a request
		// that fails at once.
		doing.setDoing(true);
		try {
			if (server == null) {
				throw new RJDataException(PART_CONNECT, -1, "not connected", null);
			}
			// The call's return value is ignored; callers capture their results inside the lambda.
			call.call();
			setEndStatus(0, 0, null);
		} catch (RJDataException e) {
			// A not-connected failure keeps its own part and code, {1, -1}.
			setEndStatus(e.getErrPart(), e.getErrCode(), e.getMessage());
		} catch (SANRmiException e) {
			setEndStatus(PART_READ, e.getErrCode(), e.getErrMsgEn());
		} catch (Exception e) {
			setEndStatus(PART_READ, -1, e.toString());
		} finally {
			// The flag is lowered whatever the outcome, so waitDC does not hang after a failed
			// request.
			doing.setDoing(false);
		}
	}

	/**
	 * Returns the answer of the last {@link #getDataInfEx(Object)}.
	 *
	 * @return the answer
	 */
	public Object getDataInfExData() {
		return dataInfExData;
	}

	/**
	 * A read of the management server's server object.
	 *
	 * @param <T> the type of its answer
	 */
	public interface Read<T> {

		/**
		 * Reads.
		 *
		 * @param server the server object
		 * @return the answer
		 * @throws Exception when the read fails
		 */
		T read(RmiObj_09_00_00 server) throws Exception;
	}

	/**
	 * Reads from the management server and sets the end status as {@link #getDataInfEx(Object)}
	 * does.
	 *
	 * @param read the read
	 * @param <T> the type of its answer
	 * @return the answer, or null when the read failed
	 */
	@SuppressWarnings("unchecked")
	public <T> T read(Read<T> read) {
		// A one-element holder lets the lambda hand out the answer, since a lambda cannot assign a
		// local variable.
		Object[] answer = new Object[1];
		request(() -> answer[0] = read.read(server));
		// Stays null when the server was not reached or the read threw.
		return (T) answer[0];
	}

	/**
	 * Returns the changes to apply.
	 *
	 * @return the changes, to be cleared and filled by the caller
	 */
	public ArrayList<Object> getApplyData() {
		return applyData;
	}

	/**
	 * Adds a change to apply.
	 *
	 * @param change the change
	 */
	public void setObject(Object change) {
		applyData.add(change);
	}

	/**
	 * Sends the changes to apply to the server, all at once, and clears them when it took them;
	 * the end status is {@link #PART_READ} with the server's code when it refused them.
	 */
	public void applyData() {
		request(() -> {
			// A copy is sent and the list is cleared only after the server returns, so refused
			// changes stay queued for another try.
			server.setAllMethods(new ArrayList<Object>(applyData));
			applyData.clear();
			return null;
		});
	}

	/**
	 * Tells whether the array's ports are checked against their channel adapters (start
	 * parameter HM=1).
	 *
	 * @return true when they are
	 */
	public boolean isHM() {
		// Read from the system property on each call, like the start parameters.
		return "1".equals(System.getProperty("HM"));
	}

	/**
	 * Returns the table of the ports' channel adapters.
	 *
	 * @return the table, filled by {@link #getPortPart()}
	 */
	public RJDataChange getChangeTbl() {
		return changeTbl;
	}

	private void setEndStatus(int part, int code, String failure) {
		// The list always holds exactly two entries, the part and then the code.
		endStatus.clear();
		endStatus.add(Integer.valueOf(part));
		endStatus.add(Integer.valueOf(code));
		this.failure = failure;
	}
}
