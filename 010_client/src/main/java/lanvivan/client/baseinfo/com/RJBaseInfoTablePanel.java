/*
 * Shows a basic information table model in a scrolling JTable and forwards its selection. A
 * listener on the selection model copies every selection into the model, keeping getSelectedRows
 * current, and passes only settled events on to valueChanged for subclasses. The subclass must
 * call createTable before any selection event, reset or export, because model starts as null.
 */
package lanvivan.client.baseinfo.com;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A table of the basic information in a scroll pane; the subclass gets its selection changes
 * through {@link #valueChanged(ListSelectionEvent)}.
 */
public abstract class RJBaseInfoTablePanel extends JPanel implements ListSelectionListener {

	/** The data supplier. */
	protected final RJBaseInfoDataSupplier supplier;

	/** The table's model. */
	protected RJBaseInfoTableModel model;

	/** The table. */
	private final JTable table = new JTable();

	/**
	 * Creates the panel; the subclass sets its model with {@link #createTable}.
	 *
	 * @param supplier the data supplier
	 */
	public RJBaseInfoTablePanel(RJBaseInfoDataSupplier supplier) {
		super(new BorderLayout());
		this.supplier = supplier;
		setOpaque(false);
		table.getTableHeader().setReorderingAllowed(false);
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// The copy runs on every event, including those while the user is still dragging,
				// so the model never lags the table.
				model.setSelectedRows(table.getSelectedRows());
				// Adjusting events are skipped, so a drag over five rows reaches subclasses once,
				// when it ends.
				if (!e.getValueIsAdjusting()) {
					RJBaseInfoTablePanel.this.valueChanged(e);
				}
			}
		});
		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	/**
	 * Shows a model in the table.
	 *
	 * @param model the model
	 */
	protected void createTable(RJBaseInfoTableModel model) {
		this.model = model;
		table.setModel(model);
		// The resize mode comes from the model, so each model decides how its columns fill the
		// width.
		table.setAutoResizeMode(model.getAutoResizeMode());
	}

	/**
	 * Returns the table.
	 *
	 * @return the table
	 */
	public JTable getTable() {
		return table;
	}

	/**
	 * Returns the table's model.
	 *
	 * @return the model
	 */
	public RJBaseInfoTableModel getDataModel() {
		return model;
	}

	/**
	 * Empties the table.
	 */
	public void reset() {
		// When rows are selected, clearing the selection first fires a selection event, which
		// empties the model's stored selection before its rows go.
		table.clearSelection();
		model.removeAll();
	}

	/**
	 * Handles a change of the selected rows; by default nothing.
	 *
	 * @param e the event of the table's selection model
	 */
	public void valueChanged(ListSelectionEvent e) {
	}

	/**
	 * Returns the table's data for an export: a line of the column titles, then a line a row,
	 * its values separated by commas.
	 *
	 * @return the data
	 */
	public String collectExportData() {
		StringBuffer data = new StringBuffer();
		for (int c = 0; c < model.getColumnCount(); c++) {
			// The empty prefix for column 0 puts commas only between values, so the columns PG and
			// STATUS give "PG,STATUS".
			data.append(c == 0 ? "" : ",").append(model.getColumnName(c));
		}
		data.append('\n');
		for (int r = 0; r < model.getRowCount(); r++) {
			for (int c = 0; c < model.getColumnCount(); c++) {
				// Each cell is appended by its toString; a null cell is written as "null".
				data.append(c == 0 ? "" : ",").append(model.getValueAt(r, c));
			}
			data.append('\n');
		}
		return data.toString();
	}
}
