/*
 * Runs RJComSuperMsgDlg's Show on a separate thread, because Show returns the pressed button's
 * code only after a button is pressed. Meanwhile the test checks the title, message and icon, then
 * presses OK on the event thread.
 */
package lanvivan.client.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import lanvivan.client.data.RJDataMsg;

import org.junit.Assume;
import org.junit.Test;

/**
 * RJComSuperMsgDlg shows a message and tells the button pressed (needs a display).
 */
public class RJComSuperMsgDlgTest {

	@Test
	public void showsAMessage() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		JFrame frame = new JFrame();
		RJDataMsg msg = new RJDataMsg(9100, 9, "The pool is deleted. Continue?");
		RJComSuperMsgDlg dialog = new RJComSuperMsgDlg(frame, true, msg);
		// A one-element array lets the shower thread pass back its result. The value stays -1 if
		// Show has not returned within the five seconds of the join.
		int[] pressed = {-1};
		Thread shower = new Thread(() -> pressed[0] = dialog.Show());
		shower.start();
		while (!dialog.isShowing()) {
			Thread.sleep(100);
		}
		assertEquals("WebConsole", dialog.getTitle());
		assertEquals("The pool is deleted. Continue?", dialog.messageField.getText());
		assertSame(msg.getIconClass(), dialog.iconLabel.getIcon());
		SwingUtilities.invokeAndWait(() -> dialog.okButton.doClick());
		shower.join(5000);
		assertEquals(JOptionPane.OK_OPTION, pressed[0]);
		frame.dispose();
	}
}
