/*
 * Tab descriptor for the AOU base-information tab: the title comes from a guide key, and the panel
 * class is resolved by name into the static panelClass that every instance shares.
 */
package lanvivan.client.baseinfo.aou;

import lanvivan.client.baseinfo.com.RJBaseInfoDef;
import lanvivan.client.com.RJcTabID;

public class RJBaseInfoAOUTabID extends RJcTabID implements RJBaseInfoDef {

	public RJBaseInfoAOUTabID() {
		super("BasicInfo/TITLE_AOU");
		if (panelClass == null) {
			panelClass = loadClass("lanvivan.client.baseinfo.aou.RJBaseInfoAOUPanel");
		}
		panelName = panelClass.getName();
	}

	public boolean isVisible() {
		// the tab is always hidden; the computed value is not used
		boolean visible = false;
		if (isSVP() || isAdministrator()) {
			visible = true;
		}
		return false;
	}

	static Class panelClass = null;
	/**
	 * A ClassNotFoundException is rethrown as NoClassDefFoundError, an Error, so the constructor
	 * needs no checked exception.
	 */
	static Class loadClass(String className) {
		Class classObject = null;

		try {
			classObject = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
		return classObject;
	}
}
