/*
 * Checks that RJBaseInfoAOUTabID reports itself not visible, then builds the panel directly over
 * the data control from RJDataControlStandIn. It reads the panel's combos and tables with
 * BaseInfoScreens. Selecting the second radio button changes which combos are shown, so the pool
 * combo is looked up again before a pool is chosen. The Admin system property is set for the whole
 * test and cleared in finally so it does not carry into other tests.
 */
package lanvivan.client.baseinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JTable;

import lanvivan.client.baseinfo.aou.RJBaseInfoAOUPanel;
import lanvivan.client.baseinfo.aou.RJBaseInfoAOUTabID;
import lanvivan.client.baseinfo.com.RJBaseInfoDataSupplier;
import lanvivan.client.data.RJDataControlStandIn;

import org.junit.Test;

/**
 * The AOU tab stays hidden from the main window; its panel, made as its code allows, lists the
 * virtual volumes of a CU or a pool and the pool's volumes.
 */
public class RJBaseInfoAOUPanelTest {

	@Test
	public void listsVirtualAndPoolVolumes() throws Exception {
		System.setProperty("Admin", "1");
		try (RJDataControlStandIn standIn = new RJDataControlStandIn()) {
			assertFalse(new RJBaseInfoAOUTabID().isVisible());
			RJBaseInfoAOUPanel panel = new RJBaseInfoAOUPanel(new RJBaseInfoDataSupplier(standIn.control));
			panel.showPanel(true);
			List<JTable> tables = BaseInfoScreens.find(panel, JTable.class);
			List<JComboBox> combos = BaseInfoScreens.find(panel, JComboBox.class);
			assertEquals("LDKC 00", combos.get(0).getSelectedItem().toString());
			assertEquals("CU 00", combos.get(1).getSelectedItem().toString());
			assertEquals(Arrays.asList("00:00:03 | 625 | 8192.00 MB | -"), BaseInfoScreens.rows(tables.get(0)));
			assertEquals(0, tables.get(1).getRowCount());

			// The combos are found again after the switch because find returns only visible
			// components. After the switch, the first visible combo is the pool list rather than
			// the LDKC list.
			BaseInfoScreens.find(panel, JRadioButton.class).get(1).setSelected(true);
			JComboBox pools = BaseInfoScreens.find(panel, JComboBox.class).get(0);
			assertEquals(Arrays.asList("----", "Pool 0"), Arrays.asList(pools.getItemAt(0).toString(), pools.getItemAt(1).toString()));
			pools.setSelectedIndex(1);
			assertEquals(Arrays.asList("00:00:03 | 625 | 8192.00 MB | -"), BaseInfoScreens.rows(tables.get(0)));
			assertEquals(Arrays.asList("00:00:02 | 625 | 2048.00 MB | 1-2"), BaseInfoScreens.rows(tables.get(1)));
		} finally {
			System.clearProperty("Admin");
		}
	}
}
