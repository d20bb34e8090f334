/*
 * Tree element for one external product model. Its children are one FibreTargetPortElement per
 * target port that TargetPortManager lists for the product, built only while the current view type
 * is Fibre. Its table model is the tree panel's shared data model, refilled with those children on
 * each request. The can methods report whether an action is allowed for at least one selected
 * port. The request methods pass the selected ports' TargetPortInfo to PhysicalPathMaintenanceData
 * or ChangeTargetPortParamData, and refresh the tree after a disconnect or check.
 */
package lanvivan.client.exdevice.pathoperation;

import java.util.ArrayList;

import javax.swing.Icon;

import lanvivan.client.com.RJcTableModel;
import lanvivan.client.exdevice.com.AbstractElement;
import lanvivan.client.exdevice.com.AbstractTableDataModel;
import lanvivan.client.exdevice.data.ChangeTargetPortParamData;
import lanvivan.client.exdevice.data.PhysicalPathMaintenanceData;
import lanvivan.client.exdevice.data.ProductInfo;
import lanvivan.client.exdevice.data.TargetPortInfo;
import lanvivan.client.exdevice.data.TargetPortInfo_Fibre;
import lanvivan.client.exdevice.data.TargetPortManager;
import lanvivan.client.exdevice.event.ElementEvent;
import lanvivan.client.exdevice.luoperation.ElementUtilities;

/**
 * 目的：製品機種選択後の機種要素
 */
public class ExternalProductElement extends AbstractElement {

	private transient ProductInfo productInfo;
	
	public ExternalProductElement(ProductInfo productInfo) {
		this.productInfo = productInfo;
		this.setName(productInfo.toString());
	}

	/** {@inheritDoc} */
	public void createChildElements(DetailType details) {
        // The started and ended events bracket child creation. The ended event fires even when no
        // child is added.
        fireStateChanged(ElementEvent.CREATE_CHILDELEMENT_STARTED);
        ViewType viewType = ViewType.getCurrentViewType();
		// With a null view type or a non-Fibre view, the product gets no children.
		if (viewType != null && viewType.isFibreType()) {
			TargetPortInfo[] targetInfos = getTargetPorts();
			for (int i = 0; i < targetInfos.length; i++) {
				TargetPortInfo targetInfo = targetInfos[i];
				FibreTargetPortElement element = new FibreTargetPortElement(targetInfo);
				this.addChildElement(null, element);
			}
		}
        fireStateChanged(ElementEvent.CREATE_CHILDELEMENT_ENDED);
	}

	/** {@inheritDoc} */
	public boolean hasDisplayLimitation() {
		return true;
	}

	/** {@inheritDoc} */
	public Icon getIcon(boolean expanded) {
		return toProductIcon();
	}
	
	public Icon toProductIcon() {
		return ElementUtilities.toProductIcon(getProductInfo());
	}
	
	public ProductInfo getProductInfo() {
		return this.productInfo;
	}
	
	/** {@inheritDoc} */
	public RJcTableModel getTableModel(DetailType details) {
		ViewType viewType = ViewType.getCurrentViewType();
		RJcTableModel tableModel = null;
		// With no current view type, or outside a Fibre view, tableModel stays null and no rows
		// are filled.
		if (viewType != null) {
			if (viewType.isFibreType()) {
				// This is null unless treePanel is a PathTreePanel.
				tableModel = getSharedTableDataModel();
			} else {
				tableModel = null;
			}
		}
		if (tableModel != null) {
			// The model is shared with other elements, so rows left from an earlier element are
			// removed before this product's children are added.
			tableModel.removeAll();
			AbstractElement[] children = getChildElements(details);
			for (int i = 0; i < children.length; i++) {
				tableModel.addRow(children[i]);
			}
		}
		return tableModel;
	}
	
	public TargetPortInfo[] getTargetPorts() {
		// Starts as an empty array, so a null list from TargetPortManager gives zero ports. The
		// loop in createChildElements therefore needs no null check.
		TargetPortInfo[] ports = new TargetPortInfo[0];
		TargetPortInfo[] targetPorts = TargetPortManager.getInstance().getTargetPortList(getProductInfo());
		if (targetPorts != null) {
			ports = targetPorts;
		}
		return ports;
	}

	public boolean canDisconnectPaths(FibreTargetPortElement[] ports) {
		// True as soon as one port allows disconnecting. Null or empty input gives false. Example:
		// for ports [A, B] where only B allows it, A gives false, then B gives true and the method
		// returns.
		boolean canDisc = false;
		if (ports != null) {
			for (int i = 0; i < ports.length; i++) {
				canDisc = PhysicalPathMaintenanceData.canDisconnectPath(ports[i].getTargetInfo());
				if (canDisc) {
					return canDisc;
				}
			}
		}
		return canDisc;
	}

	public boolean canCheckPaths(FibreTargetPortElement[] ports) {
		// Same first-match rule as canDisconnectPaths, using canCheckPath.
		boolean canCheck = false;
		if (ports != null) {
			for (int i = 0; i < ports.length; i++) {
				canCheck = PhysicalPathMaintenanceData.canCheckPath(ports[i].getTargetInfo());
				if (canCheck) {
					return canCheck;
				}
			}
		}
		return canCheck;
	}

	public boolean canChangeParameters(FibreTargetPortElement[] ports) {
		// Same first-match rule, using ChangeTargetPortParamData.canChangeParam.
		boolean canChange = false;
		if (ports != null) {
			for (int i = 0; i < ports.length; i++) {
				canChange = ChangeTargetPortParamData.canChangeParam(ports[i].getTargetInfo());
				if (canChange) {
					return canChange;
				}
			}
		}
		return canChange;
	}
	
	public void requestDisconnectPaths(FibreTargetPortElement[] ports) {
		if (ports != null) {
			// Collects each selected port's info in selection order and sends all of it in one
			// call. A null array does nothing, not even a tree refresh.
			ArrayList list = new ArrayList();
			for (int i = 0; i < ports.length; i++) {
				list.add(ports[i].getTargetInfo());
			}
			PhysicalPathMaintenanceData.doDisconnectPath((TargetPortInfo[]) list.toArray(new TargetPortInfo[0]));
			// refreshTree is called only after the disconnect request returns.
			treePanel.refreshTree();
		}
	}

	public void requestCheckPaths(FibreTargetPortElement[] ports) {
		if (ports != null) {
			ArrayList list = new ArrayList();
			for (int i = 0; i < ports.length; i++) {
				list.add(ports[i].getTargetInfo());
			}
			PhysicalPathMaintenanceData.doCheckPath((TargetPortInfo[]) list.toArray(new TargetPortInfo[0]));
			treePanel.refreshTree();
		}
	}

	public void requestChangeWWNParameters(FibreTargetPortElement[] ports, int qdepth, int ioTov, int pathWatchTime) {
		if (ports != null) {
			ArrayList list = new ArrayList();
			for (int i = 0; i < ports.length; i++) {
				list.add(ports[i].getTargetInfo());
			}
			// The typed toArray holds because each FibreTargetPortElement stores its info as
			// TargetPortInfo_Fibre. Unlike disconnect and check, no tree refresh follows.
			ChangeTargetPortParamData.changeParam((TargetPortInfo_Fibre[]) list.toArray(new TargetPortInfo_Fibre[0]),qdepth, ioTov, pathWatchTime);
		}
	}
	
	protected boolean isModify() {
		return getProductInfo().isModify();
	}
	private AbstractTableDataModel getSharedTableDataModel() {
		AbstractTableDataModel dataModel = null;
		if (treePanel instanceof PathTreePanel) {
			PathTreePanel ptp = (PathTreePanel)treePanel;
			// The product passes itself to the shared-model lookup, while FibreTargetPortElement
			// calls the no-argument variant.
			dataModel = ptp.getSharedTableDataModel(this);
		}
		return dataModel;
    }
}
