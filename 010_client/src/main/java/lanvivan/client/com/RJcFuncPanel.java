package lanvivan.client.com;

import java.awt.BorderLayout;

import javax.swing.JComponent;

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
		super(new BorderLayout());
	}

	/**
	 * Builds the panel: its center component.
	 */
	protected void initInstance() {
		add(createCenterComponent(), BorderLayout.CENTER);
	}

	/**
	 * Creates the center component.
	 *
	 * @return the component
	 */
	protected abstract JComponent createCenterComponent();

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
}
