/*
 * Button labelled with the guide text of its key, shown as "null" when the key is missing; its
 * action command is the key.
 */
package lanvivan.client.com;

import javax.swing.JButton;

/**
 * Button labelled with the guide's text of its key.
 */
public class RJcButton extends JButton {

	/**
	 * Creates the button.
	 *
	 * @param key guide key of its text, also its action command
	 */
	public RJcButton(String key) {
		super(String.valueOf(RJcGuide.text(key)));
		setFont(RJcConst.normalFont);
		setActionCommand(key);
	}
}
