/*
 * Drives RJBaseInfoPGPanel over the data control from RJDataControlStandIn. Choosing a folder
 * fills the group table, selecting a row enables Detail, and Detail fills the second table with
 * that group's LDEVs. The second test changes one LDEV's status in the shared ArrayState before
 * the panel reads it, and puts the status back in finally because every later test sees the same
 * ArrayState. It also checks RJBaseInfoPGPGElement on its own, with no server.
 */
package lanvivan.client.baseinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;

import lanvivan.client.baseinfo.pg.RJBaseInfoPGPGElement;
import lanvivan.client.baseinfo.pg.RJBaseInfoPGPanel;
import lanvivan.client.com.RJcButton;
import lanvivan.client.data.RJDataControlStandIn;
import lanvivan.serverux.dataimpl.DKCgetLDEVStatusByPG;
import stubs.array.ArrayState;

import org.junit.Test;

/**
 * The PG status lists the parity groups of a folder, a page at a time, and Detail lists the
 * selected group's LDEVs with their status; a group with an LDEV that is not normal is a warning.
 */
public class RJBaseInfoPGPanelTest {

	@Test
	public void listsParityGroupsByFolderAndTheirLDEVs() throws Exception {
		try (RJDataControlStandIn standIn = new RJDataControlStandIn()) {
			RJBaseInfoPGPanel panel = new RJBaseInfoPGPanel(); // as the main window's tab makes it
			panel.showPanel(true);
			List<JComboBox> combos = BaseInfoScreens.find(panel, JComboBox.class);
			JComboBox folders = combos.get(0);
			JComboBox pages = combos.get(1);
			List<JTable> tables = BaseInfoScreens.find(panel, JTable.class);
			// Detail is picked out by its text because the panel holds several RJcButtons.
			RJcButton detail = BaseInfoScreens.find(panel, RJcButton.class).stream()
					.filter(b -> b.getText().equals("Detail")).findFirst().get();
			assertEquals("----", folders.getSelectedItem().toString());
			assertEquals(0, tables.get(0).getRowCount());

			folders.setSelectedIndex(1);
			assertEquals("Folder 1", folders.getSelectedItem().toString());
			assertEquals(Arrays.asList("1-1 | Normal", "1-2 | Normal"), BaseInfoScreens.rows(tables.get(0)));
			// Both groups fit on one page, so the page combo reads 1 / 1 and is disabled.
			assertEquals("1 / 1", pages.getSelectedItem().toString());
			assertFalse(pages.isEnabled());
			// Detail stays disabled until a group row is selected.
			assertFalse(detail.isEnabled());

			tables.get(0).setRowSelectionInterval(0, 0);
			assertTrue(detail.isEnabled());
			detail.doClick();
			assertEquals(Arrays.asList("00:00:00 | Normal", "00:00:01 | Normal"), BaseInfoScreens.rows(tables.get(1)));

			// Switching to a folder with no groups empties both tables, so the LDEVs from the
			// earlier folder's Detail do not stay on screen.
			folders.setSelectedIndex(2);
			assertEquals(0, tables.get(0).getRowCount());
			assertEquals(0, tables.get(1).getRowCount());
		}
	}

	@Test
	public void groupWithAnLDEVNotNormalIsAWarningAndStatus9IsNot() throws Exception {
		Map<String, String> ldev = Map.of("SLDKC", "0", "SCU", "0", "SLDEV", "1");
		ArrayState.get().set("Ldevs", ldev, Map.of("ByLDEVStatus", "1"), ArrayState.AREA_BASIC);
		try (RJDataControlStandIn standIn = new RJDataControlStandIn()) {
			RJBaseInfoPGPanel panel = new RJBaseInfoPGPanel();
			panel.showPanel(true);
			// Index 1 is the folder holding groups 1-1 and 1-2. Its first row reads Warning
			// because of the LDEV status set above.
			BaseInfoScreens.find(panel, JComboBox.class).get(0).setSelectedIndex(1);
			assertEquals(Arrays.asList("1-1 | Warning (127)", "1-2 | Normal"),
					BaseInfoScreens.rows(BaseInfoScreens.find(panel, JTable.class).get(0)));
			assertTrue(BaseInfoScreens.find(panel, JLabel.class).stream().anyMatch(l -> l.getText().equals("Warning")));
		} finally {
			ArrayState.get().set("Ldevs", ldev, Map.of("ByLDEVStatus", "0"), ArrayState.AREA_BASIC);
		}
		DKCgetLDEVStatusByPG status = new DKCgetLDEVStatusByPG();
		status.setByLDEVStatus((byte) 9);
		// This is checked on the element alone, built without a server: a byte status of 9 still
		// reads Normal.
		assertEquals("Normal", new RJBaseInfoPGPGElement(status, null).getStatusText());
	}
}
