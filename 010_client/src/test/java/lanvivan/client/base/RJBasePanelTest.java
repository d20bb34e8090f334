/*
 * Opens RJBasePanel in a visible frame and drives its vendor and version dialogs through the Swing
 * event thread. Each dialog is opened with invokeLater, so the test thread stays free to poll for
 * it with await. The test then reads the dialog and closes it on the event thread before opening
 * the next one. The helpers walk component trees recursively: texts collects the labels that were
 * laid out, and button finds a button by its text.
 */
package lanvivan.client.base;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import lanvivan.client.data.RJDataControl;
import lanvivan.client.data.RJDataStartParam;

import org.junit.Assume;
import org.junit.Test;

/**
 * The main panel's vendor and version dialogs open (needs a display).
 */
public class RJBasePanelTest {

	@Test
	public void vendorAndVersionDialogsOpen() throws Exception {
		// The test is skipped, not failed, where there is no display, because a JFrame cannot be
		// created headless.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		RJDataControl.createDataControl(new RJDataStartParam());
		JFrame frame = new JFrame();
		// A one-element array lets the lambda on the event thread hand the panel back to the test
		// thread, and invokeAndWait returns only after it is set.
		RJBasePanel[] panel = new RJBasePanel[1];
		SwingUtilities.invokeAndWait(() -> {
			panel[0] = new RJBasePanel(null);
			frame.getContentPane().add(panel[0]);
			frame.pack();
			frame.setVisible(true);
		});
		try {
			// The dialog is opened with invokeLater rather than invokeAndWait. If the dialog is
			// modal, invokeAndWait would not return until the dialog closed, and the test would
			// never reach await.
			SwingUtilities.invokeLater(panel[0]::showVenderDlg);
			JDialog vendor = await("Vendor");
			String texts = texts(vendor);
			assertTrue(texts, texts.contains("|Vendor|Storage vendor|Web Page|http://localhost/|Help Page|http://localhost/help/|"));
			SwingUtilities.invokeAndWait(() -> button(vendor, "Close").doClick());

			SwingUtilities.invokeLater(panel[0]::showVesionDlg);
			JDialog version = await("Version");
			JOptionPane pane = (JOptionPane) version.getContentPane().getComponent(0);
			assertTrue(String.valueOf(pane.getMessage()).equals("WebConsole version : 09-00-00(00)"));
			SwingUtilities.invokeAndWait(() -> version.setVisible(false));
		} finally {
			frame.dispose();
		}
	}

	/**
	 * Polls up to 100 times, 100 ms apart, which is about ten seconds, for a showing JDialog whose
	 * title matches exactly. If none appears, it fails the test with an AssertionError naming the
	 * title.
	 */
	private static JDialog await(String title) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
					return (JDialog) w;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog " + title);
	}

	/**
	 * The result starts with '|' and each label text is followed by '|'. A nested container's
	 * result drops its own leading '|' so the separators do not double: label A followed by a
	 * panel holding B gives "|" + "A|" + "B|" = "|A|B|".
	 */
	private static String texts(Container container) {
		StringBuilder texts = new StringBuilder("|");
		for (Component c : container.getComponents()) {
			if (c instanceof JLabel && c.getHeight() > 0) { // the texts shown
				texts.append(((JLabel) c).getText()).append('|');
			} else if (c instanceof Container) {
				texts.append(texts((Container) c).substring(1));
			}
		}
		return texts.toString();
	}

	private static JButton button(Container container, String text) {
		for (Component c : container.getComponents()) {
			if (c instanceof JButton && text.equals(((JButton) c).getText())) {
				return (JButton) c;
			}
			// The search is depth first, so a match inside an earlier child container wins over a
			// later sibling. It returns null when no button anywhere carries the text.
			JButton b = c instanceof Container ? button((Container) c, text) : null;
			if (b != null) {
				return b;
			}
		}
		return null;
	}
}
