/*
 * Shows the device health panel over the test data source and reads the four text columns of each
 * row of its list, checking their order. When a display is present, it then selects rows and opens
 * the Detail dialog to read what the dialog lists for them. detail fires the menu action on the
 * event thread and polls the open windows for the dialog, so the test thread never blocks the
 * Swing thread.
 */
package lanvivan.client.devicehealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import lanvivan.client.com.RJComCellDat;
import lanvivan.client.data.RJDataControlStandIn;

import org.junit.Test;

/**
 * Device health lists the array's REF codes, the latest first, and its Detail opens the dialog
 * with the faults' section, detail and location (with a display).
 */
public class RJDevHealthPanelTest {

	@Test
	public void listsRefCodesByDateAndShowsTheirDetail() throws Exception {
		// The data source is closed when the block ends, even when an assertion fails.
		try (RJDataControlStandIn standIn = new RJDataControlStandIn()) {
			RJDevHealthPanel panel = new RJDevHealthPanel();
			// showPanel must report success before the list is read.
			assertTrue(panel.showPanel(true));
			// The list field is read directly, which works because the test shares the panel's
			// package.
			JTable table = panel.m_StatHisList;
			List<String> rows = new ArrayList<String>();
			for (int r = 0; r < table.getRowCount(); r++) {
				rows.add(cell(table, r, 0) + " " + cell(table, r, 1) + " " + cell(table, r, 2) + " " + cell(table, r, 3));
			}
			// Rows come newest first; the first two are not complete and the third is.
			assertEquals(List.of("AC2301 Moderate Not Complete 2026/12/01 22:40:10",
					"602F1A Serious Not Complete 2026/11/20 13:05:42", "7FF102 Service Complete 2026/11/02 09:15:00"), rows);
			// Without a display the dialog cannot be shown, so only the list is checked.
			if (GraphicsEnvironment.isHeadless()) {
				return;
			}
			JFrame frame = new JFrame();
			frame.add(panel);
			// Selects rows 0 and 1 together, so the dialog must list both faults.
			table.setRowSelectionInterval(0, 1);
			String text = detail(panel);
			assertTrue(text, text.contains("Section:  Cache\nDetail:  A cache memory error was corrected.\nLocation:  CACHE-1"));
			assertTrue(text, text.contains("Section:  Drive\nDetail:  A drive was blocked.\nLocation:  DRIVE 0F/1A"));
			// With no row selected, the dialog shows nothing of the earlier selection.
			table.clearSelection();
			assertEquals("", detail(panel));
			frame.dispose();
		}
	}

	/** Chooses Detail, waits for the dialog and closes it; returns its text. */
	private static String detail(RJDevHealthPanel panel) throws Exception {
		// Posted with invokeLater because the dialog may hold the event thread while it shows; the
		// test thread keeps polling meanwhile.
		SwingUtilities.invokeLater(() -> panel.actionPerformed(new java.awt.event.ActionEvent(new JMenuItem("Detail"), 0, "")));
		RJDevHealthInfoDialog dialog = null;
		// Polls every 100 ms with no limit, so the test waits as long as it takes for a showing
		// RJDevHealthInfoDialog to appear.
		while (dialog == null) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w instanceof RJDevHealthInfoDialog && w.isShowing()) {
					dialog = (RJDevHealthInfoDialog) w;
				}
			}
		}
		String text = ((JTextArea) ((javax.swing.JScrollPane) dialog.getContentPane().getComponent(0)).getViewport().getView()).getText();
		final RJDevHealthInfoDialog shown = dialog;
		// Hides the dialog on the event thread. invokeAndWait returns only after that has run, so
		// the next detail call starts with the dialog closed.
		SwingUtilities.invokeAndWait(() -> shown.setVisible(false));
		return text;
	}

	private static String cell(JTable table, int row, int column) {
		// Each cell holds an RJComCellDat; a null user object reads as the text null.
		return String.valueOf(((RJComCellDat) table.getValueAt(row, column)).getUserObject());
	}
}
