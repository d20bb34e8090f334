/*
 * Column definition for the status column of the path operation view. Each row's cell text comes
 * from the status formatter of whichever of the three handled element types the row holds.
 */
package lanvivan.client.exdevice.pathoperation;

import lanvivan.client.com.RJcElement;
import lanvivan.client.exdevice.com.AbstractTableColumnInfo;
import lanvivan.client.exdevice.com.Guidance;

/**
 * 目的：Port状態を表示する列定義
 */
public class DeviceStatusColumnInfo extends AbstractTableColumnInfo {

    public Object getCellData(RJcElement element) {
        // Stays null for any other element type, so such rows get a null cell value.
        String data = null;
        if (element instanceof PortElement) {
            data = ((PortElement)element).toStringPortStatus();
        } else if (element instanceof PhysicalPathElement) {
        	data = ((PhysicalPathElement)element).toStringPathStatus();
        } else if (element instanceof FibreTargetPortElement) {
        	data = ((FibreTargetPortElement)element).toStringPortStatus();
        }
        return data;
    }

    public Guidance getColumnGuidance() {
        return LocalGuidance.HEADER_STATUS;
    }

    public int getColumnWidth() {
        return 180;
    }
}
