/*
 * Builds the PG status tab: a split pane with the PG list, its folder combo and the Detail button
 * on the left, and the LDEV list of one PG on the right. Both tables are created together in
 * createLeftPanel, and the PG table keeps the LDEV table so it can fill or clear it. Choosing a
 * folder calls showTable with page -1, which fetches that folder's data again. showPanel clears
 * the supplier cache and rebuilds the folder combo, keeping the current folder when it is still
 * listed. The Detail button is created here, but the PG table handles its clicks and enables or
 * disables it.
 */
package lanvivan.client.baseinfo.pg;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.border.Border;

import lanvivan.client.baseinfo.com.RJBaseInfoComboAdapter;
import lanvivan.client.baseinfo.com.RJBaseInfoDataSupplier;
import lanvivan.client.baseinfo.com.RJBaseInfoDef;
import lanvivan.client.baseinfo.com.RJBaseInfoTabPanel;
import lanvivan.client.com.RJcBaseComboBox;
import lanvivan.client.com.RJcButton;
import lanvivan.client.com.RJcComboBoxModel;
import lanvivan.client.com.RJcGroupCushionPanel;
import lanvivan.client.com.RJcHeaderPanel;
import lanvivan.client.com.RJcMainTitlePanel;
import lanvivan.client.data.RJDataControl;

/**
 * PG情報/PGステータス.
 */
public class RJBaseInfoPGPanel extends RJBaseInfoTabPanel implements RJBaseInfoDef
{

//---------------------------------------------------------------------------------
// Members
//

    /** [処理領域]PG一覧. */
    private RJBaseInfoPGPGTablePanel pgTablePanel;

    /** [処理領域]LDEV内一覧. */
    private RJBaseInfoPGLDEVTablePanel ldevTablePanel;

    /** 詳細ボタン. */
    private RJcButton detailButton;

    /** フォルダ切替コンボボックス. */
    private JComboBox folderCombo;

    /** コンボボックス群. */
    private JPanel comboPanel;

    /** テーブルの表示幅. */
    private static final int TABLE_PANEL_WIDTH = 400;

    /** フォルダ数. */
    private static final int FORDER_COUNT = 4;

    //---------------------------------------------------------------------------------
    // Constructor
    //

    /**
     * The panel of the main window's tab, made by its class name: it reads through the data
     * control of the console.
     */
    public RJBaseInfoPGPanel()
    {
        this(new RJBaseInfoDataSupplier(RJDataControl.getDataControl()));
    }

    /**
     * コンストラクタ.
     *
     * @param ds DataSupplier
     */
    public RJBaseInfoPGPanel(RJBaseInfoDataSupplier ds)
    {
        super(ds);
        // The following lines need detailButton, pgTablePanel and folderCombo, which only this
        // class's create methods set, so the components must already be built at this point.
        initInstance();

        //リスナ設定.
        detailButton.addActionListener(pgTablePanel);

        //コンポーネント設定.
        pgTablePanel.setDetailButton(detailButton);
        // Detail clicks go to pgTablePanel.actionPerformed, and the table gets the button and the
        // folder combo so it can enable Detail on row selection.
        pgTablePanel.setFolderComboBox(folderCombo);
    }

//---------------------------------------------------------------------------------
// Public methods
//

    /**
     * 表示.
     *
     * @return 処理の成功／失敗
     */
    public boolean showPanel(boolean isBootUp) {

        boolean flag = true;

        supplier.putLog("[BaseInfo]",
                        "[PG Status]",
                        "showPanel ");

        // Supplier caches are cleared before the folder combo is rebuilt and any folder is shown
        // again.
        supplier.clearAllCache();

        // The folder shown before is passed on, so the combo keeps it when it is still in the
        // rebuilt list; with no current selection, folder 0 is chosen.
        initFolderComboBox((RJBaseInfoItemFolder) folderCombo.getSelectedItem());

        // flag is never changed, so this method always returns true.
        return flag;
    }

    /**
     * フォルダコンボボックスを初期化する.
     *
     * @param selectedFolder 選択フォルダ
     */
    private void initFolderComboBox(RJBaseInfoItemFolder selectedFolder) {

        ArrayList<Object> folderList = new ArrayList<Object>();

        RJBaseInfoItemFolder item = null;

        // The list always has five items: folder 0 first, then folders 1 to FORDER_COUNT (4).
        item = new RJBaseInfoItemFolder(0);
        folderList.add(0, item);

        for (int i = 0; i < FORDER_COUNT; i++) {
            item = new RJBaseInfoItemFolder(i + 1);
            folderList.add(item);

        }

        //フォルダコンボボックスを設定する.
        RJcComboBoxModel comboModel = new RJcComboBoxModel(folderList);
        // The new model starts with nothing selected and the choice is set afterwards, falling
        // back to folder 0 when the wanted folder is null or not in the list.
        comboModel.setSelectedItem(null);
        folderCombo.setModel(comboModel);
        if ((selectedFolder == null) || (folderList.contains(selectedFolder) == false)) {
            selectedFolder = (RJBaseInfoItemFolder)folderCombo.getItemAt(0);
        }
        folderCombo.setSelectedItem(selectedFolder);
    }

    /**
     * フォルダ切替コンボボックスのItem選択.
     *
     * @param event ItemEvent(ItemListener)
     */
    private void folderComboItemSelected(ItemEvent event)
    {
        RJBaseInfoItemFolder selectedFolder = (RJBaseInfoItemFolder)folderCombo.getSelectedItem();

        supplier.putLog("[BaseInfo]",
                        "[PG Status]",
                        "folderComboItemSelected [" + selectedFolder + "] Start");
        // Page -1 makes the PG table fetch the folder's PG data again and rebuild its page combo.
        pgTablePanel.showTable(selectedFolder, -1);
        supplier.putLog("[BaseInfo]",
                        "[PG Status]",
                        "folderComboItemSelected [" + selectedFolder + "] End");
        // The combo is rebuilt with the folder just shown kept selected.
        initFolderComboBox((RJBaseInfoItemFolder) folderCombo.getSelectedItem());
        // The LDEV list belonged to a PG of the previous folder, so it is cleared.
        ldevTablePanel.reset();
    }

    /**
     * モデルを破棄.
     *
     * @return 処理が成功されたかの真偽値を返す
     */
    public boolean chgTab()
    {
        // Both tables and the folder combo are emptied before the base class handles the tab
        // change.
        pgTablePanel.reset();
        ldevTablePanel.reset();
        folderCombo.removeAllItems();
        return super.chgTab();
    }

    /** 終了. */
    public void closePanel() {
        // Do nothing.
    }

    //---------------------------------------------------------------------------------
    // Collecting Data
    //

    /**
     * 情報エクスポート.
     *
     * @return exportData String.
     */
    public String collectExportData()
    {
        // The export is the header, then the PG table's text, then the LDEV table's text, in that
        // order.
        StringBuffer exportData = new StringBuffer();
        String header = getExportHeader();
        exportData.append(header);

        /* 左ペインExport.*/
        exportData.append(pgTablePanel.collectExportData());

        /* 右ペインExport.*/
        exportData.append(ldevTablePanel.collectExportData());

        return exportData.toString();
    }

//---------------------------------------------------------------------------------
// Creating Components
//
    // Main Display Region
    //

    /**
     * MainTitlePanel生成.
     *
     * @return JComponent 生成したコンポーネント.
     */
    protected JComponent createNorthComponent()
    {
        // The cast expects the base class to return an RJcMainTitlePanel; any other type throws
        // ClassCastException.
        RJcMainTitlePanel mainTitlePanel =
            (RJcMainTitlePanel) super.createNorthComponent();

        return mainTitlePanel;
    }

    /**
     * 情報の選択機能を持つコンボの生成.
     *
     * @return JPanel コンボを持ったパネル.
     */
    private JPanel createComboPanel()
    {

        // folderCombo is stored in the field here; the constructor later hands it to the PG table.
        folderCombo = createFolderComboBox();

        JPanel comboPanel = new JPanel(new BorderLayout());
        comboPanel.setOpaque(false);
        comboPanel.add(folderCombo, BorderLayout.CENTER);

        return comboPanel;
    }

    /**
     * フォルダコンボボックスの生成.
     *
     * @return JComboBox
     */
    private JComboBox createFolderComboBox()
    {
        JComboBox comboBox = new RJcBaseComboBox();

        // Folder choices reach folderComboItemSelected through the adapter's itemStateSelected
        // hook.
        comboBox.addItemListener(new RJBaseInfoComboAdapter(
            supplier)
            {
                public void itemStateSelected(ItemEvent e)
                {
                    folderComboItemSelected(e);
                }
            });
        comboBox.setPreferredSize(new Dimension(200, 24));
        comboBox.setMinimumSize(new Dimension(200, 24));

        return comboBox;
    }

    /**
     * 詳細ボタンの生成.
     *
     * @return JPanel ボタンを持ったパネル.
     */
    private JPanel createDetailButtonPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        Border border = BorderFactory.createEmptyBorder(2, 0, 2, 0);

        // Detail starts disabled; the PG table enables it once exactly one row with a non-zero
        // status is selected.
        detailButton = (RJcButton) newButton("BasicInfo/DetailBtn");
        detailButton.setEnabled(false);

        JLabel spaceBefore = new JLabel();
        panel.setBorder(border);
        panel.setOpaque(false);
        panel.add(
            spaceBefore,
            new GridBagConstraints(
                0,
                0,
                1,
                1,
                1.0,
                0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0),
                0,
                0));

        panel.add(
            detailButton,
            new GridBagConstraints(
                1,
                0,
                1,
                1,
                0.0,
                0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.NONE,
                new Insets(0, 8, 0, 0),
                0,
                0));

        return panel;
    }

    /**
     * 処理領域の生成.
     *
     * @return JComponent JSplitPane.
     */
    protected JComponent createCenterComponent() {

        /* 処理領域パネル分割.*/
        JSplitPane splitPane = new JSplitPane();
        splitPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        splitPane.setContinuousLayout(true);
        splitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
        splitPane.setDividerSize(4);
        // The left PG pane starts TABLE_PANEL_WIDTH (400) pixels wide, and continuous layout
        // redraws both panes while the 4-pixel divider is dragged.
        splitPane.setDividerLocation(TABLE_PANEL_WIDTH);
        splitPane.setOpaque(false);

        JPanel leftPanel = createLeftPanel();
        splitPane.add(leftPanel, JSplitPane.LEFT);

        JPanel rightPanel = createRightPanel();
        splitPane.add(rightPanel, JSplitPane.RIGHT);

        return splitPane;
    }

    /**
     * [処理領域]PG一覧生成.
     *
     * @return JPanel PG一覧情報パネル.
     */
    private JPanel createLeftPanel()
    {

        JPanel infoPane = new JPanel(new BorderLayout(8, 4));
        Border leftRigthBorder = BorderFactory.createEmptyBorder(4, 8, 4, 8);

        // The LDEV table has to exist before the PG table, which keeps it, and before
        // createRightPanel, which adds it; createCenterComponent builds the left pane first.
        ldevTablePanel = new RJBaseInfoPGLDEVTablePanel(supplier);
        pgTablePanel = new RJBaseInfoPGPGTablePanel(ldevTablePanel, supplier);

        RJcGroupCushionPanel cushionPanel = new RJcGroupCushionPanel(pgTablePanel,  1);
        RJcHeaderPanel headerPanel = new RJcHeaderPanel("BasicInfo/PGTableTitle");

        JPanel comboPanel = createComboPanel();
        headerPanel.add(comboPanel);
        headerPanel.setAlignmentY(0.5f);

        infoPane.setBorder(leftRigthBorder);
        infoPane.setOpaque(false);
        infoPane.add(headerPanel, BorderLayout.NORTH);
        infoPane.add(cushionPanel, BorderLayout.CENTER);

        infoPane.add(createDetailButtonPanel(), BorderLayout.SOUTH);

        return infoPane;
    }

    /**
     * [処理領域]LDEV内一覧生成.
     *
     * @return JPanel LDEV内一覧情報パネル.
     */
    private JPanel createRightPanel()
    {

        /* LDEV内一覧情報.*/
        JPanel infoPane = new JPanel(new BorderLayout(8, 4));

        RJcHeaderPanel headerPanel = new RJcHeaderPanel("BasicInfo/LDEVTableTitle");

        Border leftRigthBorder = BorderFactory.createEmptyBorder(4, 8, 4, 8);

        // Reuses the LDEV table built in createLeftPanel instead of making a new one.
        RJcGroupCushionPanel cushionPanel = new RJcGroupCushionPanel(ldevTablePanel,  1);

        infoPane.setBorder(leftRigthBorder);
        infoPane.setOpaque(false);
        infoPane.add(headerPanel, BorderLayout.NORTH);
        infoPane.add(cushionPanel, BorderLayout.CENTER);

        return infoPane;
    }

    /**
     * ウィンドウ名称.
     *
     * @return ウィンドウ名称
     */
    public String getWindowName()
    {
        return "BasicInfo/PG";
    }
}
