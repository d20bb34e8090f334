/*
 * Maps a path taken from another tree, such as a saved copy, onto the tree set by
 * setAnalysisComponent, so the same nodes can be found again after that tree was rebuilt.
 * searchTreeNode walks down this tree's model from its root. At each depth it looks among the
 * current node's children for the one that same() equals the path's node at that depth. It returns
 * a TreePath of this tree's own nodes, and until a tree is set every search gives null.
 */
package lanvivan.client.com.restoreview;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Finds in a tree the path whose nodes, from the root down, equal those of a path of another
 * tree: nodes are equal when their user objects are (else their texts).
 */
public class DefaultTreeComponentParser implements TreeComponentParser {

	private JTree tree;

	public synchronized void setAnalysisComponent(Component component) throws UnsupportedComponentException {
		if (!(component instanceof JTree)) {
			throw new UnsupportedComponentException("Any components other than 'javax.swing.JTree' are not supported.");
		}
		tree = (JTree) component;
	}

	public Component getAnalysisComponent() {
		return tree;
	}

	public TreePath searchTreeNode(TreePath path) {
		if (tree == null || path == null) {
			return null;
		}
		TreeModel model = tree.getModel();
		Object node = model.getRoot();
		Object[] nodes = path.getPath();
		if (node == null || !same(node, nodes[0])) {
			return null;
		}
		TreePath found = new TreePath(node);
		for (int depth = 1; depth < nodes.length; depth++) {
			Object child = null;
			// Takes the first matching child and never backtracks, so with two equal siblings only
			// the first one's subtree is searched.
			for (int i = 0; i < model.getChildCount(node) && child == null; i++) {
				if (same(model.getChild(node, i), nodes[depth])) {
					child = model.getChild(node, i);
				}
			}
			if (child == null) {
				return null;
			}
			node = child;
			found = found.pathByAddingChild(node);
		}
		return found;
	}

	private static boolean same(Object a, Object b) {
		if (a instanceof DefaultMutableTreeNode && b instanceof DefaultMutableTreeNode) {
			Object ua = ((DefaultMutableTreeNode) a).getUserObject();
			Object ub = ((DefaultMutableTreeNode) b).getUserObject();
			return ua == null ? ub == null : ua.equals(ub);
		}
		// Mixed or non-DefaultMutableTreeNode pairs compare by text, so a null node matches only a
		// node whose text is "null".
		return String.valueOf(a).equals(String.valueOf(b));
	}
}
