/*
 * Checks that RJPPKeyPanel reads the key data through the control and, with no key installed,
 * gives a one-line message list, no products, the plugin string and a capacity of "0.02".
 */
package lanvivan.client.ppkey;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import lanvivan.client.data.StandInControl;

import org.junit.Test;

/**
 * The licence key screen reads the array's keys: none is installed, and the list says so.
 */
public class RJPPKeyPanelTest {

	@Test
	public void listSaysNoKeyIsInstalled() throws Exception {
		try (StandInControl standIn = new StandInControl()) {
			RJPPKeyPanel panel = new RJPPKeyPanel(standIn.getControl());
			assertEquals(Arrays.asList("No licence key is installed."), panel.getKeyList());
			assertEquals(0, panel.getDisplayData().m_PPInfoList.size());
			assertEquals("83-01-01/00", panel.getDisplayData().m_strPlugin);
			assertEquals("0.02", panel.getDisplayData().m_strDeviceEquipped);
		}
	}
}
