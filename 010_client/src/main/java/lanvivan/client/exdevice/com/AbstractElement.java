/*
 * Base of the tree nodes and table rows of the external device screens, implementing Swing's
 * TreeNode over a child list built lazily. The first query that needs children (getChildElements
 * or any TreeNode method) makes an empty list and lets the subclass fill it through
 * createChildElements and addChildElement. clearChildElements drops the list so the next query
 * builds it again. Children inherit the parent's tree panel, which fireStateChanged notifies of
 * changes.
 */
package lanvivan.client.exdevice.com;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;

import lanvivan.client.com.RJcElement;
import lanvivan.client.com.RJcTableModel;
import lanvivan.client.exdevice.event.ElementEvent;

/**
 * An element of the external device screens: a node of their tree and a row of their tables.
 * Its children are created on first demand ({@link #createChildElements(DetailType)}).
 */
public abstract class AbstractElement extends RJcElement implements TreeNode {

	/**
	 * What the children of an element are asked for.
	 */
	public enum DetailType {
		/** All children. */
		ALL
	}

	/** The tree panel that shows the element, set on the children it creates. */
	protected transient AbstractTreePanel treePanel;

	private String name;
	private AbstractElement parent;
	/**
	 * Null until children are first asked for. addChildElement needs it non-null, so it works only
	 * from within createChildElements or after a query has built the list.
	 */
	private List<AbstractElement> children;

	/**
	 * Creates the children of the element with {@link #addChildElement(Integer, AbstractElement)}.
	 *
	 * @param details what the children are asked for
	 */
	public abstract void createChildElements(DetailType details);

	/**
	 * Tells whether the element limits what is shown of it.
	 *
	 * @return true when it does
	 */
	public abstract boolean hasDisplayLimitation();

	/**
	 * Returns the element's icon.
	 *
	 * @param expanded whether its node is expanded
	 * @return the icon
	 */
	public abstract Icon getIcon(boolean expanded);

	/**
	 * Returns the element's name.
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the element's name.
	 *
	 * @param name the name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Sets the tree panel that shows the element.
	 *
	 * @param treePanel the panel
	 */
	public void setTreePanel(AbstractTreePanel treePanel) {
		this.treePanel = treePanel;
	}

	/**
	 * Adds a child element.
	 *
	 * @param index its position, null to add it at the end
	 * @param child the child
	 */
	public void addChildElement(Integer index, AbstractElement child) {
		child.parent = this;
		// The panel is copied at the time of adding, so a child added before the parent's panel is
		// set keeps a null panel, and its fireStateChanged does nothing.
		child.treePanel = treePanel;
		// A null index appends. With three children, index 1 inserts between the first two and
		// index 3 is the same as appending; an index above the size throws
		// IndexOutOfBoundsException.
		children.add(index == null ? children.size() : index.intValue(), child);
	}

	/**
	 * Returns the children, created on the first call.
	 *
	 * @param details what they are asked for
	 * @return the children
	 */
	public AbstractElement[] getChildElements(DetailType details) {
		// Only the first call's details value reaches createChildElements. Later calls return the
		// same children whatever they ask for, until clearChildElements is called.
		if (children == null) {
			children = new ArrayList<AbstractElement>();
			createChildElements(details);
		}
		return children.toArray(new AbstractElement[0]);
	}

	/**
	 * Drops the children, so that the next demand creates them anew.
	 */
	public void clearChildElements() {
		children = null;
	}

	/**
	 * Returns the table of the element's details.
	 *
	 * @param details what they are asked for
	 * @return the table model, null when the element has none
	 */
	public RJcTableModel getTableModel(DetailType details) {
		return null;
	}

	/**
	 * Tells the tree panel of a change of the element.
	 *
	 * @param id the event's id, see {@link ElementEvent}
	 */
	protected void fireStateChanged(int id) {
		// With no panel set, the change goes unreported.
		if (treePanel != null) {
			treePanel.elementStateChanged(new ElementEvent(this, id));
		}
	}

	/** {@inheritDoc} */
	public TreeNode getChildAt(int childIndex) {
		return getChildElements(DetailType.ALL)[childIndex];
	}

	/** {@inheritDoc} */
	public int getChildCount() {
		// getChildCount, getIndex and children all build the children on first use, so a JTree
		// merely asking about a node triggers createChildElements.
		return getAllowsChildren() ? getChildElements(DetailType.ALL).length : 0;
	}

	/** {@inheritDoc} */
	public TreeNode getParent() {
		return parent;
	}

	/** {@inheritDoc} */
	public int getIndex(TreeNode node) {
		return getAllowsChildren() ? Arrays.asList(getChildElements(DetailType.ALL)).indexOf(node) : -1;
	}

	/** {@inheritDoc} */
	public boolean getAllowsChildren() {
		return true;
	}

	/** {@inheritDoc} */
	public boolean isLeaf() {
		// The leaf test counts the children, so it builds them too; a node is a leaf only when
		// building gives none.
		return getChildCount() == 0;
	}

	/** {@inheritDoc} */
	public Enumeration<? extends TreeNode> children() {
		return Collections.enumeration(getAllowsChildren()
				? Arrays.asList(getChildElements(DetailType.ALL)) : new ArrayList<AbstractElement>());
	}

	/**
	 * Returns the element's name, as its tree node shows it.
	 *
	 * @return the name
	 */
	public String toString() {
		return name;
	}
}
