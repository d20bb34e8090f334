/*
 * Fills a table with the virtual volumes that match a CU or pool chosen in a combo box, reading
 * indexes and details through the data supplier. It then asks the pool table to show the same
 * pool. The table uses the pool table's model, and rows are added between the model's beginSetting
 * and completeSetting.
 */
package lanvivan.client.baseinfo.aou;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lanvivan.client.baseinfo.com.RJBaseInfoDataSupplier;
import lanvivan.client.baseinfo.com.RJBaseInfoItem;
import lanvivan.client.baseinfo.com.RJBaseInfoLDEVElement;
import lanvivan.client.baseinfo.com.RJBaseInfoTablePanel;
import lanvivan.client.baseinfo.ldev.RJBaseInfoItemCU;
import lanvivan.common.Robj_interface_RJiCUIndex;
import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.serverux.dataimpl.POOLIndex;
import lanvivan.serverux.dataimpl.RJiLDEVInfoDetail3;

/**
 * The virtual volumes (AOU volumes, of volume type 3) of the CU or the pool chosen, in the
 * columns of the pool table (a virtual volume has no parity group); for a pool it also has the
 * pool table show the pool's volumes.
 */
public class RJBaseInfoAOUVVolTablePanel extends RJBaseInfoTablePanel {

	/** Volume type of a virtual volume of a pool. */
	private static final int AOU_VOLUME = 3;

	/** The table of the pool's volumes. */
	private final RJBaseInfoAOUPoolTablePanel poolTablePanel;

	/**
	 * Creates the panel, empty.
	 *
	 * @param poolTablePanel the table of the pool's volumes
	 * @param supplier the data supplier
	 */
	public RJBaseInfoAOUVVolTablePanel(RJBaseInfoAOUPoolTablePanel poolTablePanel, RJBaseInfoDataSupplier supplier) {
		super(supplier);
		this.poolTablePanel = poolTablePanel;
		createTable(new RJBaseInfoAOUPoolTableModel(supplier));
	}

	/**
	 * Shows the virtual volumes of a CU ({@link RJBaseInfoItemCU}) or a pool
	 * ({@link RJBaseInfoItemPool}); an item of none empties both tables.
	 *
	 * @param item the CU or pool
	 */
	public void showTable(RJBaseInfoItem item) {
		POOLIndex pool = new POOLIndex();
		// A non-pool item gives pool id -1, which turns off the pool filter below.
		pool.setSPoolId(item instanceof RJBaseInfoItemPool ? ((RJBaseInfoItemPool) item).getPoolId() : -1);
		List<Robj_interface_RJiLDEVIndex> ldevs = new ArrayList<Robj_interface_RJiLDEVIndex>();
		// A valid CU limits the search to its own LDEVs, any other valid item searches the LDEVs
		// of every CU, and an invalid item leaves the list empty.
		if (item instanceof RJBaseInfoItemCU && item.isValidity()) {
			ldevs.addAll(Arrays.asList(supplier.getLDEVIndex((Robj_interface_RJiCUIndex) item.getValue())));
		} else if (item.isValidity()) {
			for (Robj_interface_RJiCUIndex cu : supplier.getCUIndex()) {
				ldevs.addAll(Arrays.asList(supplier.getLDEVIndex(cu)));
			}
		}
		// An empty list skips the server read and yields no rows.
		RJiLDEVInfoDetail3[] details = ldevs.isEmpty() ? new RJiLDEVInfoDetail3[0]
				: supplier.getLDEVInfoDetail(ldevs.toArray(new Robj_interface_RJiLDEVIndex[0]));
		model.beginSetting();
		for (RJiLDEVInfoDetail3 detail : details) {
			// A row is kept when its volume type is 3, it is not a pool volume, and either no pool
			// is set or its pool id matches; with pool 5 chosen, a type-3 volume of pool 2 is left
			// out.
			if (detail.getByVolumeType() == AOU_VOLUME && !detail.isBPoolVol()
					&& (pool.getSPoolId() < 0 || detail.getSPoolID() == pool.getSPoolId())) {
				((RJBaseInfoAOUPoolTableModel) model).addRow(new RJBaseInfoLDEVElement(detail, supplier, true));
			}
		}
		model.completeSetting();
		poolTablePanel.showTable(pool);
	}
}
