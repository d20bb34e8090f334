/*
 * Table model for the external volume operation preset view. convertToElement turns each preset
 * into a row element, and getColumnInfos fixes the columns shown for those rows.
 */
package lanvivan.client.exdevice.luoperation;

import lanvivan.client.exdevice.com.PresetDataElement;
import lanvivan.client.exdevice.com.PresetViewTableDataModel;
import lanvivan.client.exdevice.com.TableColumnInfo;
import lanvivan.client.exdevice.data.ExternalVolumeMaintenanceData;
import lanvivan.client.exdevice.data.PresetData;

/**
 * 目的：Preset父要素テーブルデータモデル
 */
public class VolumeOperationTableDataModel extends PresetViewTableDataModel {

    public PresetDataElement convertToElement(PresetData data) {
        PresetDataElement element = null;
        // Any preset that is not ExternalVolumeMaintenanceData, including null, yields a null
        // element, so callers must handle null.
        if (data instanceof ExternalVolumeMaintenanceData) {
            ExternalVolumeMaintenanceData newData = (ExternalVolumeMaintenanceData)data;
            element = new VolumeOperationPresetDataElement(newData);
        }
        return element;
    }

    public TableColumnInfo[] getColumnInfos() {
        // Array order is the column order: external group, LDEV, path group name, then the
        // inherited ERROR_CODE column. A new array is built on each call.
        TableColumnInfo[] colInfos = new TableColumnInfo[] {
                    new ExternalGroupColumnInfo(),
                    new LDEVColumnInfo(),
                    new PathGroupNameColumnInfo(),
                    ERROR_CODE
                };
        return colInfos;
    }
}
