/*
 * Creates DefaultTableViewRestorer and DefaultTreeViewRestorer after the view state is set,
 * replaces each component's model, and calls restoreViewComponent to bring the state back. The
 * table test first matches the selected row by all its cell values; that fails once the row's
 * status changes. It then sets an RJComTableParser with PG as the key column, so the row is found
 * by that column alone. The tree test restores selection and expansion by node names even though a
 * sibling group was replaced.
 */
package lanvivan.client.com.restoreview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import lanvivan.client.com.RJComTableParser;

import org.junit.Test;

/**
 * A table's selection and column widths, and a tree's selection and expansion, are saved and
 * restored on the component rebuilt with new data.
 */
public class ViewRestorerTest {

	@Test
	public void restoresTableSelectionAndWidths() throws Exception {
		JTable table = new JTable(new DefaultTableModel(new Object[][] {{"1-1", "Normal"}, {"1-2", "Blocked"}}, new Object[] {"PG", "Status"}));
		table.setRowSelectionInterval(1, 1);
		table.getColumnModel().getColumn(0).setPreferredWidth(140);
		DefaultTableViewRestorer restorer = new DefaultTableViewRestorer(table);
		// Column width restoring is switched on with ALL_COLUMN_WIDTH_RESTORE. It is needed
		// because setModel rebuilds the columns at default widths, and the width of 140 must come
		// back.
		restorer.setRestoreMode(1 | DefaultTableViewRestorer.ALL_COLUMN_WIDTH_RESTORE);

		table.setModel(new DefaultTableModel(new Object[][] {{"1-0", "Normal"}, {"1-1", "Normal"}, {"1-2", "Blocked"}}, new Object[] {"PG", "Status"}));
		restorer.restoreViewComponent(table);
		// The 1-2 row moved from index 1 to index 2 because 1-0 was inserted before it, so it is
		// found by its content, not by its index.
		assertArrayEquals(new int[] {2}, table.getSelectedRows());
		assertEquals(140, table.getColumnModel().getColumn(0).getPreferredWidth());

		// a row that changed is not found by all its values, but is by the parser's key column
		table.setModel(new DefaultTableModel(new Object[][] {{"1-2", "Normal"}}, new Object[] {"PG", "Status"}));
		restorer.restoreViewComponent(table);
		assertEquals(0, table.getSelectedRowCount());
		RJComTableParser parser = new RJComTableParser();
		parser.setColumnToSearch(new String[] {"PG"});
		restorer.setComponentParser(parser);
		restorer.restoreViewComponent(table);
		assertArrayEquals(new int[] {0}, table.getSelectedRows());
	}

	@Test
	public void restoresTreeSelectionAndExpansion() throws Exception {
		JTree tree = new JTree(tree("1-1", "1-2"));
		// Row 0 is the root DKC, row 1 is group 1-1 and row 2 is group 1-2. Expanding 1-2 puts its
		// children at rows 3 and 4, so row 4 is its second LDEV.
		TreePath group = tree.getPathForRow(2);
		tree.expandPath(group);
		tree.setSelectionPath(tree.getPathForRow(4));
		assertEquals("1-2/00:00:01", path(tree.getSelectionPath()));
		DefaultTreeViewRestorer restorer = new DefaultTreeViewRestorer(tree);

		tree.setModel(new DefaultTreeModel(tree("1-0", "1-2")));
		// The new model starts collapsed, so row 2 (1-2 again, now after 1-0) is not expanded
		// before the restore.
		assertFalse(tree.isExpanded(tree.getPathForRow(2)));
		restorer.restoreViewComponent(tree);
		assertEquals("1-2/00:00:01", path(tree.getSelectionPath()));
		assertTrue(tree.isExpanded(tree.getSelectionPath().getParentPath()));
	}

	private static DefaultMutableTreeNode tree(String... groups) {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("DKC");
		for (String name : groups) {
			DefaultMutableTreeNode group = new DefaultMutableTreeNode(name);
			group.add(new DefaultMutableTreeNode("00:00:00"));
			group.add(new DefaultMutableTreeNode("00:00:01"));
			root.add(group);
		}
		return root;
	}

	private static String path(TreePath path) {
		return path.getPathComponent(1) + "/" + path.getLastPathComponent();
	}
}
