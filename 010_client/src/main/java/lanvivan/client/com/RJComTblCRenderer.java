/*
 * Draws table cells as labels and styles the RJComCellDat values: their attribute picks the
 * alignment and their color number picks a guide color. Any other value keeps the default look,
 * aligned left.
 */
package lanvivan.client.com;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders {@link RJComCellDat} cells with their alignment and color.
 */
public class RJComTblCRenderer extends DefaultTableCellRenderer {

	/**
	 * Creates the renderer.
	 */
	public RJComTblCRenderer() {
		this(1);
	}

	/**
	 * Creates the renderer.
	 *
	 * @param lines lines a cell shows; cells show one
	 */
	public RJComTblCRenderer(int lines) {
		super();
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// One renderer component is reused for every cell, so the alignment is reset here;
		// otherwise a centered cell would leave later plain cells centered.
		setHorizontalAlignment(JLabel.LEFT);
		if (value instanceof RJComCellDat) {
			RJComCellDat cell = (RJComCellDat) value;
			setHorizontalAlignment(cell.getAttr() == 16 ? JLabel.CENTER : cell.getAttr() == 32 ? JLabel.RIGHT : JLabel.LEFT);
			Color color = RJcGuide.color("Table/Cell" + cell.getColorNo());
			// Selected cells keep the selection foreground set by the superclass call. Unselected
			// cells fall back to the table's foreground when the guide has no color.
			if (!isSelected) {
				setForeground(color != null ? color : table.getForeground());
			}
		}
		return this;
	}
}
