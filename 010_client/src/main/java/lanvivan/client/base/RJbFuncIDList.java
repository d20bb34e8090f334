/*
 * Builds the list of function tabs anew on every call. The tab classes named in the table are made
 * by reflection in table order, and the device health tab is always appended last.
 */
package lanvivan.client.base;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import lanvivan.client.com.RJcTabID;

/**
 * The function tabs of the main window: those with a tab class of their own, made by name
 * (left out when the class is missing), and device health.
 */
public final class RJbFuncIDList {

	private static final Logger LOGGER = Logger.getLogger("lanvivan.client.base");

	/** Tab classes. */
	private static final String[] TAB_CLASSES = {
		"lanvivan.client.baseinfo.pg.RJBaseInfoPGTabID",
		"lanvivan.client.baseinfo.aou.RJBaseInfoAOUTabID",
	};

	private RJbFuncIDList() {
	}

	/**
	 * Returns the function tabs.
	 *
	 * @return the tabs
	 */
	public static RJcTabID[] getFuncIDList() {
		List<RJcTabID> ids = new ArrayList<RJcTabID>();
		for (String name : TAB_CLASSES) {
			try {
				// Each class needs a public no-argument constructor; a missing or failing class is
				// logged at INFO and its tab is skipped, so the list can be shorter than the
				// table.
				ids.add((RJcTabID) Class.forName(name).getConstructor().newInstance());
			} catch (ReflectiveOperationException | LinkageError e) {
				LOGGER.log(Level.INFO, "no tab " + name + ": " + e);
			}
		}
		ids.add(new RJcTabID("DevHealth/Title", "lanvivan.client.devicehealth.RJDevHealthPanel"));
		return ids.toArray(new RJcTabID[0]);
	}
}
