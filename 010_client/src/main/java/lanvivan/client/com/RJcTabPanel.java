/*
 * Function panel whose north is an RJcMainTitlePanel carrying a partition combo box that starts
 * hidden and is shown by setVisibleGLPRCmb().
 */
package lanvivan.client.com;

import javax.swing.JComponent;

/**
 * Panel of a function tab: its north is the main title, with the partition (GLPR) box, which
 * is hidden until shown.
 */
public abstract class RJcTabPanel extends RJcFuncPanel {

	/** The partition box. */
	private final RJcBaseComboBox glprCombo = new RJcBaseComboBox();

	/**
	 * Creates the main title of the window name, with the partition box.
	 *
	 * @return an {@link RJcMainTitlePanel}
	 */
	protected JComponent createNorthComponent() {
		String title = RJcGuide.text(getWindowName());
		// getWindowName() may be a guide key or a literal title; when the guide has no text for
		// it, the name itself is shown.
		RJcMainTitlePanel mainTitle = new RJcMainTitlePanel(title == null ? getWindowName() : title);
		glprCombo.setVisible(false);
		mainTitle.addExtra(glprCombo);
		return mainTitle;
	}

	/**
	 * Shows or hides the partition box.
	 *
	 * @param visible true to show it
	 */
	public void setVisibleGLPRCmb(boolean visible) {
		glprCombo.setVisible(visible);
	}
}
