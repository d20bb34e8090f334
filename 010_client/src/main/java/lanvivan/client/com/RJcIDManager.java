/*
 * Builds one toggle button and one radio menu item for each visible RJcTabID, and the two share a
 * ButtonModel so they show and change the same selection. All models join one ButtonGroup, so
 * selecting one deselects the rest. Every change is relayed to the listener set by
 * setItemListener() while the parent shows the wait cursor. The latest createManager() result is
 * kept in a static field for getManager().
 */
package lanvivan.client.com;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;

/**
 * Keeps the function tabs of the main window: each visible tab is a button of the tab bar and
 * an item of the Function menu; both share one model, whose action command is the tab's panel
 * class name. Selecting a tab tells the item listener, while the parent shows the wait cursor.
 */
public class RJcIDManager {

	/** The manager of the main window. */
	private static RJcIDManager manager;

	/** The Function menu. */
	private final JMenu menu = new JMenu();

	/** The tab bar. */
	private final JPanel tabBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));

	/** The tabs' group. */
	private final ButtonGroup group = new ButtonGroup();

	/** The parent component. */
	private Component parent;

	/** The listener of the tabs' selection. */
	private ItemListener itemListener;

	private RJcIDManager(RJcTabID[] ids) {
		menu.setFont(RJcConst.normalFont);
		ItemListener relay = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// Events that arrive before setItemListener() are ignored and do not touch the
				// cursor.
				if (itemListener != null) {
					RJCom.waitCursor(parent);
					try {
						// A switch between tabs gives two events, DESELECTED for the old tab and
						// SELECTED for the new, and each is wrapped here; the cursor is restored
						// even when the listener throws.
						itemListener.itemStateChanged(e);
					} finally {
						RJCom.defCursor(parent);
					}
				}
			}
		};
		for (RJcTabID id : ids) {
			if (!id.isVisible()) {
				continue;
			}
			String title = String.valueOf(RJcGuide.text(id.getKey()));
			JToggleButton tab = new JToggleButton(title);
			tab.setFont(RJcConst.normalFont);
			ButtonModel model = tab.getModel();
			// The panel class name is stored on the model as its action command, the value
			// initSelectedID() matches.
			model.setActionCommand(id.getPanelName());
			model.addItemListener(relay);
			group.add(tab);
			JMenuItem item = new JRadioButtonMenuItem(title);
			item.setFont(RJcConst.normalFont);
			// Giving the item the tab's model keeps the menu and the tab bar in step and puts the
			// item in the same group.
			item.setModel(model);
			tabBar.add(tab);
			menu.add(item);
		}
	}

	/**
	 * Creates the manager of the main window.
	 *
	 * @param ids the function tabs
	 * @return the manager
	 */
	public static synchronized RJcIDManager createManager(RJcTabID[] ids) {
		manager = new RJcIDManager(ids);
		return manager;
	}

	/**
	 * Returns the manager of the main window.
	 *
	 * @return the manager
	 */
	public static synchronized RJcIDManager getManager() {
		return manager;
	}

	/**
	 * Sets the parent component.
	 *
	 * @param parent the parent
	 */
	public void setParent(Component parent) {
		this.parent = parent;
	}

	/**
	 * Sets the listener of the tabs' selection.
	 *
	 * @param listener the listener
	 */
	public void setItemListener(ItemListener listener) {
		this.itemListener = listener;
	}

	/**
	 * Returns the Function menu.
	 *
	 * @return the menu
	 */
	public JMenuItem getMenuItem() {
		return menu;
	}

	/**
	 * Returns the tab bar.
	 *
	 * @return the tab bar
	 */
	public JComponent getTabBar() {
		return tabBar;
	}

	/**
	 * Selects the tab of a panel.
	 *
	 * @param panelName class name of the tab's panel
	 */
	public void initSelectedID(String panelName) {
		for (Component c : tabBar.getComponents()) {
			// Every component of the tab bar is cast, so only tabs may be added to the panel
			// returned by getTabBar().
			JToggleButton tab = (JToggleButton) c;
			if (panelName.equals(tab.getModel().getActionCommand())) {
				// Selecting goes through the shared model, so the relay and the listener run when
				// the tab was not already selected; a null name throws.
				tab.setSelected(true);
			}
		}
	}
}
