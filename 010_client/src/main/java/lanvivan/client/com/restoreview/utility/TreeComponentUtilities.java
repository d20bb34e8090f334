/*
 * Helpers that the tree restorers use to snapshot a tree of DefaultMutableTreeNodes as a detached
 * copy, reset its expansion, and open a saved node again. Both the copy and the collapse walk the
 * model recursively, so their call depth follows the tree's depth.
 */
package lanvivan.client.com.restoreview.utility;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Helpers of the tree view restorers.
 */
public final class TreeComponentUtilities {

	private TreeComponentUtilities() {
	}

	/**
	 * Copies a tree of {@link DefaultMutableTreeNode}s: new nodes with the same user objects, all
	 * collapsed, and the tree's root settings.
	 *
	 * @param tree the tree
	 * @return the copy
	 */
	public static JTree createCopyTree(JTree tree) {
		// The root must be a DefaultMutableTreeNode; any other node type fails this cast.
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
		JTree copy = new JTree(new DefaultTreeModel(copyNode(root)));
		copy.setRootVisible(tree.isRootVisible());
		copy.setShowsRootHandles(tree.getShowsRootHandles());
		copy.getSelectionModel().setSelectionMode(tree.getSelectionModel().getSelectionMode());
		return copy;
	}

	private static DefaultMutableTreeNode copyNode(DefaultMutableTreeNode node) {
		// The new nodes share the user objects rather than clones, and those objects are what
		// DefaultTreeComponentParser compares when it maps a path back.
		DefaultMutableTreeNode copy = new DefaultMutableTreeNode(node.getUserObject(), node.getAllowsChildren());
		for (int i = 0; i < node.getChildCount(); i++) {
			copy.add(copyNode((DefaultMutableTreeNode) node.getChildAt(i)));
		}
		return copy;
	}

	/**
	 * Collapses every node of a tree, the deepest first; a hidden root stays expanded so that
	 * its children stay shown.
	 *
	 * @param tree the tree
	 */
	public static void collapseAllNodes(JTree tree) {
		TreeModel model = tree.getModel();
		if (model.getRoot() != null) {
			collapse(tree, new TreePath(model.getRoot()));
		}
	}

	private static void collapse(JTree tree, TreePath path) {
		Object node = path.getLastPathComponent();
		TreeModel model = tree.getModel();
		// Children are collapsed before their parent, because collapsing only the parent would
		// leave the descendants marked expanded and they would reopen with it.
		for (int i = 0; i < model.getChildCount(node); i++) {
			collapse(tree, path.pathByAddingChild(model.getChild(node, i)));
		}
		// A root path has no parent, so a hidden root is skipped here.
		if (path.getParentPath() != null || tree.isRootVisible()) {
			tree.collapsePath(path);
		}
	}

	/**
	 * Tells whether the last node of a path is a leaf.
	 *
	 * @param path the path
	 * @return true for a leaf
	 */
	public static boolean isLeafNodeForTreePath(TreePath path) {
		Object node = path.getLastPathComponent();
		// Nodes that are not TreeNodes are never reported as leaves.
		return node instanceof TreeNode && ((TreeNode) node).isLeaf();
	}

	/**
	 * Opens a node: expands it, or, for a leaf, expands its parents so that it is shown.
	 *
	 * @param tree the tree
	 * @param path the node's path
	 */
	public static void expandNode(JTree tree, TreePath path) {
		// JTree does not expand a leaf, so for a leaf its ancestors are expanded instead, which
		// brings the node into view.
		if (tree.getModel().isLeaf(path.getLastPathComponent())) {
			tree.makeVisible(path);
		} else {
			tree.expandPath(path);
		}
	}
}
