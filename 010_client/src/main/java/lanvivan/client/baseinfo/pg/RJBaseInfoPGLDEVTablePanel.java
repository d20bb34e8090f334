/*
 * Lists the LDEVs of one parity group with their status. showTable asks the supplier for the
 * group's LDEV indexes and then for their statuses, and refills the private model with one
 * LDEVElement for each status. That model's addRow writes the LDEV number and either a normal text
 * or a warning text with the code.
 */
package lanvivan.client.baseinfo.pg;

import javax.swing.JLabel;

import lanvivan.client.baseinfo.com.RJBaseInfoDataSupplier;
import lanvivan.client.baseinfo.com.RJBaseInfoTableModel;
import lanvivan.client.baseinfo.com.RJBaseInfoTablePanel;
import lanvivan.client.com.RJcElement;
import lanvivan.client.com.RJcGuide;
import lanvivan.client.com.abs.RJaDataModelEntry;
import lanvivan.common.Robj_interface_LUNMgetLDEVStatus;
import lanvivan.common.Robj_interface_RJiLDEVIndex;

/**
 * The LDEVs of the parity group selected in the PG status list, each with its status.
 */
public class RJBaseInfoPGLDEVTablePanel extends RJBaseInfoTablePanel {

	/**
	 * Creates the panel, empty.
	 *
	 * @param supplier the data supplier
	 */
	public RJBaseInfoPGLDEVTablePanel(RJBaseInfoDataSupplier supplier) {
		super(supplier);
		createTable(new LDEVTableModel(supplier));
	}

	/**
	 * Shows the LDEVs of a parity group.
	 *
	 * @param pg the group
	 */
	public void showTable(RJBaseInfoPGPGElement pg) {
		// A null pg throws a NullPointerException here, before the table is touched.
		Robj_interface_RJiLDEVIndex[] ldevs = supplier.getLDEVIndex(pg.getPGIndex());
		// With no LDEVs the status call is skipped and an empty array is used, so the table is
		// only cleared.
		Robj_interface_LUNMgetLDEVStatus[] status = ldevs.length == 0 ? new Robj_interface_LUNMgetLDEVStatus[0]
				: supplier.getLDEVStatus(ldevs);
		model.beginSetting();
		// Rows follow the status array, so the row count is whatever the supplier returns for the
		// statuses.
		for (int i = 0; i < status.length; i++) {
			((LDEVTableModel) model).addRow(new LDEVElement(status[i]));
		}
		model.completeSetting();
	}

	/** An LDEV with its status. */
	private static final class LDEVElement extends RJcElement {

		private final Robj_interface_LUNMgetLDEVStatus status;

		LDEVElement(Robj_interface_LUNMgetLDEVStatus status) {
			this.status = status;
		}

		public String toString() {
			// Same LDKC:CU:LDEV form, width 2, as RJBaseInfoLDEVElement.toString.
			return toHexString(status.getSLDKC(), 2) + ":" + toHexString(status.getSCU(), 2) + ":"
					+ toHexString(status.getSLDEV(), 2);
		}
	}

	/** The LDEVs: "LDEV" and "STATUS" a row. */
	private static final class LDEVTableModel extends RJBaseInfoTableModel {

		LDEVTableModel(RJBaseInfoDataSupplier supplier) {
			super(supplier);
		}

		protected void defineTable() {
			addColumnInfo("LDEV", RJcGuide.text("BasicInfo/TBL_PG_LDEV"), 120, "", false, JLabel.CENTER);
			addColumnInfo("STATUS", RJcGuide.text("BasicInfo/TBL_PG_STATUS"), 200, "", false, JLabel.CENTER);
		}

		public void addRow(RJcElement obj) {
			RJaDataModelEntry entry = availEntry(newEntry());
			// The cast needs an LDEVElement. Status 0 reads as normal, and any other code reads as
			// a warning with its number, so 5 gives the warning text plus " (5)".
			byte status = ((LDEVElement) obj).status.getByLDEVStatus();
			entry.put("LDEV", obj.toString());
			entry.put("STATUS", status == 0 ? RJcGuide.text("CVS/COM_NORMAL")
					: RJcGuide.text("CVS/COM_WARNING") + " (" + status + ")");
		}
	}
}
