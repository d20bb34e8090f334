/*
 * Table model for the pool table, with one row per LDEV element and LDEV, EMU, CAPA and PG
 * columns. Rows hold the raw element, capacity and VDEV index, and getValueAt turns CAPA and PG
 * into display text when they are read.
 */
package lanvivan.client.baseinfo.aou;

import javax.swing.JLabel;
import javax.swing.JTable;

import lanvivan.client.baseinfo.com.RJBaseInfoDataSupplier;
import lanvivan.client.baseinfo.com.RJBaseInfoElement;
import lanvivan.client.baseinfo.com.RJBaseInfoLDEVElement;
import lanvivan.client.baseinfo.com.RJBaseInfoTableModel;
import lanvivan.client.com.RJcElement;
import lanvivan.client.com.RJcGuide;
import lanvivan.client.com.abs.RJaDataModelEntry;
import lanvivan.common.Robj_interface_RJiVDEVIndex;

public class RJBaseInfoAOUPoolTableModel extends RJBaseInfoTableModel {

	public RJBaseInfoAOUPoolTableModel(RJBaseInfoDataSupplier supplier) {
		super(supplier);
	}

	/**
	 * With auto-resize off, the four fixed widths (200, 200, 195, 195 px) are kept and the table
	 * scrolls sideways when it is narrower. LDEV is the search key column.
	 */
	protected void defineTable() {
		setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		addColumnInfo("LDEV", RJcGuide.text("BasicInfo/TBL_AOU_LDEV"), 200, "", false, JLabel.CENTER);
		columnNames.setSearchKey("LDEV");
		addColumnInfo("EMU", RJcGuide.text("BasicInfo/TBL_AOU_EMU"), 200, "", false, JLabel.CENTER);
		addColumnInfo("CAPA", RJcGuide.text("BasicInfo/TBL_AOU_CAPA"), 195, new Integer(0), false, JLabel.RIGHT);
		addColumnInfo("PG", RJcGuide.text("BasicInfo/TBL_AOU_PG"), 195, "", false, JLabel.CENTER);

	}

	/**
	 * A new entry keyed only by LDEV is passed to availEntry, and the entry it returns is the one
	 * filled, so LDEV is put again before the other columns.
	 */
	public void addRow(RJcElement obj) {
		RJaDataModelEntry entry = newEntry();
		entry.put("LDEV", obj);

		entry = availEntry(entry);
		entry.put("LDEV", obj);
		entry.put("EMU", ((RJBaseInfoLDEVElement)obj).getEmulationType());
		entry.put("CAPA", ((RJBaseInfoLDEVElement)obj).getCapacity());
		entry.put("PG", ((RJBaseInfoLDEVElement)obj).getVDEVIndex());
	}

	/**
	 * CAPA is formatted with the volume flag of the LDEV element in the same row, so the stored
	 * Long is not formatted on its own.
	 */
	public Object getValueAt(int row, Object column){
		Object val = super.getValueAt(row, column);

		if(column.equals("PG")){
			RJaDataModelEntry entry = getRow(row);
			val = RJBaseInfoLDEVElement.toPGString((Robj_interface_RJiVDEVIndex)entry.get("PG"));
		}
		if(column.equals("CAPA")){
			RJaDataModelEntry entry = getRow(row);
			int volflag = ((RJBaseInfoLDEVElement)entry.get("LDEV")).getVolumeFlag();
			val = RJBaseInfoLDEVElement.toCapacityString(volflag, (Long)entry.get("CAPA"));
		}

		return val;
	}

	/**
	 * The element stored under LDEV stands for the whole row.
	 */
	protected RJBaseInfoElement getElement(RJaDataModelEntry entry) {
		return (RJBaseInfoElement)entry.get("LDEV");
	}
}
