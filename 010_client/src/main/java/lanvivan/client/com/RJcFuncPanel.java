/*
 * Base panel of a main-window function. initInstance() asks the subclass for north, center and
 * south components and lays them out in a BorderLayout; showPanel() then fills in the data. The
 * panel holds the shared RJDataControl, through which getMsg() looks up end-status messages, and
 * logs through RJCom.putLog. endRequest() logs the error level and sends the enclosing window a
 * closing event, so shutdown takes the same path as the user closing it.
 */
package lanvivan.client.com;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import lanvivan.client.data.RJDataControl;
import lanvivan.client.data.RJDataMsg;

/**
 * Panel of a function of the main window, made by its class name with a public constructor
 * without arguments. A subclass builds its components with {@link #initInstance()}.
 */
public abstract class RJcFuncPanel extends RJcPanel {

	/** The data control. */
	protected RJDataControl m_DataControl = RJDataControl.getDataControl();

	/**
	 * Creates the panel.
	 */
	public RJcFuncPanel() {
		// The constructor builds nothing, so subclasses call initInstance() after their own fields
		// are set, and the create methods may use those fields.
		super(new BorderLayout());
	}

	/**
	 * Builds the panel: its north, center and south components, where there are.
	 */
	protected void initInstance() {
		JComponent north = createNorthComponent();
		if (north != null) {
			add(north, BorderLayout.NORTH);
		}
		// Unlike north and south, the center has no null check, so createCenterComponent() must
		// return a component.
		add(createCenterComponent(), BorderLayout.CENTER);
		JComponent south = createSouthComponent();
		if (south != null) {
			add(south, BorderLayout.SOUTH);
		}
	}

	/**
	 * Creates the north component.
	 *
	 * @return the component, or null for none
	 */
	protected JComponent createNorthComponent() {
		return null;
	}

	/**
	 * Creates the center component.
	 *
	 * @return the component
	 */
	protected abstract JComponent createCenterComponent();

	/**
	 * Creates the south component.
	 *
	 * @return the component, or null for none
	 */
	protected JComponent createSouthComponent() {
		return null;
	}

	/**
	 * Returns the window name: the guide key of the panel's title, or the title itself.
	 *
	 * @return the name
	 */
	public abstract String getWindowName();

	/**
	 * Shows the panel's data.
	 *
	 * @param init true at the first showing
	 * @return true when the data was shown
	 */
	public abstract boolean showPanel(boolean init);

	/**
	 * Returns the data control.
	 *
	 * @return the data control
	 */
	public RJDataControl getDataCtl() {
		return m_DataControl;
	}

	/**
	 * Returns the message of an end status of the data control.
	 *
	 * @param part part
	 * @param code code
	 * @return the message
	 */
	public RJDataMsg getMsg(Integer part, Integer code) {
		// Both arguments are unboxed, so a null part or code throws NullPointerException.
		return m_DataControl.getMsg(part.intValue(), code.intValue());
	}

	/**
	 * Logs a line.
	 *
	 * @param object name of the part that logs
	 * @param title title
	 * @param message message
	 * @param level 0 for a normal line, higher for detail
	 */
	public void putLog(String object, String title, String message, int level) {
		RJCom.putLog(object, title, message, level);
	}

	/**
	 * Asks for the end of the console after an error: closes its window as the user would.
	 *
	 * @param errLevel level of the error
	 */
	protected void endRequest(int errLevel) {
		putLog("[Func]", "[endRequest]", "level " + errLevel, 0);
		Window window = SwingUtilities.getWindowAncestor(this);
		if (window != null) {
			// Dispatching WINDOW_CLOSING runs the window's own closing listeners; a panel that is
			// not in a window only logs.
			window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
		}
	}
}
