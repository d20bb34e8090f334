/*
 * Tree element for one Fibre target port, built either from a TargetPortInfo or from a
 * ChangeTargetPortParamData preset. Both constructors cast the port info to TargetPortInfo_Fibre
 * and name the element by its display target address. Its children are one PhysicalPathElement per
 * path that PhysicalPathManager reports for the port, and these appear as rows of the tree panel's
 * shared table model. It also exposes the port's queue depth, I/O timeout, path watch value,
 * status text and an icon marked when the status is abnormal.
 */
package lanvivan.client.exdevice.pathoperation;

import javax.swing.Icon;

import lanvivan.client.com.RJcTableModel;
import lanvivan.client.exdevice.com.AbstractElement;
import lanvivan.client.exdevice.com.AbstractTableDataModel;
import lanvivan.client.exdevice.com.PresetDataElement;
import lanvivan.client.exdevice.data.ChangeTargetPortParamData;
import lanvivan.client.exdevice.data.PhysicalPathInfo;
import lanvivan.client.exdevice.data.PhysicalPathManager;
import lanvivan.client.exdevice.data.PresetData;
import lanvivan.client.exdevice.data.TargetPortInfo;
import lanvivan.client.exdevice.data.TargetPortInfo_Fibre;
import lanvivan.client.exdevice.event.ElementEvent;
import lanvivan.client.exdevice.icon.IconManager;
import lanvivan.client.exdevice.luoperation.ElementUtilities;

/**
 * 目的：Fibre　ターゲットポート情報要素
 */
public class FibreTargetPortElement extends AbstractElement implements PresetDataElement {

	private transient TargetPortInfo_Fibre targetInfo;
	private transient PresetData presetdata;

	public FibreTargetPortElement(TargetPortInfo targetInfo) {
		// The cast throws ClassCastException for a TargetPortInfo that is not
		// TargetPortInfo_Fibre. With this constructor presetdata stays null, so getPresetData
		// returns null.
		this.targetInfo = (TargetPortInfo_Fibre)targetInfo;
		this.setName(this.targetInfo.getDisplayTargetAdr());
	}
	public FibreTargetPortElement(ChangeTargetPortParamData presetdata) {
		this.presetdata = presetdata;
		// Only this constructor sets presetdata. The port info is read from the preset, with the
		// same cast rule.
		this.targetInfo = (TargetPortInfo_Fibre)presetdata.getTargetPortInfo();
		this.setName(this.targetInfo.getDisplayTargetAdr());
	}
	public void createChildElements(DetailType details) {
        // The started and ended events bracket child creation, even when no paths exist.
        fireStateChanged(ElementEvent.CREATE_CHILDELEMENT_STARTED);
		PhysicalPathInfo[] pathInfos = getPhysicalPaths();
		if (pathInfos != null) {
			for (int i = 0; i < pathInfos.length; i++) {
				PhysicalPathInfo pathInfo = pathInfos[i];
				PhysicalPathElement element = new PhysicalPathElement(pathInfo);
				this.addChildElement(null, element);
			}
		}
        fireStateChanged(ElementEvent.CREATE_CHILDELEMENT_ENDED);
	}

	public boolean hasDisplayLimitation() {
		return true;
	}
	public boolean getAllowsChildren() {
		// Returning false marks this node as a leaf in the tree, so its physical paths show only
		// as table rows.
		return false;
	}
	public RJcTableModel getTableModel(DetailType details) {
		RJcTableModel dataModel = getSharedTableDataModel();
		if (dataModel != null) {
			// The model is shared, so earlier rows are cleared before this port's paths are added.
			dataModel.removeAll();
			AbstractElement[] children = getChildElements(details);
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					dataModel.addRow(children[i]);
				}
			}
		}
		return dataModel;
	}

	public Icon getIcon(boolean expanded) {
		return toWWNIcon();
	}
	
	/** Qデップス取得 */
	public int getQDepth(){
		return getTargetInfo().getQDepth();
	}
	/** IOのタイムアウト値取得 */
	public int getIOTOV(){
		return getTargetInfo().getIoTov();
	}
	/** パスの組み合わせ監視時間取得 */
	public int getPathWatch() {
		return getTargetInfo().getPathWatch();
	}
	
	/** このターゲットポート情報にパス設定が対応付けられているか */
	public boolean hasPathSettings()
	{
		// Always true, so toStringPathSettings always returns the path-exists text.
		boolean has = true;
		return has;
	}

	public Icon toWWNIcon() {
		// An abnormal status overlays the abnormal sub-image on the WWN image. Otherwise the plain
		// WWN icon is used.
		boolean isAbnormal = ElementUtilities.isAbnormalDeviceStatus(getTargetInfo().getStatus());
		IconManager iManager = IconManager.getInstance();
		Icon icon;
		if (isAbnormal) {
			icon = iManager.createPilesupImageIcon("ExternalDevice_DiscoveryWWN.gif", "ExternalDevice_AbnormalSubImage.gif");
		} else {
			icon = iManager.getIcon("ExternalDevice_DiscoveryWWN.gif");
		}
		return icon;
	}
	/** パス設定があるか文字列で取得 */
	public String toStringPathSettings()
	{
		String text;
		if (hasPathSettings()) {
			text =  LocalGuidance.TEXT_PATHEXISTS.getText();
		} else {
			text = null;
		}
		return text;
	}
	
	private PhysicalPathInfo[] getPhysicalPaths() {
		// Empty default, so a null result from PhysicalPathManager becomes zero paths.
		PhysicalPathInfo[] paths = new PhysicalPathInfo[0];
		TargetPortInfo_Fibre portInfo = getTargetInfo();
		PhysicalPathInfo[] tmpPaths = PhysicalPathManager.getInstance().getPhysicalPathInfo(portInfo);
		if (tmpPaths != null) {
			paths = tmpPaths;
		}
		return paths;
	}
	
	public TargetPortInfo_Fibre getTargetInfo() {
		return this.targetInfo;
	}
	
	public String toStringPortStatus() {
		// Uses the same status value that toWWNIcon checks, so the text and the icon marker agree.
		return ElementUtilities.toStringDeviceStatus(getTargetInfo().getStatus());
	}
	
	public PresetData getPresetData() {
		return this.presetdata;
	}

	protected boolean isModify() {
		return getTargetInfo().isModify();
	}

	private AbstractTableDataModel getSharedTableDataModel() {
		AbstractTableDataModel dataModel = null;
		if (treePanel instanceof PathTreePanel) {
			PathTreePanel ptp = (PathTreePanel)treePanel;
			// The no-argument lookup, unlike ExternalProductElement, which passes itself.
			dataModel = ptp.getSharedTableDataModel();
		}
		return dataModel;
	}
}
