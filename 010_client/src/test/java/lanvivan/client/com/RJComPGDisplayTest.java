/*
 * Reads the scattered parity group info for group 1-2 through the data control's read call and
 * checks that it names group 1-1. Where a display exists, it then shows the info in RJComPGDisplay
 * and reads the dialog's table. The data check runs even headless; only the display part returns
 * early. The table is reached by a fixed path: the content pane's first child, then its second
 * child, then the component at (20, 40). Any change to the dialog's layout breaks this lookup.
 */
package lanvivan.client.com;

import static org.junit.Assert.assertEquals;

import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import lanvivan.client.data.RJDataControlStandIn;
import lanvivan.serversx.data.RJiPGIndex;
import lanvivan.serverux.dataimpl.DKCgetScatteredPGInfo;
import lanvivan.serverux.dataimpl.DKCgetScatteredPGInfo_IN;

import org.junit.Test;

/**
 * RAID concatenation: the array's parity groups concatenated with a group, read through the data
 * control and shown by RJComPGDisplay (with a display).
 */
public class RJComPGDisplayTest {

	@Test
	public void showsTheScatteredParityGroups() throws Exception {
		try (RJDataControlStandIn standIn = new RJDataControlStandIn()) {
			RJiPGIndex pg = new RJiPGIndex();
			pg.setIFB4(1);
			pg.setIPG(2);
			DKCgetScatteredPGInfo info = standIn.control.read(s -> (DKCgetScatteredPGInfo) s.getCmnData(new DKCgetScatteredPGInfo_IN(pg)));
			assertEquals(1, info.getObjPGIndex().length);
			assertEquals("1-1", info.getObjPGIndex()[0].getIFB4() + "-" + info.getObjPGIndex()[0].getIPG());
			if (GraphicsEnvironment.isHeadless()) {
				return;
			}
			JFrame frame = new JFrame();
			frame.setSize(800, 600);
			frame.setVisible(true);
			RJComPGDisplay display = new RJComPGDisplay(frame.getContentPane(), standIn.control, info);
			// Show is queued on the event thread while the test thread polls until the display is
			// showing.
			SwingUtilities.invokeLater(() -> display.Show());
			while (!display.isShowing()) {
				Thread.sleep(100);
			}
			JTable table = (JTable) ((javax.swing.JScrollPane) ((java.awt.Container) display.getContentPane().getComponent(0))
					.getComponent(1).getComponentAt(20, 40)).getViewport().getView();
			// Row 0 is the group asked for, 1-2, and row 1 is the group read back with it, 1-1.
			assertEquals("1 - 2", table.getValueAt(0, 0).toString());
			assertEquals("1 - 1", table.getValueAt(1, 0).toString());
			SwingUtilities.invokeAndWait(() -> display.setVisible(false));
			frame.dispose();
		}
	}
}
