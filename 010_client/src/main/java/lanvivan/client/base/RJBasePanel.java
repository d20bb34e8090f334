/*
 * Builds the main window's content on top of the base panel class. The constructor creates the
 * banner labels and the menu row's buttons, wires Refresh and Exit, puts the tab bar above the
 * operation area and then calls initInstance. Selecting a tab runs makePanel, which swaps the
 * panel shown under the tab bar; the getters give the base class these components. The Help menu
 * is added to the base menu bar, and the vendor and version dialogs are made once and reused.
 */
package lanvivan.client.base;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;

import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import lanvivan.client.applet.RJTitleApplet;
import lanvivan.client.com.RJcFuncPanel;
import lanvivan.client.data.RJDataControl;
import lanvivan.serverux.data.RmiClassLibVersionSx;

/**
 * The main window's panel: banner, menus (Action, Function, Help), the buttons of the menu row,
 * the function tabs and the panel of the selected tab.
 */
public class RJBasePanel extends RJbBasePanel {

	/** Image of the Refresh menu item. */
	public static final String REFRESH_IMG = "refresh.png";

	/** Image of the Exit menu item. */
	public static final String EXIT_IMG = "exit.png";

	private final JLabel statusLamp;
	private final JLabel lockIcon;
	private final JLabel userLabel;
	private final JLabel user;
	private final JButton basicInfoButton;
	private final JButton refreshButton;
	private final JButton exitButton;
	private final JButton auditButton;
	private final JToggleButton modifyButton;
	private final JPanel operationPanel = new JPanel(new BorderLayout());

	/** Panel of the selected tab, or null. */
	private RJcFuncPanel funcPanel;

	/**
	 * Creates the panel.
	 *
	 * @param app the applet that shows it
	 */
	public RJBasePanel(RJTitleApplet app) {
		m_App = app;
		banner_Name = new String[] {"", "", ""};
		startTab = "";
		statusLamp = new JLabel(getGuideIcon("Base/StatusLamp"));
		lockIcon = new JLabel(getGuideIcon("Base/Lock"));
		userLabel = new JLabel(getGuideText("Base/User"));
		// The user shown comes from the data control's start parameters, so the data control must
		// already exist when this panel is built.
		user = new JLabel(RJDataControl.getDataControl().getStartParamClass().getUser());
		basicInfoButton = new BaseButton(this, "Base/BasicInfo");
		refreshButton = new BaseButton(this, "Base/Refresh");
		// Refresh acts only on the selected tab's panel, calling showPanel with false, whereas a
		// newly selected panel gets true; with no tab panel it does nothing.
		refreshButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (funcPanel != null) {
					funcPanel.showPanel(false);
				}
			}
		});
		exitButton = new BaseButton(this, "Base/Exit");
		exitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Exit goes through the applet, which disposes the frame.
				m_App.appExit();
			}
		});
		auditButton = new BaseButton(this, "Base/Audit");
		modifyButton = new BaseToggleButton(this, "Base/Modify");
		operationPanel.add(idManager.getTabBar(), BorderLayout.NORTH);
		// initInstance runs last, once every component field and the tab bar are in place, so the
		// getters it may reach return the components rather than null.
		initInstance();
	}

	/**
	 * Adds the Help menu (vendor, help page, version) to the menu bar.
	 */
	protected JMenuBar createMenuBar() {
		// The Help menu is appended after the menus the base class builds, so it is the last one
		// on the bar.
		JMenuBar menuBar = super.createMenuBar();
		BaseMenu help = new BaseMenu(this, "Base/MenuHelp");
		BaseMenuItem vender = new BaseMenuItem(this, "Base/MenuVender");
		vender.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showVenderDlg();
			}
		});
		help.add(vender);
		BaseMenuItem helpPage = new BaseMenuItem(this, "Base/MenuVenderHelp");
		helpPage.addActionListener(new VenderHelpAction(this));
		help.add(helpPage);
		BaseMenuItem version = new BaseMenuItem(this, "Base/MenuVersion");
		version.addActionListener(new VersionDlgMenuAction(this));
		help.add(version);
		menuBar.add(help);
		return menuBar;
	}

	/**
	 * Starts the panel: selects the start tab.
	 */
	public void startUp() {
		super.startUp();
	}

	/**
	 * Shows the panel of the selected tab.
	 *
	 * @param e the tab's item event, whose item is the tab's model
	 */
	protected void makePanel(ItemEvent e) {
		// Deselection events from the old tab are ignored, so each tab change builds exactly one
		// panel.
		if (e.getStateChange() != ItemEvent.SELECTED) {
			return;
		}
		if (funcPanel != null) {
			// The old panel is removed before the new one is made, so the centre holds one panel
			// at most; if newInstance gives null, only the tab bar remains.
			operationPanel.remove(funcPanel);
		}
		funcPanel = newInstance(((ButtonModel) e.getItem()).getActionCommand());
		if (funcPanel != null) {
			operationPanel.add(funcPanel, BorderLayout.CENTER);
			funcPanel.showPanel(true);
		}
		// The children changed after layout, so revalidate lays them out again and repaint clears
		// what the old panel drew.
		operationPanel.revalidate();
		operationPanel.repaint();
	}

	/**
	 * Shows the vendor dialog.
	 */
	public void showVenderDlg() {
		if (venderDlg == null) {
			// The dialog is made once, on the window that holds this panel, and that window must
			// be a Frame for the cast to work.
			venderDlg = new RJbVenderInfoDialog((Frame) SwingUtilities.getWindowAncestor(this));
		}
		((RJbVenderInfoDialog) venderDlg).showPanel();
		// showPanel runs before pack, so each showing is sized to what the dialog then holds.
		venderDlg.pack();
		venderDlg.setLocationRelativeTo(this);
		venderDlg.setVisible(true);
	}

	/**
	 * Shows the version dialog: the version of the console's server classes.
	 */
	public void showVesionDlg() {
		if (versionDlg == null) {
			// The message is built only on the first call, from the guide text, a colon, the class
			// version and the revision in brackets; later calls reshow the same dialog.
			RmiClassLibVersionSx version = new RmiClassLibVersionSx();
			JOptionPane pane = new JOptionPane(getGuideText("Base/Version") + " : " + version.strRmiClassVersion
					+ "(" + version.strIRev + ")", JOptionPane.INFORMATION_MESSAGE);
			versionDlg = pane.createDialog(this, getGuideText("Base/MenuVersion"));
		}
		versionDlg.setVisible(true);
	}

	protected JLabel getStatusLamp() {
		return statusLamp;
	}

	protected JLabel getUserLabel() {
		return userLabel;
	}

	protected JLabel getUser() {
		return user;
	}

	protected JButton getBasicInfoButton() {
		return basicInfoButton;
	}

	protected JButton getRefreshButton() {
		return refreshButton;
	}

	protected JToggleButton getModifyButton() {
		return modifyButton;
	}

	protected JButton getExitButton() {
		return exitButton;
	}

	protected JPanel getOperationPanel() {
		return operationPanel;
	}

	protected JLabel getLockIcon() {
		return lockIcon;
	}

	protected JButton getAuditoButton() {
		return auditButton;
	}

	/**
	 * Returns the OEM type detail; the console is told none, so the default banner is shown.
	 */
	protected int getOEMTypeDetail() {
		return 0;
	}

	protected int getVenderID() {
		// The vendor id also comes from the data control's start parameters.
		return RJDataControl.getDataControl().getStartParamClass().getVenderID();
	}
}
