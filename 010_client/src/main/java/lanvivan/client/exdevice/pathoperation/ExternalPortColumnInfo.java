/*
 * Column definition for the external port column. For physical path rows it builds a cell holding
 * the external port text, the path icon and a separate sortable object taken from the same
 * element.
 */
package lanvivan.client.exdevice.pathoperation;

import javax.swing.Icon;
import javax.swing.SwingConstants;

import lanvivan.client.com.RJcElement;
import lanvivan.client.exdevice.com.AbstractTableColumnInfo;
import lanvivan.client.exdevice.com.CustomizableCellData;
import lanvivan.client.exdevice.com.Guidance;

/**
 * 目的：外部ポートを表示する列定義
 */
public class ExternalPortColumnInfo extends AbstractTableColumnInfo {
    public Guidance getColumnGuidance() {
        return LocalGuidance.HEADER_PORT;
    }

    public int getColumnWidth() {
        return 140;
    }

    public Object getCellData(RJcElement element) {
        String name = null;
        Icon icon = null;
        Object sortObject = null;
        // Only physical path rows fill this column; any other element leaves name null.
        if (element instanceof PhysicalPathElement) {
            PhysicalPathElement portElement = (PhysicalPathElement)element;
            name = portElement.getExternalPort();
            icon = portElement.toPathIcon();
            sortObject = portElement.getPortSortObject();
        }
        CustomizableCellData cellData = null;
        // A null port name gives a null cell rather than an empty CustomizableCellData. The
        // non-null case matches the type declared by getColumnClass.
        if (name != null) {
            cellData = new CustomizableCellData();
            cellData.setText(name);
            cellData.setIcon(icon);
            cellData.setSortableObject(sortObject);
        }
        return cellData;
    }

    public int getColumnAlignment() {
        return SwingConstants.LEFT;
    }

    public Class getColumnClass() {
        return CustomizableCellData.class;
    }
}
