/*
 * Builds the AOU base-information tab: a title strip with CU/pool radio buttons and a card of
 * combo boxes, above a vertical split with vvolTablePanel over poolTablePanel. Choosing a radio
 * button shows the matching combo card and rebuilds its items from the shared supplier. Choosing
 * an LDKC rebuilds the CU combo, and choosing a CU or pool passes that item to
 * vvolTablePanel.showTable. showPanel clears the supplier cache and restarts this chain, and
 * chgTab empties the tables and combos again.
 */
package lanvivan.client.baseinfo.aou;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.border.Border;

import lanvivan.client.baseinfo.com.RJBaseInfoComboAdapter;
import lanvivan.client.baseinfo.com.RJBaseInfoDataSupplier;
import lanvivan.client.baseinfo.com.RJBaseInfoDef;
import lanvivan.client.baseinfo.com.RJBaseInfoTabPanel;
import lanvivan.client.baseinfo.ldev.RJBaseInfoItemCU;
import lanvivan.client.baseinfo.ldev.RJBaseInfoItemLDKC;
import lanvivan.client.com.RJComFont;
import lanvivan.client.com.RJcBaseComboBox;
import lanvivan.client.com.RJcComboBoxModel;
import lanvivan.client.com.RJcCushionPanel;
import lanvivan.client.com.RJcGuide;
import lanvivan.client.com.RJcHeaderPanel;
import lanvivan.client.com.RJcListPanel;
import lanvivan.client.com.RJcMainTitlePanel;
import lanvivan.common.Robj_interface_POOLInfoDetail;
import lanvivan.common.Robj_interface_RJiCUIndex;
import lanvivan.common.Robj_interface_RJiLDKCIndex;

public class RJBaseInfoAOUPanel extends RJBaseInfoTabPanel implements RJBaseInfoDef {

	/**
	 * Upper table; it receives the selected CU or pool item and is constructed with
	 * poolTablePanel.
	 */
	private RJBaseInfoAOUVVolTablePanel vvolTablePanel;
	/**
	 * Lower table; createTopPanel creates it and createBottomPanel reuses it.
	 */
	private RJBaseInfoAOUPoolTablePanel poolTablePanel;

	private JRadioButton radioPool, radioCU;

	private JComboBox poolCombo, ldkcCombo, cuCombo;
	private JPanel comboPanel;

	/**
	 * Shared by comboPanel and radioItemStateChanged; the card names "CU" and "POOL" are the same
	 * strings as the radio kinds.
	 */
	private CardLayout cardLayout = new CardLayout();

	/**
	 * Initial divider position in pixels from the top, so the upper table starts 240 px tall.
	 */
	private static final int TABLE_PANEL_HIGHT = 240;

	public RJBaseInfoAOUPanel(RJBaseInfoDataSupplier supplier) {
		super(supplier);
		initInstance();
	}

	/**
	 * The visible flag is ignored and true is always returned. The cache is cleared first so the
	 * combos below are rebuilt from fresh supplier data, and the CU button is chosen when neither
	 * button is selected yet.
	 */
	public boolean showPanel(boolean visible) {
		boolean rtn = true;
		supplier.putLog("[BaseInfo]", "[AOU]", "showPanel ");
		//cache削除
		supplier.clearAllCache();
		supplier.getCUIndex();
		initRadioButton("CU");
		return rtn;
	}

	/**
	 * Selecting a button that is already selected fires no item event, so in that case its handler
	 * is called directly with a null event to force the refresh. Otherwise the button named by
	 * kind is selected, and any kind other than "CU" selects the pool button.
	 */
	private void initRadioButton(String kind) {
		if (radioCU.isSelected()) {
			radioItemStateChanged("CU", null);
		}
		else if (radioPool.isSelected()) {
			radioItemStateChanged("POOL", null);
		}
		else if (kind.equals("CU")) {
			radioCU.setSelected(true);
		}
		else {
			radioPool.setSelected(true);
		}
	}

	/**
	 * A non-null event that is not SELECTED only clears both tables. A selection, or a null event
	 * from initRadioButton, rebuilds the matching combo, keeping its current item while it is
	 * still listed. Only then does it flip the card, so the card that appears already holds
	 * rebuilt items.
	 */
	private void radioItemStateChanged(String kind, ItemEvent e)
	{
		supplier.putLog("[BaseInfo]", "[LDEV]",
			"radioItemStateChanged " + kind);

		if (e != null && e.getStateChange() != ItemEvent.SELECTED) {
			vvolTablePanel.reset();
			poolTablePanel.reset();
			return;
		}
		if (kind.equals("CU")) {
			RJBaseInfoItemLDKC item = (RJBaseInfoItemLDKC)ldkcCombo.getSelectedItem();
			initLDKCComboBox(item);
		}
		else if (kind.equals("POOL")) {
			RJBaseInfoItemPool item = (RJBaseInfoItemPool) poolCombo.getSelectedItem();
			initPoolComboBox(item);
		}
		cardLayout.show(comboPanel, kind);
	}

	/**
	 * Keeps ldkc selected if it is still listed, otherwise selects the first item. An entry made
	 * from null goes first only with two or more LDKCs: with three LDKCs the list holds four items
	 * and index 0 is that entry, while a single LDKC is selected directly. The selection at the
	 * end is what the ldkcCombo listener reacts to.
	 */
	private void initLDKCComboBox(RJBaseInfoItemLDKC ldkc) {
		Robj_interface_RJiLDKCIndex[] indexs = supplier.getLDKCIndex();
		ArrayList list = new ArrayList();
		RJBaseInfoItemLDKC item;
		for (int i = 0; i < indexs.length; i++) {
			item = new RJBaseInfoItemLDKC((Comparable) indexs[i]);
			list.add(item);
		}
		if (list.size() > 1) {
			item = new RJBaseInfoItemLDKC(null);
			list.add(0, item);
		}

		RJcComboBoxModel model = new RJcComboBoxModel(list);
		// With nothing selected in the model, the setSelectedItem below is always a change of
		// selection, even when the same item is chosen again.
		model.setSelectedItem(null);
		ldkcCombo.setModel(model);

		if (ldkc == null || !(list.contains(ldkc))) {
			ldkc = (RJBaseInfoItemLDKC) ldkcCombo.getItemAt(0);
		}
		ldkcCombo.setSelectedItem(ldkc);
	}

	/**
	 * Lists the CUs of the LDKC selected in ldkcCombo; if that LDKC is null or not valid, no CUs
	 * are fetched. An entry made from null is prepended unless exactly one CU is found, so zero
	 * CUs leave only that entry and a single CU is selected directly.
	 */
	private void initCUComboBox(RJBaseInfoItemCU cu) {
		RJBaseInfoItemLDKC ldkc = (RJBaseInfoItemLDKC)ldkcCombo.getSelectedItem();

		ArrayList list = new ArrayList();
		RJBaseInfoItemCU item;

		if (ldkc != null && ldkc.isValidity()) {
			Robj_interface_RJiCUIndex[] indexs = supplier.getCUIndex((Robj_interface_RJiLDKCIndex) ldkc.getValue());
			for (int i = 0; i < indexs.length; i++) {
				item = new RJBaseInfoItemCU((Comparable) indexs[i]);
				list.add(item);
			}
		}

		if (list.size() != 1) {
			item = new RJBaseInfoItemCU(null);
			list.add(0, item);
		}

		RJcComboBoxModel model = new RJcComboBoxModel(list);
		model.setSelectedItem(null);
		cuCombo.setModel(model);

		if (cu == null || !(list.contains(cu))) {
			cu = (RJBaseInfoItemCU) cuCombo.getItemAt(0);
		}
		cuCombo.setSelectedItem(cu);
	}

	/**
	 * Unlike the other combos, the entry made from null is always placed first, even with one
	 * matching pool. A build with no earlier choice therefore selects that entry, not a pool.
	 */
	private void initPoolComboBox(RJBaseInfoItemPool pool) {
		Robj_interface_POOLInfoDetail[] indexs = supplier.getPoolList();
		ArrayList list = new ArrayList();
		RJBaseInfoItemPool item;
		for (int i = 0; i < indexs.length; i++) {
			// only pools of kind 2 are listed
			if(indexs[i].getByPoolKind()==2){
				item = new RJBaseInfoItemPool(indexs[i]);
				list.add(item);
			}
		}
		item = new RJBaseInfoItemPool(null);
		list.add(0, item);

		RJcComboBoxModel model = new RJcComboBoxModel(list);
		model.setSelectedItem(null);
		poolCombo.setModel(model);

		if (pool == null || !(list.contains(pool))) {
			pool = (RJBaseInfoItemPool) poolCombo.getItemAt(0);
		}
		poolCombo.setSelectedItem(pool);
	}

	/**
	 * When a valid LDKC is chosen and the first entry is not valid, that entry is dropped so it
	 * can no longer be picked. The CU combo is then rebuilt for this LDKC, keeping the current CU
	 * if it still belongs to it.
	 */
	private void ldkcComboItemSelected(ItemEvent e)
	{
		RJBaseInfoItemLDKC item = (RJBaseInfoItemLDKC) ldkcCombo.getSelectedItem();

		supplier.putLog("[BaseInfo]", "[AOU]",
			"ldkcComboItemSelected " + item);

		if (item.isValidity() && !((RJBaseInfoItemLDKC) ldkcCombo.getItemAt(0)).isValidity()) {
			ldkcCombo.removeItemAt(0);
		}

		initCUComboBox( (RJBaseInfoItemCU) cuCombo.getSelectedItem());
	}

	/**
	 * Drops the invalid first entry the same way as for LDKC, then hands the chosen CU to
	 * vvolTablePanel.
	 */
	private void cuComboItemSelected(ItemEvent e)
	{
		RJBaseInfoItemCU item = (RJBaseInfoItemCU) cuCombo.getSelectedItem();

		supplier.putLog("[BaseInfo]", "[AOU]",
			"cuComboItemSelected " + item);

		if (item.isValidity() && !((RJBaseInfoItemCU) cuCombo.getItemAt(0)).isValidity()) {
			cuCombo.removeItemAt(0);
		}

		vvolTablePanel.showTable(item);
	}

	/**
	 * Pool selections go to the same vvolTablePanel.showTable as CU selections; this method does
	 * not fill poolTablePanel.
	 */
	private void poolComboItemSelected(ItemEvent e)
	{
		RJBaseInfoItemPool item = (RJBaseInfoItemPool) poolCombo.getSelectedItem();
		supplier.putLog("[BaseInfo]", "[AOU]",
			"poolComboItemSelected " + item);
		if (item.isValidity() && !((RJBaseInfoItemPool) poolCombo.getItemAt(0)).isValidity()) {
			poolCombo.removeItemAt(0);
		}

		vvolTablePanel.showTable(item);
	}

	/**
	 * Clears both tables and all three combos before the base class switches tabs; showPanel
	 * rebuilds the combos when the tab is shown again.
	 */
	public boolean chgTab() {
		vvolTablePanel.reset();
		poolTablePanel.reset();

		ldkcCombo.removeAllItems();
		cuCombo.removeAllItems();
		poolCombo.removeAllItems();

		return super.chgTab();
	}

	public void closePanel() {
	}

	/**
	 * Text is appended in display order: the export header, then the upper table, then the lower
	 * table.
	 */
	public String collectExportData() {
		String exportData = getExportHeader();
		exportData += vvolTablePanel.collectExportData();
		exportData += poolTablePanel.collectExportData();
		return exportData;
	}

	/**
	 * Relies on the base class returning an RJcMainTitlePanel; the radio and combo strip is
	 * attached to it as its extra part.
	 */
	protected JComponent createNorthComponent() {
		RJcMainTitlePanel mainTitlePanel = (RJcMainTitlePanel) super.createNorthComponent();
		mainTitlePanel.addExtra(createExtraPanel());
		return mainTitlePanel;
	}

	private JPanel createExtraPanel() {
		JPanel extraPanel = new JPanel(new GridBagLayout());
		extraPanel.setPreferredSize(new Dimension(400, 28));
		extraPanel.setOpaque(false);
		// The empty label takes all spare width (weightx 0.1 against 0), which pushes the radio
		// and combo strip to the right end of the 400 x 28 area.
		extraPanel.add(new JLabel(),
			new GridBagConstraints(0, 0,
			1, 1, 0.1, 0,
			GridBagConstraints.CENTER,
			GridBagConstraints.BOTH,
			new Insets(0, 0, 0, 0), 0, 0));
		extraPanel.add(createCUPoolComboPanel(),
			new GridBagConstraints(1, 0,
			1, 1, 0, 0,
			GridBagConstraints.CENTER,
			GridBagConstraints.BOTH,
			new Insets(0, 4, 0, 0), 0, 0));

		return extraPanel;
	}

	private JPanel createCUPoolComboPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setOpaque(false);

		RJcListPanel listPanel = new RJcListPanel();
		listPanel.setMinLabelWidth(0);
		listPanel.addEntry("BasicInfo/CBOX_LBL_CUPOOL", createRadioPanel());
		listPanel.completed();

		panel.add(listPanel,
			new GridBagConstraints(0, 0,
			1, 1, 0, 0,
			GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		panel.add(createComboPanel(),
			new GridBagConstraints(1, 0,
			1, 1, 0, 0,
			GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL,
			new Insets(0, 4, 0, 0), 0, 0));

		// Setting the minimum to the preferred size keeps GridBagLayout from shrinking the strip
		// to its minimum size when the title bar is narrow.
		panel.setMinimumSize(panel.getPreferredSize());

		return panel;
	}

	/**
	 * Both buttons share one ButtonGroup, so selecting one deselects the other and that one fires
	 * its own deselect event. Heights are fixed at 24 px while the natural width is kept.
	 */
	private JPanel createRadioPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setOpaque(false);

		ButtonGroup group = new ButtonGroup();

		radioCU = new JRadioButton(RJcGuide.text("BasicInfo/RDBTN_CU"));
		group.add(radioCU);
		radioCU.setOpaque(false);
		radioCU.setForeground(RJcGuide.color("BasicInfo/RDBTN_CU"));
		radioCU.setFont(RJComFont.labelFont);
		radioCU.addItemListener(new RJBaseInfoComboAdapter(supplier) {
			public void itemStateSelected(ItemEvent e) {
				radioItemStateChanged("CU", e);
			}
		});
		Dimension size = radioCU.getPreferredSize();
		radioCU.setPreferredSize(new Dimension(size.width, 24));

		radioPool = new JRadioButton(RJcGuide.text("BasicInfo/RDBTN_POOL"));
		group.add(radioPool);
		radioPool.setOpaque(false);
		radioPool.setForeground(RJcGuide.color("BasicInfo/RDBTN_POOL"));
		radioPool.setFont(RJComFont.labelFont);
		radioPool.addItemListener(new RJBaseInfoComboAdapter(supplier) {
			public void itemStateSelected(ItemEvent e) {
				radioItemStateChanged("POOL", e);
			}
		});
		size = radioPool.getPreferredSize();
		radioPool.setPreferredSize(new Dimension(size.width, 24));

		panel.add(radioCU,
			new GridBagConstraints(0, 0,
			1, 1, 0.1, 0,
			GridBagConstraints.CENTER,
			GridBagConstraints.BOTH,
			new Insets(0, 0, 0, 0), 0, 0));
		panel.add(radioPool,
			new GridBagConstraints(1, 0,
			1, 1, 0.1, 0,
			GridBagConstraints.CENTER,
			GridBagConstraints.BOTH,
			new Insets(0, 0, 0, 0), 0, 0));

		return panel;
	}

	private JPanel createComboPanel() {
		// Card names must match the kind strings, because radioItemStateChanged passes its kind
		// straight to cardLayout.show.
		comboPanel = new JPanel(cardLayout);

		comboPanel.add(createCUCombo(), "CU");
		comboPanel.add(createPOOLCombo(), "POOL");

		return comboPanel;
	}

	/**
	 * LDKC combo sits left of the CU combo; both are 80 x 24 at minimum and preferred size, so the
	 * card keeps its width when space is short.
	 */
	private JPanel createCUCombo() {
		ldkcCombo = new RJcBaseComboBox();
		ldkcCombo.addItemListener(new RJBaseInfoComboAdapter(supplier) {
			public void itemStateSelected(ItemEvent e) {
				ldkcComboItemSelected(e);
			}
		});
		ldkcCombo.setPreferredSize(new Dimension(80, 24));
		ldkcCombo.setMinimumSize(new Dimension(80, 24));
		cuCombo = new RJcBaseComboBox();
		cuCombo.addItemListener(new RJBaseInfoComboAdapter(supplier) {
			public void itemStateSelected(ItemEvent e) {
				cuComboItemSelected(e);
			}
		});
		cuCombo.setPreferredSize(new Dimension(80, 24));
		cuCombo.setMinimumSize(new Dimension(80, 24));

		return createComboPanel(ldkcCombo, cuCombo);
	}

	private JPanel createPOOLCombo() {
		poolCombo = new RJcBaseComboBox();
		poolCombo.addItemListener(new RJBaseInfoComboAdapter(supplier) {
			public void itemStateSelected(ItemEvent e) {
				poolComboItemSelected(e);
			}
		});
		poolCombo.setPreferredSize(new Dimension(80, 24));
		poolCombo.setMinimumSize(new Dimension(80, 24));

		return createComboPanel(poolCombo, null);
	}

	/**
	 * Puts first in column 0 and, when second is given, puts it in column 1 after a 4 px gap, with
	 * both sharing the width equally. The pool card passes null for second.
	 */
	private JPanel createComboPanel(Component first, Component second) {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setOpaque(false);

		panel.add(first, new GridBagConstraints(0, 0,
			1, 1, 0.1, 0,
			GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		if (second != null) {
			panel.add(second, new GridBagConstraints(1, 0,
				1, 1, 0.1, 0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 4, 0, 0), 0, 0));
		}

		return new RJcCushionPanel(panel);
	}

	/**
	 * createTopPanel has to run before createBottomPanel, because only createTopPanel creates
	 * poolTablePanel.
	 */
	protected JComponent createCenterComponent() {
		JSplitPane splitPane = new JSplitPane();
		splitPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		splitPane.setContinuousLayout(true);
		splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		splitPane.setDividerSize(4);
		splitPane.setDividerLocation(TABLE_PANEL_HIGHT);
		splitPane.setOpaque(false);
		splitPane.add(createTopPanel(), JSplitPane.TOP);
		splitPane.add(createBottomPanel(), JSplitPane.BOTTOM);

		return splitPane;
	}

	/**
	 * poolTablePanel is created before vvolTablePanel, which takes it as a constructor argument.
	 */
	private JPanel createTopPanel() {
		JPanel panel = new JPanel(new BorderLayout(8, 4));
		RJcHeaderPanel headerPanel = new RJcHeaderPanel("BasicInfo/VVOLTableTitle");
		Border border = BorderFactory.createEmptyBorder(4, 8, 4, 8);

		poolTablePanel = new RJBaseInfoAOUPoolTablePanel(supplier);
		vvolTablePanel = new RJBaseInfoAOUVVolTablePanel(poolTablePanel, supplier);
		RJcCushionPanel tablePanel = new RJcCushionPanel(vvolTablePanel, 1);

		panel.setOpaque(false);
		panel.add(headerPanel, BorderLayout.NORTH);
		panel.add(tablePanel, BorderLayout.CENTER);

		return panel;
	}

	private JPanel createBottomPanel() {
		JPanel panel = new JPanel(new BorderLayout(8, 4));
		RJcHeaderPanel headerPanel = new RJcHeaderPanel("BasicInfo/POOLTableTitle");
		Border border = BorderFactory.createEmptyBorder(4, 8, 4, 8);
		RJcCushionPanel tablePanel = new RJcCushionPanel(poolTablePanel, 1);

		panel.setOpaque(false);
		panel.add(headerPanel, BorderLayout.NORTH);
		panel.add(tablePanel, BorderLayout.CENTER);

		return panel;
	}

    public String getWindowName(){
        return "BasicInfo/AOU";
    }
}
