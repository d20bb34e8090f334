/*
 * Shows the external products and their target ports in a tree next to a detail table. Selecting a
 * node asks that element for its table model, installs it and applies each column's preferred
 * width. Product and port elements fill their rows into two models this panel owns and hands out
 * through getSharedTableDataModel. refreshTree drops the root's children and empties both shared
 * models. Elements report child creation through elementStateChanged, which switches the wait
 * cursor.
 */
package lanvivan.client.exdevice.pathoperation;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.util.function.Function;

import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;

import lanvivan.client.com.RJcElement;
import lanvivan.client.com.RJcTableModel;
import lanvivan.client.exdevice.com.AbstractElement;
import lanvivan.client.exdevice.com.AbstractTableColumnInfo;
import lanvivan.client.exdevice.com.AbstractTableDataModel;
import lanvivan.client.exdevice.com.AbstractTreePanel;
import lanvivan.client.exdevice.com.CustomizableCellData;
import lanvivan.client.exdevice.com.Guidance;
import lanvivan.client.exdevice.com.TableColumnInfo;
import lanvivan.client.exdevice.data.ProductInfo;
import lanvivan.client.exdevice.data.TargetPortManager;
import lanvivan.client.exdevice.event.ElementEvent;
import lanvivan.client.exdevice.icon.IconManager;

/**
 * The path screen: the tree of the external products and their Fibre Channel target ports, and
 * the table of the selected element's details (a product's target ports, a target port's
 * paths).
 */
public class PathTreePanel extends AbstractTreePanel {

	private static final long serialVersionUID = 1L;

	private final transient ProductListElement root = new ProductListElement();
	/**
	 * The true flag makes the model ask each node's getAllowsChildren to decide leaves, so a
	 * PhysicalPathElement, which returns false, shows without an expand handle.
	 */
	private final DefaultTreeModel treeModel = new DefaultTreeModel(root, true);
	private final JTree tree;
	private final JTable table = new JTable();
	/**
	 * One model shared by the target port tables of every product. Its columns read
	 * FibreTargetPortElement rows through column(), and DeviceStatusColumnInfo supplies the status
	 * column.
	 */
	private final AbstractTableDataModel targetTableModel = new AbstractTableDataModel() {
		private static final long serialVersionUID = 1L;

		public TableColumnInfo[] getColumnInfos() {
			// The target column shows the collapsed icon and sorts by name. The last three turn
			// numbers into text: a queue depth of 32 becomes "32".
			return new TableColumnInfo[] {
				column(LocalGuidance.HEADER_TARGET, e -> cell(e.getName(), e.getIcon(false), e.getName())),
				new DeviceStatusColumnInfo(),
				column(LocalGuidance.HEADER_PATHSETTINGS, e -> e.toStringPathSettings()),
				column(LocalGuidance.HEADER_QDEPTH, e -> String.valueOf(e.getQDepth())),
				column(LocalGuidance.HEADER_IOTOV, e -> String.valueOf(e.getIOTOV())),
				column(LocalGuidance.HEADER_PATHWATCH, e -> String.valueOf(e.getPathWatch()))};
		}
	};
	/**
	 * One model shared by the path tables of every target port: the array's port and the path's
	 * status.
	 */
	private final AbstractTableDataModel pathTableModel = new AbstractTableDataModel() {
		private static final long serialVersionUID = 1L;

		public TableColumnInfo[] getColumnInfos() {
			return new TableColumnInfo[] {new ExternalPortColumnInfo(), new DeviceStatusColumnInfo()};
		}
	};

	/**
	 * Creates the screen; it shows Fibre Channel target ports.
	 */
	public PathTreePanel() {
		setLayout(new BorderLayout());
		// Sets the process-wide view type every time a panel is created; because it is static, it
		// holds whatever was set last.
		ViewType.setCurrentViewType(ViewType.FIBRE);
		root.setTreePanel(this);
		tree = new JTree(treeModel);
		tree.setCellRenderer(new DefaultTreeCellRenderer() {
			private static final long serialVersionUID = 1L;

			public Component getTreeCellRendererComponent(JTree t, Object value, boolean sel, boolean expanded,
					boolean leaf, int row, boolean focus) {
				// Calls the default renderer first for the text, colours and selection look, then
				// replaces only the icon. Nodes that are not elements keep the default icon.
				super.getTreeCellRendererComponent(t, value, sel, expanded, leaf, row, focus);
				if (value instanceof AbstractElement) {
					// Each element picks its icon by expanded state; a path with an abnormal
					// status gets the overlay icon.
					setIcon(((AbstractElement) value).getIcon(expanded));
				}
				return this;
			}
		});
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				Object node = e.getPath().getLastPathComponent();
				RJcTableModel model = ((AbstractElement) node).getTableModel(AbstractElement.DetailType.ALL);
				// A node without details gets an empty DefaultTableModel, which clears the table
				// instead of leaving the previous node's rows.
				table.setModel(model != null ? (TableModel) model : new DefaultTableModel());
				if (model instanceof AbstractTableDataModel) {
					TableColumnInfo[] infos = ((AbstractTableDataModel) model).getColumnInfos();
					for (int i = 0; i < infos.length; i++) {
						// Widths are applied by index, so the column model must list columns in
						// the order getColumnInfos returns them. This runs after setModel, which
						// has rebuilt the columns.
						table.getColumnModel().getColumn(i).setPreferredWidth(infos[i].getColumnWidth());
					}
				}
			}
		});
		// Draws CustomizableCellData cells as their toString text plus their icon, aligned left;
		// null gives an empty cell with no icon.
		table.setDefaultRenderer(CustomizableCellData.class, new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			protected void setValue(Object value) {
				setText(value == null ? "" : value.toString());
				setIcon(value == null ? null : ((CustomizableCellData) value).getIcon());
				setHorizontalAlignment(SwingConstants.LEFT);
			}
		});
		// Clicking a header sorts the rows; a new sorter is made each time a model is set.
		table.setAutoCreateRowSorter(true);
		// With auto resize off, the widths set on selection hold, and wider content scrolls
		// sideways in the scroll pane.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), new JScrollPane(table)), BorderLayout.CENTER);
	}

	/**
	 * Returns the tree.
	 *
	 * @return the tree
	 */
	public JTree getTree() {
		return tree;
	}

	/**
	 * Returns the table of the selected element's details.
	 *
	 * @return the table
	 */
	public JTable getTable() {
		return table;
	}

	/**
	 * Returns the table of a product's target ports.
	 *
	 * @param product the product's element
	 * @return the table model
	 */
	public AbstractTableDataModel getSharedTableDataModel(AbstractElement product) {
		// The argument is ignored: every product gets the same model instance.
		return targetTableModel;
	}

	/**
	 * Returns the table of a target port's paths.
	 *
	 * @return the table model
	 */
	public AbstractTableDataModel getSharedTableDataModel() {
		return pathTableModel;
	}

	/** Reads the products anew and shows them. */
	public void refreshTree() {
		root.clearChildElements();
		// Tells the tree its whole structure changed, so it drops the nodes it had drawn. The
		// shared tables are then emptied so that no stale ports or paths remain.
		treeModel.reload();
		targetTableModel.removeAll();
		pathTableModel.removeAll();
	}

	/** Shows the wait cursor while an element creates its children. */
	public void elementStateChanged(ElementEvent event) {
		// Any id other than CREATE_CHILDELEMENT_STARTED restores the default cursor, so an ENDED
		// event always undoes a STARTED one.
		setCursor(Cursor.getPredefinedCursor(event.getID() == ElementEvent.CREATE_CHILDELEMENT_STARTED
				? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
	}

	private static CustomizableCellData cell(String text, Icon icon, Object sortObject) {
		CustomizableCellData data = new CustomizableCellData();
		data.setText(text);
		data.setIcon(icon);
		data.setSortableObject(sortObject);
		return data;
	}

	/**
	 * Wraps a getter of FibreTargetPortElement as a column. The header's identity decides the
	 * layout: HEADER_TARGET gets width 170 and the CustomizableCellData class, so the custom
	 * renderer draws it; every other header gets width 80 and String.
	 */
	private static TableColumnInfo column(final Guidance header, final Function<FibreTargetPortElement, Object> value) {
		return new AbstractTableColumnInfo() {
			public Object getCellData(RJcElement element) {
				return element instanceof FibreTargetPortElement ? value.apply((FibreTargetPortElement) element) : null;
			}

			public Guidance getColumnGuidance() {
				return header;
			}

			public int getColumnWidth() {
				return header == LocalGuidance.HEADER_TARGET ? 170 : 80;
			}

			public Class getColumnClass() {
				return header == LocalGuidance.HEADER_TARGET ? CustomizableCellData.class : String.class;
			}
		};
	}

	/** The root of the tree: the external products. */
	private static final class ProductListElement extends AbstractElement {

		public void createChildElements(DetailType details) {
			ProductInfo[] products = TargetPortManager.getInstance().getProductList();
			// A failed read gives null products, which the loop condition turns into no children
			// rather than an exception.
			for (int i = 0; products != null && i < products.length; i++) {
				addChildElement(null, new ExternalProductElement(products[i]));
			}
		}

		public boolean hasDisplayLimitation() {
			return false;
		}

		public Icon getIcon(boolean expanded) {
			return IconManager.getInstance().getIcon("ExternalDevice_Root.gif");
		}

		public String toString() {
			// The tree shows this text as the root's label, because the default renderer uses
			// toString.
			return new Guidance("ExDevice/Root").getText();
		}
	}
}
