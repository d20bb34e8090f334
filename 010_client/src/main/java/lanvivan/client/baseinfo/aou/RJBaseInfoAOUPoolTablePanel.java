/*
 * Fills the lower table with the LDEVs that make up one pool. showTable asks the supplier for the
 * pool's volume info, loads the LDEV details it names and records the VDEV-to-LDEV mapping. It
 * then adds one row per detail between beginSetting and completeSetting.
 */
package lanvivan.client.baseinfo.aou;

import lanvivan.client.baseinfo.com.RJBaseInfoDataSupplier;
import lanvivan.client.baseinfo.com.RJBaseInfoItem;
import lanvivan.client.baseinfo.com.RJBaseInfoTablePanel;
import lanvivan.client.baseinfo.ldev.RJBaseInfoItemCU;
import lanvivan.common.Robj_interface_RJiCUIndex;
import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.common.Robj_interface_RJiPGIndex;
import lanvivan.serverux.dataimpl.POOLIndex;
import lanvivan.serverux.dataimpl.POOLgetPoolVolInfo;
import lanvivan.serverux.dataimpl.RJiLDEVInfoDetail3;

public class RJBaseInfoAOUPoolTablePanel extends RJBaseInfoTablePanel {

	public RJBaseInfoAOUPoolTablePanel(RJBaseInfoDataSupplier supplier) {
		super(supplier);
		createTable(new RJBaseInfoAOUPoolTableModel(supplier));
	}

	/**
	 * A negative pool id clears the table without querying the supplier.
	 */
	public void showTable(POOLIndex pindex) {
		if(pindex.getSPoolId() >= 0){
			POOLgetPoolVolInfo orpvi = supplier.getPoolVolInfo(pindex);
			//Poolに存在するLDEV Detailを取得する
			RJiLDEVInfoDetail3[] ldevlist = supplier.getLDEVInfoDetail((Robj_interface_RJiLDEVIndex[]) (Object) orpvi.getObjPoolVolLDEV());

			//VDEV番号とLDEV番号を紐づけるための情報を作成
			supplier.creatVDEVLDEVInfoMap(ldevlist);

			model.beginSetting();
			RJBaseInfoAOUPoolElement element;
			for (int i = 0; i < ldevlist.length; i++) {
				element = new RJBaseInfoAOUPoolElement(ldevlist[i], supplier);
				((RJBaseInfoAOUPoolTableModel)model).addRow(element);
			}
			model.completeSetting();
		}else{
			reset();
		}
	}

	/**
	 * Chooses the supplier lookup by item type: a CU item's value is used as a CU index and a pool
	 * item's value as a PG index. Any other item gives null.
	 */
	private Robj_interface_RJiLDEVIndex[] getLDEVIndex(RJBaseInfoItem item) {
		Robj_interface_RJiLDEVIndex[] index = null;
		if (item instanceof RJBaseInfoItemCU) {
			index = supplier.getLDEVIndex((Robj_interface_RJiCUIndex) item.getValue());
		}
		else if (item instanceof RJBaseInfoItemPool) {
			index = supplier.getLDEVIndex((Robj_interface_RJiPGIndex) item.getValue());
		}
		return index;
	}

}
