/*
 * Builds a PathTreePanel over a StandInControl, takes the first product under the tree's root, and
 * checks its target ports and paths through their table models. Disconnect and check change the
 * path's NStatus in the shared ArrayState at once. After disconnect, the product and port are
 * fetched again to read the refreshed elements. Port parameter changes are only marked as modified
 * until ChangeTargetPortParamData.applyParam writes them. The last step sets the queue depth back
 * to 8 so later tests see the earlier state.
 */
package lanvivan.client.exdevice.pathoperation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import lanvivan.client.com.RJcTableModel;
import lanvivan.client.data.StandInControl;
import lanvivan.client.exdevice.com.AbstractElement;
import lanvivan.client.exdevice.data.ChangeTargetPortParamData;

import org.junit.Test;

import stubs.array.ArrayState;

/**
 * The path tree shows the external product, its target ports and their paths; disconnect, check
 * and the target ports' settings reach the array.
 */
public class PathTreePanelTest {

	private static final AbstractElement.DetailType ALL = AbstractElement.DetailType.ALL;

	@Test
	public void showsPathsAndChangesThem() throws Exception {
		try (StandInControl standIn = new StandInControl()) {
			PathTreePanel panel = new PathTreePanel();
			ExternalProductElement product = product(panel);
			assertEquals("VENDOR EXTARRAY 20001", product.getName());
			// An array because the product's methods take several ports; only the first port is
			// used here.
			FibreTargetPortElement[] ports = {(FibreTargetPortElement) product.getChildAt(0)};
			assertEquals(2, product.getChildCount());
			assertEquals("50060E8020000001", ports[0].getName());
			// The port is a leaf, so its paths are read from its table model rather than from
			// child nodes.
			assertTrue(ports[0].isLeaf());
			RJcTableModel targets = product.getTableModel(ALL);
			assertEquals(2, targets.getRowCount());
			assertEquals("Normal", targets.getValueAt(0, 1));
			assertEquals("8", targets.getValueAt(0, 3));
			RJcTableModel paths = ports[0].getTableModel(ALL);
			assertEquals(2, paths.getRowCount());
			assertEquals("CL2-A", paths.getValueAt(0, 0).toString());

			assertTrue(product.canDisconnectPaths(ports));
			assertFalse(product.canCheckPaths(ports));
			product.requestDisconnectPaths(ports);
			assertEquals("1", path("50060e8020000001").get("NStatus"));
			product = product(panel);
			ports[0] = (FibreTargetPortElement) product.getChildAt(0);
			assertEquals("Disconnect", ports[0].toStringPortStatus());
			assertFalse(product.canDisconnectPaths(ports));
			assertTrue(product.canCheckPaths(ports));
			product.requestCheckPaths(ports);
			assertEquals("0", path("50060e8020000001").get("NStatus"));

			product.requestChangeWWNParameters(ports, 16, 30, 2);
			assertTrue(product.isModify() && ports[0].isModify());
			// The queue depth is still 8 here because requestChangeWWNParameters only records the
			// change; applyParam, returning 0, writes the values.
			assertEquals("8", path("50060e8020000001").get("NQDepth"));
			assertEquals(0, ChangeTargetPortParamData.applyParam());
			assertEquals("16", path("50060e8020000001").get("NQDepth"));
			assertEquals("30", path("50060e8020000001").get("NIoTov"));
			assertEquals("2", path("50060e8020000001").get("NPathWatch"));
			assertFalse(product.isModify());
			// Puts the queue depth back to its earlier value of 8 and applies it, so the shared
			// ArrayState is left as the test found it.
			product.requestChangeWWNParameters(ports, 8, 15, 1);
			assertEquals(0, ChangeTargetPortParamData.applyParam());
		}
	}

	private static ExternalProductElement product(PathTreePanel panel) {
		return (ExternalProductElement) ((AbstractElement) panel.getTree().getModel().getRoot()).getChildAt(0);
	}

	/**
	 * Matches the WWN in lower case, as ArrayState holds it, while the tree shows it in upper
	 * case. Returns null when no path matches.
	 */
	private static Map<String, String> path(String wwn) {
		for (Map<String, String> path : ArrayState.get().list("ExternalPaths")) {
			if (path.get("ByExtWWN").equals(wwn)) {
				return path;
			}
		}
		return null;
	}
}
