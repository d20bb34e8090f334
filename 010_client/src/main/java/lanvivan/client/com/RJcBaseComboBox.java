/*
 * Combo box that uses the screens' normal font, RJcConst.normalFont.
 */
package lanvivan.client.com;

import javax.swing.JComboBox;

/**
 * Combo box of the screens.
 */
public class RJcBaseComboBox extends JComboBox<Object> {

	/**
	 * Creates an empty combo box.
	 */
	public RJcBaseComboBox() {
		setFont(RJcConst.normalFont);
	}
}
