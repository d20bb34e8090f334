/*
 * Wraps one external volume maintenance preset as an element. The constructor keeps the preset and
 * the VpgInfo it carries, then builds the display name from that VpgInfo's external path group
 * index. Accessors give the preset, the VpgInfo, its LDEV summary, a group sort key and a path
 * group label for table columns. The element builds no children, and getIcon returns the same
 * group icon whether or not it is expanded.
 */
package lanvivan.client.exdevice.luoperation;

import javax.swing.Icon;

import lanvivan.client.com.RJComUty;
import lanvivan.client.exdevice.com.AbstractElement;
import lanvivan.client.exdevice.com.PresetDataElement;
import lanvivan.client.exdevice.data.ExternalVolumeMaintenanceData;
import lanvivan.client.exdevice.data.PresetData;
import lanvivan.client.exdevice.data.VpgInfo;
import lanvivan.client.exdevice.icon.IconManager;
import lanvivan.common.Robj_interface_RJiPGIndex;

/**
 * Preset element for an external volume operation.
 */
public class VolumeOperationPresetDataElement extends AbstractElement implements PresetDataElement {
    
    private transient PresetData presetData;
    private transient VpgInfo vpgInfo;
    
    public VolumeOperationPresetDataElement(ExternalVolumeMaintenanceData presetData) {
        this.presetData = presetData;
        // Must be assigned before configureName runs, because configureName reads it through
        // getVPGInfo.
        this.vpgInfo = presetData.getVpgInfo();
        configureName();
    }

    /**
     * A leaf for every detail type: no child elements are created.
     */
    public void createChildElements(DetailType type) {
    	// do nothing
    }

    public boolean hasDisplayLimitation() {

        return false;
    }

    public Icon getIcon(boolean expanded) {
        return toGroupIcon();
    }

    public PresetData getPresetData() {
        return this.presetData;
    }
    public VpgInfo getVPGInfo() {
        return this.vpgInfo;
    }

    public String getLDEVSummary() {
        return this.vpgInfo.getLdevSummary();
    }
    
    public Object getGroupSortObject() {
        return ElementUtilities.getGroupSortObject(this.getVPGInfo().getEXDVpg());
    }
    
    public Icon toGroupIcon() {
        return IconManager.getInstance().getIcon("ExternalDevice_ExternalGroup.gif");
    }
    
    private void configureName() {
        Robj_interface_RJiPGIndex exdevVPG = this.getVPGInfo().getEXDVpg();
        // The displayed name comes only from the index's IFB4 and IPG values, formatted by
        // RJComUty.
        String name = RJComUty.getPGDsplayName(exdevVPG.getIFB4(), exdevVPG.getIPG());
        this.setName(name);
    }
    public String getPathGroupName() {
        return this.getVPGInfo().getPathGroupInfo().toString();
    }
}
