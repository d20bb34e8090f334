/*
 * JDialog owned by a frame, which passes the owner and modality on. With modal set to true,
 * setVisible(true) blocks the caller until the dialog closes.
 */
package lanvivan.client.com;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * Base of the dialogs that are shown over a frame.
 */
public class RJComModalDialog extends JDialog {

	/**
	 * Creates the dialog.
	 *
	 * @param owner the frame
	 * @param modal whether it blocks the frame
	 */
	public RJComModalDialog(Frame owner, boolean modal) {
		super(owner, modal);
	}
}
