/*
 * Adds one ExternalVolumeMaintenanceData and one anonymous PresetData to the model, then reads the
 * single row the model keeps.
 */
package lanvivan.client.exdevice.luoperation;

import static org.junit.Assert.assertEquals;

import lanvivan.client.exdevice.data.ExternalVolumeMaintenanceData;
import lanvivan.client.exdevice.data.PresetData;
import lanvivan.client.exdevice.data.VpgInfo;
import lanvivan.serversx.data.RJiPGIndex;

import org.junit.Test;

/**
 * The external volume preset table shows each prepared operation's group, LDEVs, path group and
 * error code.
 */
public class VolumeOperationTableDataModelTest {

	@Test
	public void showsThePresetOperations() {
		VolumeOperationTableDataModel model = new VolumeOperationTableDataModel();
		assertEquals("External Group", model.getColumnName(0));
		RJiPGIndex vpg = new RJiPGIndex();
		vpg.setIFB4(1);
		vpg.setIPG(3);
		ExternalVolumeMaintenanceData data = new ExternalVolumeMaintenanceData(new VpgInfo(vpg, "00:10:00-00:10:03", 2));
		data.setErrorCode(0x2e31);
		model.addPresetData(data);
		// A PresetData of another kind adds no row, so the row count stays 1.
		model.addPresetData(new PresetData() { });
		assertEquals(1, model.getRowCount());
		assertEquals("1-3", model.getValueAt(0, 0).toString());
		assertEquals("00:10:00-00:10:03", model.getValueAt(0, 1));
		// The third VpgInfo argument, 2, is shown as the path group text.
		assertEquals("2", model.getValueAt(0, 2));
		// The error code is shown in upper-case hex, so 0x2e31 reads as 2E31.
		assertEquals("2E31", model.getValueAt(0, 3));
	}
}
