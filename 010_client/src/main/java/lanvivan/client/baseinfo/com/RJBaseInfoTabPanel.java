/*
 * Base of the basic information tabs: it keeps the data supplier and gives subclasses an export
 * header line and a button factory.
 */
package lanvivan.client.baseinfo.com;

import java.text.SimpleDateFormat;
import java.util.Date;

import lanvivan.client.com.RJcButton;
import lanvivan.client.com.RJcGuide;
import lanvivan.client.com.RJcTabPanel;

/**
 * Tab panel of the basic information: it reads its data through a data supplier.
 */
public abstract class RJBaseInfoTabPanel extends RJcTabPanel {

	/** The data supplier. */
	protected final RJBaseInfoDataSupplier supplier;

	/**
	 * Creates the panel; the subclass builds it with {@link #initInstance()}.
	 *
	 * @param supplier the data supplier
	 */
	public RJBaseInfoTabPanel(RJBaseInfoDataSupplier supplier) {
		this.supplier = supplier;
	}

	/**
	 * Leaves the tab.
	 *
	 * @return true when the tab may be left
	 */
	public boolean chgTab() {
		// Always allows leaving; a subclass can override this to keep the user on the tab.
		return true;
	}

	/**
	 * Returns the head of the exported data: the screen's title and the time of the export.
	 *
	 * @return the head, ending with a line break
	 */
	protected String getExportHeader() {
		String title = RJcGuide.text(getWindowName());
		// Falls back to the raw window name when the guide has no text for it. The line is the
		// title, a comma and the local time as yyyy/MM/dd HH:mm:ss, in the same comma-separated
		// form as collectExportData.
		return (title == null ? getWindowName() : title) + ","
				+ new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()) + "\n";
	}

	/**
	 * Creates a button.
	 *
	 * @param key guide key of its text
	 * @return the button
	 */
	protected RJcButton newButton(String key) {
		return new RJcButton(key);
	}
}
