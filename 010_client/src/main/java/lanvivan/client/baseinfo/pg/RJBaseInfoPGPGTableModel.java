/*
 * Table model of the PG status list, with one row for each parity group holding its element and
 * its status text.
 */
package lanvivan.client.baseinfo.pg;

import javax.swing.JLabel;

import lanvivan.client.baseinfo.com.RJBaseInfoDataSupplier;
import lanvivan.client.baseinfo.com.RJBaseInfoTableModel;
import lanvivan.client.com.RJcElement;
import lanvivan.client.com.RJcGuide;
import lanvivan.client.com.abs.RJaDataModelEntry;

/**
 * The PG status list: a parity group ("PG", its element) and the status of its LDEVs a row.
 */
public class RJBaseInfoPGPGTableModel extends RJBaseInfoTableModel {

	/**
	 * Creates the model.
	 *
	 * @param supplier the data supplier
	 */
	public RJBaseInfoPGPGTableModel(RJBaseInfoDataSupplier supplier) {
		super(supplier);
	}

	protected void defineTable() {
		addColumnInfo("PG", RJcGuide.text("BasicInfo/TBL_PG_PG"), 120, "", false, JLabel.CENTER);
		// The search key is set right after the PG column is defined, so searches match on the
		// group.
		columnNames.setSearchKey("PG");
		addColumnInfo("STATUS", RJcGuide.text("BasicInfo/TBL_PG_STATUS"), 200, "", false, JLabel.CENTER);
	}

	/**
	 * Adds the row of a parity group.
	 *
	 * @param obj an {@link RJBaseInfoPGPGElement}
	 */
	public void addRow(RJcElement obj) {
		RJaDataModelEntry entry = newEntry();
		// The PG cell holds the element itself, not its text, and is filled before availEntry.
		// STATUS goes into the entry that availEntry returns, not into the one first made.
		entry.put("PG", obj);
		entry = availEntry(entry);
		entry.put("STATUS", ((RJBaseInfoPGPGElement) obj).getStatusText());
	}
}
