package lanvivan.client.com.restoreview;

import javax.swing.tree.TreePath;

/**
 * Finds nodes in the tree it analyses.
 */
public interface TreeComponentParser extends ComponentParser {

	/**
	 * Returns the path of the analysed tree whose nodes match those of a path of another tree.
	 *
	 * @param path the path of the other tree
	 * @return the matching path, or null when there is none
	 */
	TreePath searchTreeNode(TreePath path);
}
