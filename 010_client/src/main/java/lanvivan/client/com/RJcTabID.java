/*
 * Describes one function tab by its guide key and panel class name; RJcIDManager skips the tab
 * when isVisible() is false. Subclasses may set panelName later and override isVisible() with
 * isSVP() and isAdministrator(), which ask the shared RJDataControl.
 */
package lanvivan.client.com;

import lanvivan.client.data.RJDataControl;

/**
 * A function tab of the main window: its title's guide key and the class name of its panel.
 */
public class RJcTabID {

	/** Class name of the tab's panel. */
	protected String panelName;

	/** Guide key of the tab's title. */
	private final String key;

	/**
	 * Creates a tab whose subclass sets the panel's class name.
	 *
	 * @param key guide key of the title
	 */
	public RJcTabID(String key) {
		// With this constructor panelName stays null until a subclass sets it, and getPanelName()
		// returns null until then.
		this.key = key;
	}

	/**
	 * Creates a tab.
	 *
	 * @param key guide key of the title
	 * @param panelName class name of the panel
	 */
	public RJcTabID(String key, String panelName) {
		this(key);
		this.panelName = panelName;
	}

	/**
	 * Returns the guide key of the title.
	 *
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Returns the class name of the panel.
	 *
	 * @return the class name
	 */
	public String getPanelName() {
		return panelName;
	}

	/**
	 * Tells whether the tab is shown.
	 *
	 * @return true
	 */
	public boolean isVisible() {
		// Every tab is shown unless a subclass overrides this.
		return true;
	}

	/**
	 * Tells whether the console runs on the SVP.
	 *
	 * @return true on the SVP
	 */
	protected boolean isSVP() {
		return RJDataControl.getDataControl().getStartParamClass().isSVP();
	}

	/**
	 * Tells whether the user administers every partition.
	 *
	 * @return true for an administrator
	 */
	protected boolean isAdministrator() {
		return RJDataControl.getDataControl().getRMIObject().isAdministrator();
	}
}
