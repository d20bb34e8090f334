/*
 * Shows a message of the data control in a modal option dialog under the guide's dialog title.
 */
package lanvivan.client.com;

import java.awt.Component;

import javax.swing.JOptionPane;

import lanvivan.client.data.RJDataMsg;

/**
 * Shows messages of the data control.
 */
public final class RJComDialog {

	private RJComDialog() {
	}

	/**
	 * Shows a message with its icon and buttons, and waits for a button.
	 *
	 * @param parent component the dialog is shown over
	 * @param msg the message
	 * @param messageType JOptionPane message type
	 * @param options texts of the buttons
	 * @param initialValue the button with the focus
	 * @return index of the button pressed, JOptionPane.CLOSED_OPTION when closed
	 */
	public static int show(Component parent, RJDataMsg msg, int messageType, Object[] options, Object initialValue) {
		// Because options supplies the buttons, the result is an index into options. The icon
		// comes from the message, and the title is RJComDef.DlgTitle.
		return JOptionPane.showOptionDialog(parent, msg.getMessage(), RJComDef.DlgTitle, JOptionPane.DEFAULT_OPTION,
				messageType, msg.getIconClass(), options, initialValue);
	}
}
