/*
 * Runs the console as an applet whose init and start split the work: init stores the connection
 * result in a field and builds the main panel, and start later uses that result and the frame.
 * Order matters here. The data control is created before the panel, because the panel's
 * constructor reads it through RJDataControl.getDataControl(). setParent must supply the frame
 * before start, which shows it and passes it to the error dialog.
 */
package lanvivan.client.applet;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import lanvivan.client.base.RJBasePanel;
import lanvivan.client.com.RJComDialog;
import lanvivan.client.com.RJcGuide;
import lanvivan.client.data.RJDataControl;
import lanvivan.client.data.RJDataMsg;
import lanvivan.client.data.RJDataStartParam;

/**
 * The web console's applet: init creates the data control, connects it to the management
 * server and builds the main panel; start shows the frame, starts the panel and, when the
 * connection failed, shows why.
 */
public class RJTitleApplet extends Applet {

	/** True while the main window starts. */
	public static volatile boolean startFlag;

	/** True when the applet runs in a frame of its own. */
	public boolean isStandalone;

	/** The frame that shows the applet. */
	private JFrame frame;

	/** The data control. */
	private RJDataControl dataControl;

	/** Whether the data control is connected. */
	private boolean connected;

	/** The main panel. */
	private RJBasePanel basePanel;

	/**
	 * Sets the frame that shows the applet.
	 *
	 * @param frame the frame
	 */
	public void setParent(JFrame frame) {
		this.frame = frame;
	}

	/**
	 * Creates the data control, connects it and builds the main panel.
	 */
	public void init() {
		dataControl = RJDataControl.createDataControl(new RJDataStartParam());
		// A failed connect does not stop init; the result is kept so that start can show the end
		// status's message.
		connected = dataControl.connect();
		setLayout(new BorderLayout());
		basePanel = new RJBasePanel(this);
		add(basePanel, BorderLayout.CENTER);
	}

	/**
	 * Shows the frame, starts the main panel and shows a failed connection's message.
	 */
	public void start() {
		// startFlag is raised only around showing the frame and the panel's start-up, and it is
		// lowered before any error dialog appears.
		startFlag = true;
		frame.setVisible(true);
		basePanel.startUp();
		startFlag = false;
		if (!connected) {
			ArrayList<Integer> status = dataControl.getEndStatus();
			// The first two entries of the end status select the message that is shown.
			RJDataMsg msg = dataControl.getMsg(status.get(0).intValue(), status.get(1).intValue());
			Object[] options = {RJcGuide.text("Base/OK")};
			RJComDialog.show(frame, msg, JOptionPane.ERROR_MESSAGE, options, options[0]);
		}
	}

	/**
	 * Ends the console: closes the frame, whose listener saves the settings and ends the program.
	 */
	public void appExit() {
		frame.dispose();
	}
}
