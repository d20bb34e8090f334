/*
 * Shows the PG list of one folder in pages of PG_PAGE_MAX rows, with Prev and Next buttons, a page
 * combo and a status line below the table. showTable is the path into the table. A negative page
 * fetches the folder's PG indexes and LDEV status from the supplier, then builds the element
 * array, the overall folder status and the page combo before filling the rows of the requested
 * page. A page of 0 or more only refills rows from the arrays already held. The buttons move the
 * page combo's selection, whose listener calls pageComboItemSelected and so showTable again, while
 * row selection drives the Detail button that shows the chosen PG in the LDEV panel.
 */
package lanvivan.client.baseinfo.pg;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.ArrayList;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;

import lanvivan.client.baseinfo.com.RJBaseInfoComboAdapter;
import lanvivan.client.baseinfo.com.RJBaseInfoDataSupplier;
import lanvivan.client.baseinfo.com.RJBaseInfoTablePanel;
import lanvivan.client.com.RJCom;
import lanvivan.client.com.RJcBaseComboBox;
import lanvivan.client.com.RJcButton;
import lanvivan.client.com.RJcComboBoxModel;
import lanvivan.client.com.RJcConst;
import lanvivan.client.com.RJcGuide;
import lanvivan.serversx.data.RJiPGIndex;
import lanvivan.serverux.dataimpl.DKCgetLDEVStatusByPG;

/**
 * PG情報/PGステータス PG一覧部.
 */
public class RJBaseInfoPGPGTablePanel extends RJBaseInfoTablePanel implements ActionListener
{
//---------------------------------------------------------------------------------
// Members
//

    /** 関連LDEVパネル. */
    RJBaseInfoPGLDEVTablePanel ldevPanel = null;

    /** PGステータス. */
    private JLabel statusField = new JLabel();

    /** 詳細ボタン. */
    private RJcButton detailButton = null;

    /** 次頁ボタン. */
    private RJcButton nextBtn = null;

    /** 前頁ボタン. */
    private RJcButton prevBtn = null;

    /** フォルダ切替コンボボックス. */
    private JComboBox folderComboBox = null;

    /** フォルダ情報. */
    private RJBaseInfoItemFolder folderItem = null;

    /** DKC情報群. */
    DKCgetLDEVStatusByPG[] status = null;

    /** [テーブル用]一覧情報群. */
    RJBaseInfoPGPGElement[] statusList = null;

    /** 1ページの最大表示件数. */
    public static final int PG_PAGE_MAX = 64 * 64;

    /** フォルダステータス. */
    private int folderStatus = 0;

    /** ページ切替コンボボックス. */
    private JComboBox pageCombo = null;

//---------------------------------------------------------------------------------
// Constructor
//

    /**
     * コンストラクタ.
     *
     * @param ldevPanel LDEVパネル
     * @param ds DataSupplier
     */
    public RJBaseInfoPGPGTablePanel(
        RJBaseInfoPGLDEVTablePanel ldevPanel,
        RJBaseInfoDataSupplier ds)
    {
        super(ds);
        this.ldevPanel = ldevPanel;

        RJBaseInfoPGPGTableModel model = new RJBaseInfoPGPGTableModel(ds);
        createTable(model);

        // createSouthPanel also creates pageCombo and the Prev and Next buttons, and showTable
        // uses pageCombo without a null check, so showTable can only run after this line.
        add(createSouthPanel(), "South");
    }

    /** 表示中ページ(0始まり). */
    private int pageCount = 0;

    /**
     * テーブル表示.
     * pgが負の場合はフォルダの情報を再取得する.
     *
     * @param folder フォルダ
     * @param pg     ページ
     */
    public void showTable(RJBaseInfoItemFolder folder, int pg)
    {
        //フォルダ設定なし.
        if ((folder == null) || (folder.getFolder() == null)) {
            // No folder: the table is cleared and every control is put into its empty state;
            // status, statusList and folderItem keep whatever they held before.
            reset();
            setStatusLabel(0);
            setPrevButtonEnabled(false);
            setNextButtonEnabled(false);
            setDetailButtonEnabled(false);
            pageCombo.removeAllItems();
            pageCombo.setEnabled(false);
        } else {
            folderItem = folder;
            // pg is kept as the 0-based page to show; a negative value is replaced by 0 once the
            // data has been fetched again below.
            pageCount = pg;

            //フォルダ変更時は再取得.
            if (pg < 0) {
                //データセット.
                status = null;
                statusList = null;
                // folderStatus restarts at 0, so a folder with no PGs ends with the blank status
                // label.
                folderStatus = 0;
                pageCount = 0;

                // A new table model is created for the new folder before any of its rows are
                // added.
                RJBaseInfoPGPGTableModel model = new RJBaseInfoPGPGTableModel(supplier);
                createTable(model);

                RJiPGIndex[] pgIndex = (RJiPGIndex[]) supplier.getPGIndex(folder.getFolder());
                // One status entry per PG index; the loop below wraps each one in an element that
                // also keeps the supplier.
                status = supplier.getLDEVStatusByPG(pgIndex);
                supplier.getAllRSGInfo();

                //ステータス生成.
                ArrayList<Object> col = new ArrayList<Object>();
                for (int i = 0; i < status.length; i++) {
                    col.add(new RJBaseInfoPGPGElement(status[i], supplier));

                    // 0, 1, 9 以外のLDEV状態があれば警告.
                    switch (status[i].getByLDEVStatus()) {
                        // Worked case: statuses 1, 5, 0 give 1, then 127, then 127 again, because
                        // a normal value never lowers 127; statuses 0 and 9 alone give 1.
                        case 0:
                        case 1:
                        case 9:
                            if (folderStatus != 127) {
                                folderStatus = 1;
                            }
                            break;
                        default:
                            // Any other LDEV status marks the whole folder as a warning, and it
                            // stays so for the rest of the loop.
                            folderStatus = 127;
                            break;
                    }
                }
                if ((col != null) || (!col.isEmpty())) {
                    statusList = col.toArray(new RJBaseInfoPGPGElement[0]);
                }

                //ページコンボボックス作成.
                int maxPg = 0;
                // Ceiling of length / PG_PAGE_MAX (4096): 5000 elements give 5000 % 4096 = 904, so
                // maxPg = 1 + 1 = 2; 4096 elements give exactly 1; none give 0.
                if ((statusList.length % PG_PAGE_MAX) == 0) {
                    maxPg = statusList.length / PG_PAGE_MAX;
                } else {
                    maxPg = (statusList.length / PG_PAGE_MAX) + 1;
                }
                // No page is passed, so the combo falls back to its first item.
                initPageComboBox(null, statusList.length, maxPg);
                // The combo can only be used when there is more than one page.
                pageCombo.setEnabled(maxPg > 1);
            }

            supplier.putLog("[BaseInfo]",
                            "[showTable]",
                            "AddRow Start = [" + pageCount + "]");

            // Rows are added between beginSetting and completeSetting. For a page of 0 or more
            // this reuses the model already in place, so statusList must have been built by an
            // earlier call with a negative page.
            model.beginSetting();
            getTable().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Fills rows from PG_PAGE_MAX * pageCount up to just before the next page's start,
            // capped at the array end; page 1 of 5000 elements shows indexes 4096 to 4999.
            for (int i = PG_PAGE_MAX * pageCount; ((i < statusList.length) && (i < (PG_PAGE_MAX * (pageCount + 1))));i++) {
                ((RJBaseInfoPGPGTableModel)model).addRow(statusList[i]);
            }
            model.completeSetting();

            supplier.putLog("[BaseInfo]",
                            "[showTable]",
                            "AddRow End");

            // For a page of 0 or more, folderStatus is the value computed at the last refetch.
            setStatusLabel(folderStatus);
            setPrevButtonEnabled(pageCount != 0);
            // With 5000 elements, page 0 enables Next because 5000 > 4096, and page 1 disables it
            // because 5000 > 8192 is false; Prev is enabled on every page except the first.
            setNextButtonEnabled(statusList.length > (PG_PAGE_MAX * (pageCount + 1)));
        }

        repaint();
    }

    /**
     * ページコンボボックスを初期化する.
     *
     * @param selectedPage  選択ページ
     * @param itemNumber    要素数の総数
     * @param pageNumber    総ページ数
     */
    private void initPageComboBox(RJBaseInfoItemPage selectedPage, int itemNumber, int pageNumber)
    {
        ArrayList<Object> pageList = new ArrayList<Object>();
        RJBaseInfoItemPage item = null;

        //ページ数を設定する.
        int pageCount = 0;
        // One page item per PG_PAGE_MAX elements, numbered from 1 and each carrying the total
        // pageNumber: 5000 elements give items (1, 2) and (2, 2). The local pageCount only counts
        // items and hides the field of the same name.
        for(int i = 0; i < itemNumber; i+=PG_PAGE_MAX) {
            item = new RJBaseInfoItemPage(pageCount + 1, pageNumber);
            pageList.add(item);
            pageCount++;
        }

        //pageListが空の場合は0を設定する.
        if (pageList.isEmpty() == true) {
            // With no elements, a single item (0, 0) is listed so the combo is not empty;
            // selecting it makes pageComboItemSelected pass page -1 to showTable.
            item = new RJBaseInfoItemPage(0, 0);
            pageList.add(0, item);
        }

        //ページコンボボックスを設定する.
        RJcComboBoxModel comboModel = new RJcComboBoxModel(pageList);
        // The new model starts with nothing selected, and the explicit selection below decides. It
        // falls back to the first item when the wanted page is null or not in the list.
        comboModel.setSelectedItem(null);
        pageCombo.setModel(comboModel);
        if ((selectedPage == null) || (pageList.contains(selectedPage) == false)) {
            selectedPage = (RJBaseInfoItemPage)pageCombo.getItemAt(0);
        }
        pageCombo.setSelectedItem(selectedPage);
    }

//---------------------------------------------------------------------------------
// Public methods
//
    /**
     * 行選択変更.
     *
     * @param e ListSelectionEvent ListSelectionListener.
     */
    public void valueChanged(ListSelectionEvent e)
    {
        Object status = null;

        // getSelectedRow gives -1 when nothing is selected, which leaves ldevStatus at -1.
        int indx = getTable().getSelectedRow();
        byte ldevStatus = -1;
        if (indx >= 0) {
            status = getDataModel().getRow(indx).get("PG");
            ldevStatus = ((RJBaseInfoPGPGElement) status).getStatus();
        }

        // Detail is enabled only when the selection is non-empty, exactly one row is selected and
        // that row's element status is not 0.
        setDetailButtonEnabled(
            !((DefaultListSelectionModel)e.getSource()).isSelectionEmpty()
            && (getSelectedCount() == 1)
            && ((ldevStatus != 0)));

        // Any change of selection clears the LDEV panel, so it shows data again only after Detail
        // is pressed.
        ldevPanel.reset();
    }

    /**
     * VDEV内情報表示.
     */
    private void showLDEVStatusTable()
    {
        supplier.putLog("[BaseInfo]",
                        "[showLDEVStatusTable]",
                        "Start");

        RJBaseInfoPGPGElement pg = null;

        int indx = getTable().getSelectedRow();
        supplier.putLog("[BaseInfo]",
                        "[showLDEVStatusTable]",
                        "indx = [" + indx + "]");
        // With no selected row, or a row whose PG entry is null, the LDEV panel is cleared instead
        // of filled.
        if (indx >= 0) {
            pg = (RJBaseInfoPGPGElement) getDataModel().getRow(indx).get("PG");
        }

        if (pg == null) {
            ldevPanel.reset();
        } else {
            ldevPanel.showTable((RJBaseInfoPGPGElement) pg);
        }

        supplier.putLog("[BaseInfo]",
                        "[showLDEVStatusTable]",
                        "End");
    }

//---------------------------------------------------------------------------------
// Private methods
//
    /**
     * ステータス欄設定.
     *
     * @param status 状態.
     */
    private void setStatusLabel(int status)
    {
        /* ステータス.*/
        String s = " ";
        // 1 and 127 are the values showTable computes into folderStatus; 0 and any other value
        // leave the label as a single space.
        switch (status) {
        case 1: // 正常
            s = RJcGuide.text("CVS/COM_NORMAL");
            break;
        case 127: // 警告
            s = RJcGuide.text("CVS/COM_WARNING");
            break;
        case 0:
            break;
        default:
            break;
        }

        statusField.setText(s);
    }

    /**
     * 詳細ボタンEnable設定.
     *
     * @param flag 設定する値($java.lang.Boolean)
     */
    public void setDetailButtonEnabled(boolean flag)
    {
        // The button is handed in by the owning panel through setDetailButton, so it can be null
        // before then, and the call does nothing in that case.
        if (detailButton != null) {
            detailButton.setEnabled(flag);
        }
    }

    /**
     * 次頁ボタンEnable設定.
     *
     * @param flag 設定する値($java.lang.Boolean)
     */
    public void setNextButtonEnabled(boolean flag)
    {
        // nextBtn is null only until getNextBtn has run; before that, the call does nothing.
        if (nextBtn != null) {
            nextBtn.setEnabled(flag);
        }
    }

    /**
     * 前頁ボタンEnable設定.
     *
     * @param flag 設定する値($java.lang.Boolean)
     */
    public void setPrevButtonEnabled(boolean flag)
    {
        if (prevBtn != null) {
            prevBtn.setEnabled(flag);
        }
    }

    /**
     * 選択行数取得.
     */
    private int getSelectedCount()
    {
        // Counts the rows the table model reports as selected, not the rows in the table's
        // selection model.
        return model.getSelectedRows().length;
    }

//---------------------------------------------------------------------------------
// Listeners
//
    /**
     * 詳細ボタン.
     */
    public void actionPerformed(ActionEvent e)
    {
        try {
            // The cursor is restored in finally, so an exception from showLDEVStatusTable does not
            // leave the wait cursor showing.
            RJCom.waitCursor(getParent());

            supplier.putLog("[BaseInfo]",
                            "[PG Status]",
                            "actionPerformed Start");

            showLDEVStatusTable();

            supplier.putLog("[BaseInfo]",
                            "[PG Status]",
                            "actionPerformed End");
        } finally {
            RJCom.defCursor(getParent());
        }
    }

    /**
     * 次頁ボタン.
     */
    public void nextBtn_actionPerformed(ActionEvent e)
    {
        try {
            RJCom.waitCursor(getParent());

            int indx = pageCombo.getSelectedIndex();

            supplier.putLog("[BaseInfo]",
                            "[PG Status]",
                            "nextBtn_actionPerformed Start = [" + indx + "]");
            // Only the combo selection moves here; its item listener then calls
            // pageComboItemSelected, which loads the page. The index is not bounds-checked here,
            // and showTable disables Next on the last page.
            pageCombo.setSelectedIndex(indx + 1);
            supplier.putLog("[BaseInfo]",
                            "[PG Status]",
                            "nextBtn_actionPerformed End");
        } finally {
            RJCom.defCursor(getParent());
        }
    }

    /**
     * 前頁ボタン.
     */
    public void prevBtn_actionPerformed(ActionEvent e)
    {
        try {
            RJCom.waitCursor(getParent());

            int indx = pageCombo.getSelectedIndex();

            supplier.putLog("[BaseInfo]",
                            "[PG Status]",
                            "prevBtn_actionPerformed Start = [" + indx + "]");
            // Same as Next, one item back; showTable disables Prev on the first page.
            pageCombo.setSelectedIndex(indx - 1);
            supplier.putLog("[BaseInfo]",
                            "[PG Status]",
                            "prevBtn_actionPerformed End");
        } finally {
            RJCom.defCursor(getParent());
        }
    }

    /**
     * ページ切替コンボボックスのItem選択.
     *
     * @param event ItemEvent(ItemListener)
     */
    private void pageComboItemSelected(ItemEvent event)
    {
        //ページ.
        RJBaseInfoItemPage selectedPage = (RJBaseInfoItemPage)pageCombo.getSelectedItem();

        supplier.putLog("[BaseInfo]",
                        "[PG Status]",
                        "pageComboItemSelected [" + selectedPage + "] Start");
        // Page items are numbered from 1, so item 2 loads 0-based page 1. The (0, 0) item of an
        // empty list yields -1 and so a full refetch of folderItem.
        showTable(folderItem, ((Integer)selectedPage.getValue()).intValue() - 1);
        supplier.putLog("[BaseInfo]",
                        "[PG Status]",
                        "pageComboItemSelected [" + selectedPage + "] End");

        // The picked page is selected again because a negative page makes showTable rebuild the
        // combo and select its first item.
        pageCombo.setSelectedItem(selectedPage);
        // The shown rows have changed, so the LDEV panel is cleared as well.
        ldevPanel.reset();
    }

//---------------------------------------------------------------------------------
// UI
//
    /**
     * フォルダ切替コンボボックスのセット.
     *
     * @param f JComboBox.
     */
    public void setFolderComboBox(JComboBox f) {
        folderComboBox = f;
    }

    /**
     * フォルダ切替コンボボックスの取得.
     *
     * @return JComboBox.
     */
    public JComboBox getFolderComboBox() {
        return folderComboBox;
    }

    /**
     * 詳細ボタンのセット.
     *
     * @param b RJcButton.
     */
    public void setDetailButton(RJcButton b) {
        detailButton = b;
    }

    /**
     * 詳細ボタンの取得.
     *
     * @return RJcButton.
     */
    public RJcButton getDetailButton() {
        return detailButton;
    }

//---------------------------------------------------------------------------------
// Creating Components
//
    /**
     * Southコンポーネント生成.
     *
     * @return JPanel
     */
    private JPanel createSouthPanel()
    {
        // Two rows. Row 0 holds Prev, the page combo and Next, pushed right by an empty label that
        // takes the spare width; row 1 holds the status caption and statusField.
        JPanel p = new JPanel(new GridBagLayout());
        p.setMinimumSize(new Dimension(200, 32));
        p.setBackground(RJcGuide.color("GroupCushionPanelBgClr"));


        /* Prev&Nextボタンエリア.*/
        JPanel borderPanel = new JPanel(new GridBagLayout());
        borderPanel.setMinimumSize(new Dimension(200, 16));
        borderPanel.setBackground(RJcGuide.color("GroupCushionPanelBgClr"));
        borderPanel.setOpaque(false);

        // getPrevBtn and getNextBtn create new buttons and store them in the fields. Calling them
        // again would replace the buttons that showTable enables.
        RJcButton prevBtn = getPrevBtn();
        prevBtn.setEnabled(false);

        RJcButton nextBtn = getNextBtn();
        nextBtn.setEnabled(false);

        pageCombo = createPageComboBox();
        pageCombo.setEnabled(false);

        borderPanel.add(new JLabel(), new GridBagConstraints(0, 0, 1, 1, 0.1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        borderPanel.add(prevBtn, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.EAST, new Insets(0, 0, 0, 0), 0, 0));
        borderPanel.add(pageCombo, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.EAST, new Insets(0, 2, 0, 0), 0, 0));
        borderPanel.add(nextBtn, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.EAST, new Insets(0, 2, 0, 0), 0, 0));

        /* ステータスフィールド.*/
        JPanel statusPanel = new JPanel(new GridBagLayout());
        statusPanel.setMinimumSize(new Dimension(200, 20));
        statusPanel.setBackground(RJcGuide.color("BasicInfo/PGTableMarginBgClr"));

        JLabel statusLabel = new JLabel(RJcGuide.text("BasicInfo/LBL_PG_STATUS"));
        statusLabel.setForeground(RJcGuide.color("BasicInfo/PGTableStatusLbl"));
        statusLabel.setMinimumSize(new Dimension(120, 14));
        statusLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        statusLabel.setFont(RJcConst.boldFont);
        // statusField is created with the panel and only styled here; its text comes from
        // setStatusLabel.
        statusField.setForeground(RJcGuide.color("BasicInfo/PGTableStatusField"));
        statusField.setMinimumSize(new Dimension(100, 14));
        statusField.setHorizontalAlignment(SwingConstants.LEFT);
        statusField.setFont(RJcConst.boldFont);

        statusPanel.add(statusLabel, new GridBagConstraints(0, 0, 1, 1, 0.1, 0.0, GridBagConstraints.EAST, GridBagConstraints.EAST, new Insets(0, 0, 0, 0), 0, 0));
        statusPanel.add(statusField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.EAST, new Insets(0, 2, 0, 8), 0, 0));

        /* 全体配置.*/
        p.add(borderPanel, new GridBagConstraints(0, 0, 1, 1, 0.1, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        p.add(statusPanel, new GridBagConstraints(0, 1, 1, 1, 0.1, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        return p;
    }

    /**
     * 次頁ボタンを生成.
     *
     * @return RJcButton
     */
    public RJcButton getNextBtn()
    {
        // Each call makes a new button and overwrites nextBtn; clicks go to
        // nextBtn_actionPerformed.
        nextBtn = new RJcButton("BasicInfo/NextBtn");
        nextBtn.setPreferredSize(new Dimension(100, 24));
        nextBtn.setToolTipText(RJcGuide.text("BasicInfo/NextBtn"));
        nextBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                nextBtn_actionPerformed(event);
            }
        });

        return nextBtn;
    }

    /**
     * 前頁ボタンを生成.
     *
     * @return RJcButton
     */
    public RJcButton getPrevBtn()
    {
        // Each call makes a new button and overwrites prevBtn; clicks go to
        // prevBtn_actionPerformed.
        prevBtn = new RJcButton("BasicInfo/PrevBtn");
        prevBtn.setPreferredSize(new Dimension(100, 24));
        prevBtn.setToolTipText(RJcGuide.text("BasicInfo/PrevBtn"));
        prevBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                prevBtn_actionPerformed(event);
            }
        });

        return prevBtn;
    }

    /**
     * ページコンボボックスの生成.
     *
     * @return JComboBox
     */
    private JComboBox createPageComboBox()
    {
        JComboBox comboBox = new RJcBaseComboBox();

        // A page choice reaches pageComboItemSelected through the adapter's itemStateSelected
        // hook.
        comboBox.addItemListener(new RJBaseInfoComboAdapter(
            supplier)
            {
                public void itemStateSelected(ItemEvent e)
                {
                    pageComboItemSelected(e);
                }
            });
        comboBox.setPreferredSize(new Dimension(100, 24));
        comboBox.setMinimumSize(new Dimension(100, 24));

        return comboBox;
    }
}
