/*
 * Holds one static helper that opens a non-modal window beside a frame and refreshes its heap
 * figures from a Swing timer.
 */
package lanvivan.client.openldevguard.utility;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.Timer;

/**
 * Helpers about the running Java VM.
 */
public final class RuntimeUtilities {

	private RuntimeUtilities() {
	}

	/**
	 * Shows a small window beside a frame with the heap in use and the heap's size, renewed each
	 * second.
	 *
	 * @param parent the frame
	 */
	public static void showHeapSizeWindow(JFrame parent) {
		final JDialog window = new JDialog(parent, "Heap", false);
		final JLabel label = new JLabel();
		window.getContentPane().add(label);
		ActionListener update = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Runtime runtime = Runtime.getRuntime();
				// The figures are whole KB: with a total of 67108864 bytes and 20971520 free, the
				// label reads " 45056 KB / 65536 KB ".
				long total = runtime.totalMemory() / 1024;
				label.setText(" " + (total - runtime.freeMemory() / 1024) + " KB / " + total + " KB ");
				// Repacked on each update, because the label's width changes as the numbers
				// change.
				window.pack();
			}
		};
		// Run once at once, so the label has text and the window has a size before it is shown.
		update.actionPerformed(null);
		// The Swing timer fires on the event thread every 1000 ms.
		new Timer(1000, update).start();
		// Puts the window's left edge at the parent's right edge, level with the parent's top.
		window.setLocation(parent.getX() + parent.getWidth(), parent.getY());
		window.setVisible(true);
	}
}
