/*
 * Shows a device-health tab: a sortable table of status history entries (REF code, error level,
 * status, date and time), a status bar with the row count, and a right-click menu that opens a
 * detail dialog. showPanel asks RJDevHealthInf for the history. On success, dspStatusHistory fills
 * the table from the first list in m_DeviceHealthList and sorts it on the date column. Choosing
 * the menu item runs historyDetail, which collects the text of each selected row and, for each
 * row's REF code, gets section, detail and location text through getDetail, maskRefCode and
 * getLocation. Both results reach a modal RJDevHealthInfoDialog through two static lists.
 */
package lanvivan.client.devicehealth;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import lanvivan.client.com.RJCom;
import lanvivan.client.com.RJComCellDat;
import lanvivan.client.com.RJComDialog;
import lanvivan.client.com.RJComEETableModel;
import lanvivan.client.com.RJComTableSorterEx;
import lanvivan.client.com.RJComTblCRenderer;
import lanvivan.client.com.RJcCushionPanel;
import lanvivan.client.com.RJcElement;
import lanvivan.client.com.RJcTabPanel;
import lanvivan.client.data.RJDataControl;
import lanvivan.client.data.RJDataMsg;
import lanvivan.client.data.RJDataWndInf;
import lanvivan.client.status.BaseMenuItem;
import lanvivan.client.status.DataControlFontModel;
import lanvivan.client.status.FontManager;

/**
 * Tab panel that also acts as the action listener of its own popup menu item, so actionPerformed
 * must recognise that item by its text.
 */
public class RJDevHealthPanel extends RJcTabPanel implements ActionListener {
    /**
     * Holds the fetched history; its m_DeviceHealthList element 0 is read as the list of
     * RJDevHealthHistory rows by both dspStatusHistory and historyDetail.
     */
    RJDevHealthInf m_DeviceHealthInf;
    /**
     * Built in jbInit from the data control; supplies the table selection colours and the panel
     * background colours.
     */
    RJDevHealthGetData guid;
    /**
     * Column count of the history table model; every row array built in dspStatusHistory has this
     * length.
     */
    final static int  STAT_HIST_ITEM_NUM         =  4;                                         //ステータス発生履歴の項目数

    final static int  SORT_STRING   =  0;	//文字列で整列
    final static int  SORT_INTEGER  =  1;	//数値で整列
    /**
     * Passed to RJComCellDat.setAttr as alignment values; only ARRANGE_CENTER is used, for every
     * column.
     */
    final static int ARRANGE_LEFT = 0;
    final static int ARRANGE_CENTER = 16;
    final static int ARRANGE_RIGHT = 32;
    /**
     * Bit width of an int, the upper bound cutBit checks the end bit against.
     */
    final static int INTEGER_SIZE    = 32;

    /**
     * Column 0 holds the REF code, which historyDetail reads back to look up fault details.
     */
    JTable m_StatHisList            = new JTable();          //ステータス発生履歴リスト
    /**
     * One renderer instance is shared by every column of the table.
     */
    RJComTblCRenderer m_Tcellr      	   = new RJComTblCRenderer();//データ表示のためのセルレンダラー

    Integer m_DmyClrNo                 = new Integer(0);
    /**
     * Digit count passed to RJcElement.toHexString for each half of a drive number.
     */
    private final static int DRIVE_NUM_LEN = 2;
    /**
     * Bits 8 to 11 of the parsed hex value form the first part of the drive number in
     * toDriveNumber.
     */
    private final static int CDEV_BIT_B = 8;
    private final static int CDEV_BIT_E = 11;
    /**
     * Bits 0 to 7 form the second part of the drive number.
     */
    private final static int RDEV_BIT_B = 0;
    private final static int RDEV_BIT_E = 7;
    /**
     * Rebuilt for each selected row in historyDetail; holds that row's cell texts, each prefixed
     * with two spaces.
     */
    private ArrayList selectedColumnArrayList;
    /**
     * Target list that simDetail appends to; historyDetail must assign a fresh list before each
     * simDetail call.
     */
    private ArrayList simDataArrayList;
    /**
     * Row count of the last dspStatusHistory run, also shown in the count label.
     */
    private int cnt;

 /**
  * Created in jbInit, placed in the status bar by createCenterComponent and given its text by
  * dspStatusHistory.
  */
 private JLabel mainTableRowsCountLabel;

    /**
     * Static, so every instance of this panel shares these two lists; historyDetail replaces both
     * on each call before the dialog reads them.
     */
    private static ArrayList selectedRowsArrayList;
    private static ArrayList selectedRefCodesArrayList;

    /**
     * Number of table columns historyDetail copies per selected row; it must not exceed the
     * table's column count.
     */
    private final static int COLUMN_COUNT = 4;

    //コンストラクタ
    public RJDevHealthPanel() {
        // InitFont runs first so that the label font read in jbInit comes from the data-control
        // font model.
        try  {
            InitFont();
            m_DeviceHealthInf  = new  RJDevHealthInf();
            jbInit();

        } catch (Exception exception) {
            // A failure here is only printed; construction goes on, and initInstance still runs.
            exception.printStackTrace();
        }

        initInstance();
    }

    //Component の初期化
    void jbInit() throws Exception {
        RJDataControl dataCtl2 = getDataCtl();
        // The second argument 0 is passed as it stands; the same form is used again for the
        // dialog's guidance object.
        guid = new  RJDevHealthGetData(dataCtl2,0);

Font labelFont
          = FontManager.getInstance().getViewLabelFont();
           mainTableRowsCountLabel
          = new JLabel();
        mainTableRowsCountLabel
          .setFont(labelFont);

        // Shared by press and release, because Swing reports the popup trigger on press on some
        // platforms and on release on others.
        MouseAdapter mouseListener = new MouseAdapter(){

                public void mousePressed( MouseEvent me ) {
                    mouseReleased (  me  );
                }

                public void mouseReleased( MouseEvent me ) {
                    // Only a right-button popup trigger opens the menu; a plain left click only
                    // changes the selection.
                    if ( me.isPopupTrigger() &&  SwingUtilities.isRightMouseButton(me) ) {
                        Point p = me.getPoint();
                        int rowCount  = m_StatHisList.getRowCount();
                        int row       = m_StatHisList.rowAtPoint(p);
                        // Keeps an existing multi-row selection when the click lands on a row that
                        // is already selected, so the detail dialog covers every selected row. A
                        // click on an unselected row replaces the selection with that row alone.
                        if( rowCount      != -1
                         && rowCount      >   row  ){
                            // Takes focus so that the new selection is shown as active.
                            RJDevHealthPanel.this.requestFocus();
                            int col = m_StatHisList.columnAtPoint(p);
                            boolean isSelected = m_StatHisList.isCellSelected(row,col);
                            if( row   != -1
                             && ! isSelected ) {
                                m_StatHisList.setRowSelectionInterval(row,row);
                                m_StatHisList.setColumnSelectionInterval(col,col);
                            }
                        }
                        // The menu opens even when the click is below the last row; historyDetail
                        // then works on whatever selection exists.
                        onHistoryTableClicked(me);
                    }
                }
        };

        Color bg = guid.TBL_SEL_BG.getColor();
        Color fg = guid.TBL_SEL_FG.getColor();

        //ステータス発生履歴リスト の初期化
        m_StatHisList.setCellSelectionEnabled(false);
        m_StatHisList.setColumnSelectionAllowed(false);
        m_StatHisList.setRowSelectionAllowed(true);
        m_StatHisList.setSelectionBackground(bg);
        m_StatHisList.setSelectionForeground(fg);
        m_StatHisList.setFont(labelFont);
        m_StatHisList.addMouseListener(mouseListener);

        //ヘッダーの高さを適切にする
        JTableHeader header  = m_StatHisList.getTableHeader();
        Dimension    headerD = header.getPreferredSize();

        // Keeps the preferred width and fixes the header height at 16 pixels.
        headerD.height = 16;

        //ヘッダーのマウスドラッグ移動とクリックによる整列を設定
        header.setReorderingAllowed( false );
        header.setPreferredSize( headerD );
        header.addMouseListener(
            new  MouseAdapter() {
                public void mouseClicked(  MouseEvent   e )
                {
                    tblHeaderClicked(  e  );
                }
            }
        );
    }

    /**
     * Handles the detail menu item. It finds the enclosing Frame, gathers the selection with
     * historyDetail, then opens a modal, non-resizable dialog centred by
     * setupCenterOfComponent(null) and hands it both static lists.
     */
    public void actionPerformed( ActionEvent e ){
        String obj = ((JMenuItem)e.getSource()).getText();
        RJDataControl dataCtl = getDataCtl();
        // The menu item is matched by its text, which is the same guidance string
        // onHistoryTableClicked uses as the label.
        if( obj.equals(RJDevHealthGetData.menuDetailGuidance.getGuidance()) ){
            // Resolves the Frame class once, caches it in frameClass, and finds the nearest Frame
            // ancestor to own the modal dialog.
            Frame frm = (Frame)SwingUtilities.getAncestorOfClass(frameClass== null ? (frameClass = class$("java.awt.Frame")) : frameClass, this );
            // Must run before errorHistoryDetail, because it rebuilds the static lists the dialog
            // reads.
            historyDetail();
            RJDevHealthInfoDialog ifDlg = new  RJDevHealthInfoDialog(frm,  true  );
            ifDlg.setGuidance(new  RJDevHealthGetData(dataCtl , 0 ));
            ifDlg.setResizable(false);
            ifDlg.setupCenterOfComponent(null);
            ifDlg.errorHistoryDetail(selectedRowsArrayList,selectedRefCodesArrayList);
        } else {
            // Any other menu text is rejected with an exception, since this panel registers only
            // the detail item.
            throw new IllegalStateException(" 対応メニューが存在していません ");
        }

    }



    /**
     *[内 容] 発生履歴リストの右クリックで詳細メニューをポップアップ表示します。
     *@param   mouseEvent:（MouseEvent）マウスイベント
     */
    final void onHistoryTableClicked(MouseEvent mouseEvent){
        // A new popup with a single detail item is built on each trigger, with this panel as its
        // listener; it is shown at the click point.
        JPopupMenu menu = new JPopupMenu();
        RJDataControl dataCtl = getDataCtl();
        String menuDetailGuidanceStr = RJDevHealthGetData.menuDetailGuidance.getGuidance();
        BaseMenuItem individual = new BaseMenuItem(menuDetailGuidanceStr);
        individual.addActionListener(this);
        menu.add(individual);
        menu.show(mouseEvent.getComponent(),mouseEvent.getX(),mouseEvent.getY() );
    }


    /**
     * 選択行の表示内容と故障情報を収集します。
     *
     */
    
    public void historyDetail() {

    	
        // Selected indexes are view indexes, and getValueAt below reads in view order, so the
        // texts follow the table as it is currently sorted.
        int[] selectedRows = m_StatHisList.getSelectedRows();
        int selectedRowsNum = selectedRows.length;

        System.out.println("    $####[SIM]  selectedRows   = " + selectedRowsNum);
        // With no selected row the lists stay empty, so the dialog shows no earlier selection.
        selectedRowsArrayList     = new ArrayList();
        selectedRefCodesArrayList = new ArrayList();
        if (selectedRowsNum > 0) {
            // The first element of m_DeviceHealthList must be the row list.
            ArrayList deviceHealthListArrayList = ( ArrayList ) m_DeviceHealthInf.m_DeviceHealthList.get(0);

            for(int i = 0;i < selectedRows.length;i++) {
                RJDevHealthHistory histHealth = ( RJDevHealthHistory )deviceHealthListArrayList.get( selectedRows[i] );
                selectedColumnArrayList = new ArrayList();
                // Copies the first COLUMN_COUNT cells of the row; each cell's user object must be
                // a String.
                for(int j = 0;j < COLUMN_COUNT;j++) {
                    RJComCellDat selectCellDat = ( RJComCellDat )m_StatHisList.getValueAt( selectedRows[i] , j);
                    StringBuffer 	strbuf = new StringBuffer( );
                    strbuf.append( "  " );
                    strbuf.append( ( String )selectCellDat.getUserObject() );
                    selectedColumnArrayList.add( strbuf.toString() );
                }
                selectedRowsArrayList.add( selectedColumnArrayList );

                // The REF code is taken from the displayed column 0 cell; getDetail needs at least
                // four characters of it.
                RJComCellDat refCodeFieldData   = ( RJComCellDat )m_StatHisList.getValueAt( selectedRows[i] , 0 );
                String  refCode         =   ( String )refCodeFieldData.getUserObject();
                // simDetail appends to this field, so it must be fresh here; the list then holds
                // section, detail and location text in that order.
                simDataArrayList = new ArrayList();
                simDetail( refCode );
                selectedRefCodesArrayList.add( simDataArrayList );
            }
        }
    }
    
    /**
     * Cache for the Frame class used in actionPerformed; filled on first use through class$.
     */
    static Class frameClass;
	/**
     * 選択されたREF CODEの故障情報を追加します。
     *
     *@param   refCode:選択されている明細のREF CODE
     */
    
    public void simDetail( String refCode ) {
        // getDetail always returns three non-null strings, so all three elements are appended.
        String[] refCd = getDetail( refCode );
        simDataArrayList.add( refCd[0] );
        simDataArrayList.add( refCd[1] );
        simDataArrayList.add( refCd[2] );
    }

    /* getDetail
     *
     *  refCodeをもとに故障情報一覧から親REFコード,故障情報詳細情報,故障情報位置情報を返す.
     *
     *  @param refCode REFコード
     *  @return 選択されたREFCODE変換後のREFCODE親,子,位置情報
     */

    private String[] getDetail( final String refCode ){
        // Holds section, detail and location text in this order.
        String[] result = new String[3];
        String refCodeWk = refCode;
        // Only the first four characters form the lookup key; a REF code shorter than four
        // characters throws StringIndexOutOfBoundsException here.
        String refCodeKey = refCodeWk.substring( 0 , 4 );

        System.out.println("    $####[SIM]  refCodeKeyList = " + refCodeKey );

        RJDataControl dataCtl = getDataCtl();
        String simSectionGuidanceRead = RJDevHealthGetData.simSectionGuidance.getGuidance();
        String simDetailGuidanceRead = RJDevHealthGetData.simDetailGuidance.getGuidance();
        String simLocationGuidanceRead = RJDevHealthGetData.simLocationGuidance.getGuidance();
        // Each of the three keys is a guidance prefix followed by the four-character key. All
        // three are looked up in the category named by simHistoryGuidance.
        String refCodeKeySection = simSectionGuidanceRead + refCodeKey;
        String refCodeKeyDetail = simDetailGuidanceRead + refCodeKey;
        String refCodeKeyLocation = simLocationGuidanceRead + refCodeKey;
        String caseHistoryGuidanceStr = RJDevHealthGetData.simHistoryGuidance.getGuidance();
        RJDataWndInf wInfSection = RJCom.getWinInf(dataCtl, caseHistoryGuidanceStr, refCodeKeySection);
        RJDataWndInf wInfDetail = RJCom.getWinInf(dataCtl, caseHistoryGuidanceStr, refCodeKeyDetail);
        RJDataWndInf wInfLocation = RJCom.getWinInf(dataCtl, caseHistoryGuidanceStr, refCodeKeyLocation);
        // The masked retry for section and detail runs only when both exact lookups failed. If
        // just one of them failed, no retry is made and the no-error labels are used below.
        if ((wInfSection == null) && (wInfDetail == null)) {
            wInfSection = maskRefCode(dataCtl, refCodeKeySection);
            wInfDetail = maskRefCode(dataCtl, refCodeKeyDetail);

        }

        String refCodeKeysec = "";
        String refCodeKeydet = "";
        // Section and detail text are used only as a pair: if either is still missing, both fall
        // back to the no-error labels. Every value in this block is prefixed with two spaces.
        if ((wInfSection != null) && (wInfDetail != null)) {
            StringBuffer strbuf = new StringBuffer();
            strbuf.append( "  " );
            strbuf.append( wInfSection.getGuidance() );
            refCodeKeysec = strbuf.toString();
            StringBuffer strbuf1 = new StringBuffer();
            strbuf1.append( "  " );
            strbuf1.append( wInfDetail.getGuidance() );
            refCodeKeydet = strbuf1.toString();
        }
        else {
            String noErrorSectionGuidanceStr = RJDevHealthGetData.lblNoErrorSectionGuidance.getGuidance();
            StringBuffer strbuf = new StringBuffer();
            strbuf.append( "  " );
            strbuf.append( noErrorSectionGuidanceStr );
            refCodeKeysec =  strbuf.toString();
            String noErrorDetailGuidanceStr = RJDevHealthGetData.lblNoErrorDetailGuidance.getGuidance();
            StringBuffer strbuf1 = new StringBuffer();
            strbuf1.append( "  " );
            strbuf1.append( noErrorDetailGuidanceStr );
            refCodeKeydet = strbuf1.toString();
        }

        // Location is resolved on its own and is retried with masking whenever its exact lookup
        // failed.
        if (wInfLocation == null) {
            wInfLocation = maskRefCode(dataCtl, refCodeKeyLocation);

        }

        String refCodeKeyloc = "";
        if (wInfLocation != null) {
            StringBuffer strbuf2 = new StringBuffer();
            strbuf2.append( "  " );
            // The guidance found for location is a format string that getLocation fills from the
            // full REF code, not from the four-character key.
            strbuf2.append( getLocation(wInfLocation.getGuidance(), refCode) );
            refCodeKeyloc = strbuf2.toString();
        }
        else {
            // This fallback label is returned without the two-space prefix the other results get.
            refCodeKeyloc = RJDevHealthGetData.lblNoErrorLocationGuidance.getGuidance();
        }
        result[0] = refCodeKeysec;
        result[1] = refCodeKeydet;
        result[2] = refCodeKeyloc;

        return result;
    }

    /* maskRefCode
     *
     *  キーの末尾1文字、2文字をマスク文字に置き換えて順に再検索する
     */
    private RJDataWndInf maskRefCode(RJDataControl dataCtl, String refCodeKey) {
        // Replaces the last one, then the last two, characters of the key with copies of the
        // maskXGuidance text and returns the first lookup that succeeds, or null. For a key ending
        // in ABCD the tries end in ABC plus one mask, then AB plus two masks.
        RJDataWndInf rjdatawndinf = RJDevHealthGetData.maskXGuidance;
        String refCodeKeysec_masked = "";
        RJDataWndInf wInf = null;
        String caseHistoryGuidanceStr = RJDevHealthGetData.simHistoryGuidance.getGuidance();

        for (int i = 1; i <= 2; i++) {
            // Cuts i characters from the end of the full key, prefix included.
            String refCodeKeysec_wk = refCodeKey.substring(0,  refCodeKey.length() - i);
            // The mask string grows by one copy on each pass, matching the number of characters
            // cut.
            refCodeKeysec_masked = refCodeKeysec_masked.concat(rjdatawndinf.getGuidance());
            refCodeKeysec_wk = refCodeKeysec_wk.concat(refCodeKeysec_masked);
            wInf = RJCom.getWinInf(dataCtl, caseHistoryGuidanceStr, refCodeKeysec_wk);
            if (wInf != null) {
                break;
            }
        }

        return wInf;
    }

    /* getLocation
     *
     *  故障情報位置取得処理
     *
     *  @param refCode 位置情報の書式文字列
     *  @param startDetail REFコード
     *  @return 故障情報位置文字列
     */

    private String getLocation(final String refCode, final String startDetail){
        // refCode here holds the location format string, and startDetail holds the full REF code.
        String result = "";
        // These three REF codes always give the location "-" without looking at the format.
        String startDetailArray[] = {"602FFE", "602FFF", "623FFE"};
        for(int i = 0;i < startDetailArray.length;i++){
            if (startDetail.equals(startDetailArray[i]) ) {
                result = "-";
                return result;
            }
        }
        String s1 = "";
        // Splits into at most three parts: literal prefix, conversion letter, argument. Any later
        // % stays inside the argument. A format without % yields just its prefix.
        String subRs[] = refCode.split("%", 3);

        for (int i = 0; i < subRs.length; i++) {
            switch (i) {
            case 0:
                result = result.concat(subRs[0]);
                break;
            case 1:
                s1 = subRs[1];
                break;
            case 2:
                // Conversion d takes the last N characters of the REF code, where N is the
                // argument, and prints them as decimal from hex. Format "Slot %d%2" with a code
                // ending in "AB" gives "Slot 171".
                if (s1.equals("d")) {
                    try {
                        int t2 = Integer.parseInt(subRs[2]);
                        String s2 = startDetail.substring(startDetail.length() - t2, startDetail.length());
                        int i2 = Integer.parseInt(s2, 16);
                        String s3 = String.valueOf(i2);
                        result = result.concat(s3);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                } else if (s1.equals("x")) {
                    try {
                        int t2 = Integer.parseInt(subRs[2]);
                        // N must not exceed the REF code length, or substring throws.
                        String s2 = startDetail.substring(startDetail.length() - t2, startDetail.length());
                        String s3 = toDriveNumber(s2);
                        result = result.concat(s3);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                } else if (s1.equals("s")) {
                    result = result.concat(subRs[2]);
                }
                break;
            }
        }
        return result;
    }

    /* toDriveNumber
     *
     *  ドライブ番号変換処理
     *
     *  @param s 16進数文字列
     *  @return ドライブ番号
     */

    private String toDriveNumber(final String s){
        String result = "";
        // Parses the hex text, then splits it into bits 8 to 11 and bits 0 to 7. For "0A03" (2563)
        // these are 10 and 3, written as two hex digits each around the slash guidance text.
        int i1 = Integer.parseInt(s, 16);
        int i2 = cutBit(i1, CDEV_BIT_B, CDEV_BIT_E);
        int i3 = cutBit(i1, RDEV_BIT_B, RDEV_BIT_E);
        StringBuffer strbuf = new StringBuffer();
        strbuf.append(RJcElement.toHexString(i2, DRIVE_NUM_LEN));
        strbuf.append(RJDevHealthGetData.slashGuidance.getGuidance());
        strbuf.append(RJcElement.toHexString(i3, DRIVE_NUM_LEN));
        result = strbuf.toString();
        return result;
    }

    /* cutBit
     *
     *  ビット切り取り処理
     *
     *  @param data 任意のデータ
     *  @param b1 切り取りビット開始
     *  @param e1 切り取りビット終了
     *  @return 切り取った値、範囲が不正な場合は-1
     */

    private int cutBit(final int data,final int b1,final int e1) {
        // Returns the bits b1 to e1 of data, shifted down to bit 0, or -1 for a negative bound, b1
        // > e1, or e1 of 32 or more.
        int b = -1;
        int e = -1;
        int result = -1;
        if((b1 < 0) || (e1 < 0)) {
            return result;
        } else {
            b = b1;
            e = e1;
        }
        if((b > e) || (e >= INTEGER_SIZE)) {
            return result;
        }
        // The left shift drops the bits above e; the unsigned right shift then drops the bits
        // below b. For b=8 and e=11, c=20: 0x0A03 shifted left by 20 and then right by 28 gives
        // 0xA.
        int c = INTEGER_SIZE - (e + 1);
        result = (data << c) >>> (c + b);
        return result;
    }

    /**
     * デバイスヘルス情報を取得して表示します。
     *
     *@param  init  未使用
     *@return true - 取得成功
     */
    public boolean showPanel( boolean init ) {

        boolean ret = false;

        // Hides the GLPR combo box; the log line records this with the initial ret value, which is
        // still false.
        setVisibleGLPRCmb( false );
        String type = "[Status]";
        String class_name = "[showPanel]";
        String msg = "set GLPR CombBox showPanel( " + ret + " )";
        putLog( type , class_name , msg , 1 );

        RJDataControl dataCtl = getDataCtl();
        String type1 = RJDevHealthGetData.caseDeviceGuidance.getGuidance();
        String class_name1 = RJDevHealthGetData.caseTabGuidance.getGuidance();
        String msg1 = RJDevHealthGetData.getDeviceHealthGuidance.getGuidance();
        String msg2 = RJDevHealthGetData.getTheDataFromDataContorolGuidance.getGuidance();
        String ref2 = RJDevHealthGetData.btnOKGuidance.getGuidance();
        String msg3 = RJDevHealthGetData.completeRetGuidance.getGuidance();
        putLog( type1 ,class_name1 ,msg2 ,1 );

        //デバイスステータス発生履歴 の処理
       ret = m_DeviceHealthInf.getDeviceHealth( m_DataControl );
        if (ret == false ) {
            putLog( type1 ,class_name1 ,msg1 ,0 );

            // Elements 0 and 1 of the end status must be Integers; together they pick the message
            // shown to the user.
            ArrayList returnStatus = getDataCtl().getEndStatus();
            RJDataMsg msgObj = getMsg((Integer)returnStatus.get(0),
                                    (Integer)returnStatus.get(1));
            //PopUpメッセージにてErrorを出力
            Object[] options = {ref2};
            // Shows the error with a single OK option, which is also the default.
            RJComDialog.show(this,msgObj,0,options,options[0]);

            int errLevel = msgObj.getErrorLevel();
            // Only error levels 1 to 4 end the request; other levels just leave the table as it
            // was.
            if(errLevel >= 1 && errLevel <= 4)
                endRequest(errLevel);
        } else {
            //正常処理
        //デバイスステータス発生履歴 の処理
            dspStatusHistory();
        }
        // The completion log line ends with the true or false result.
        String fin_msg = msg3 + ret;
        putLog( type1, class_name1 ,fin_msg,0);

        return ret;
    }

//[内 容] ステータス発生履歴 の処理クラス
    void dspStatusHistory() {

        // Replaces the whole table model on each call, so repeated calls do not accumulate rows.
        ArrayList deviceHealthListArrayList = ( ArrayList ) m_DeviceHealthInf.m_DeviceHealthList.get(0);
        cnt = deviceHealthListArrayList.size();
        String cntStr = String.valueOf(cnt);
        // The status bar count is the number of fetched entries, not the number of selected rows.
        mainTableRowsCountLabel.setText( cntStr );

        RJComEETableModel dspdata = new RJComEETableModel();
        RJComCellDat[][] tblData = new  RJComCellDat[ cnt ][STAT_HIST_ITEM_NUM];
        for ( int i = 0;i < cnt ; i++) {
            RJDevHealthHistory histHealth = ( RJDevHealthHistory )deviceHealthListArrayList.get( i );
            // Column order: REF code, error level, status, then date and time joined by a space.
            // Every cell sorts as a string and is centred.
            tblData[i][0] = new RJComCellDat(( histHealth.m_RefCode ),0);
        	tblData[i][0].setSortAttr( SORT_STRING );
        	tblData[i][0].setAttr( ARRANGE_CENTER );
        	tblData[i][1] = new RJComCellDat(( histHealth.m_Errlevel ),0);
        	tblData[i][1].setSortAttr( SORT_STRING );
        	tblData[i][1].setAttr( ARRANGE_CENTER );
        	tblData[i][2] = new RJComCellDat(( histHealth.m_Statuse ),0);
        	tblData[i][2].setSortAttr( SORT_STRING );
        	tblData[i][2].setAttr( ARRANGE_CENTER );
        	tblData[i][3] = new RJComCellDat(( histHealth.m_Date + " " + histHealth.m_Time),0);
        	tblData[i][3].setSortAttr( SORT_STRING );
        	tblData[i][3].setAttr( ARRANGE_CENTER );
        }
        Object[]     theTitle = {
                       RJDevHealthGetData.REFCODE.getGuidance()
                       ,RJDevHealthGetData.ERRLEVEL.getGuidance()
                       ,RJDevHealthGetData.STATUS.getGuidance()
                       ,RJDevHealthGetData.DATE.getGuidance()
        };

        //ステータス発生履歴リストのヘッダーの設定
        dspdata.setColumnCount( STAT_HIST_ITEM_NUM );
        dspdata.setRowCount(  cnt );
        // The titles come from guidance strings in the same order as the cell columns.
        dspdata.setDataVector( tblData , theTitle );
        m_StatHisList.setModel(  dspdata  );

        //各列のセルレンダラー設定
        DefaultTableColumnModel tableColumnModel
                 = (DefaultTableColumnModel)m_StatHisList.getColumnModel();
        TableColumn[]           tableColumns
                 = new TableColumn[ STAT_HIST_ITEM_NUM ];
        // A new model creates new columns, so the shared renderer must be set again after every
        // setModel.
        for ( int  i=0; i < tableColumnModel.getColumnCount() ; i++ ) {
            tableColumns[i] = tableColumnModel.getColumn( i );
            tableColumns[i].setCellRenderer( m_Tcellr );
        }
        //2次元テーブル汎用クラス
        RJComTableSorterEx srt = new RJComTableSorterEx( m_StatHisList,true );
        // Initial sort on column 3, the date and time column, compared as strings; the second
        // argument is passed as it stands.
        srt.SortEx( 3 , 1 );//ソート

    }


    /**
     *[内 容] 本APLでnewしたものの破棄処理
     */
    public void rmvObj(){
        // Drops the references to the history data and the table; any later call that reads them
        // throws NullPointerException.
        m_DeviceHealthInf = null;
        m_StatHisList = null;
    }

    /**
     *[内 容] 列ヘッダーのクリックでテーブル要素を整列します。
     *@param   e : マウスイベント
     */
    void tblHeaderClicked( MouseEvent e ){

        // Maps the click x position to a view column and then to a model column; a click past the
        // last column gives -1 and is ignored.
        int x = e.getX();

        JTableHeader header = ( JTableHeader )e.getSource();
        JTable       tabl   = header.getTable();
        TableColumnModel col = tabl.getColumnModel();
        int cNo = col.getColumnIndexAtX( x );

        int iNo = tabl.convertColumnIndexToModel( cNo );

        //クリック位置にあるものを検索
        if( e.getClickCount() == 1 && iNo != -1 ){
            // A new sorter is built on each single click and sorts by the clicked model column.
            RJComTableSorterEx srt = new RJComTableSorterEx( tabl,true );

            //指定の列番号で整列
            srt.Sort( iNo );
        }
    }

    /**
     *[内 容] フォント初期化処理
     */
    private void InitFont() {
        // Installs a font model based on the data control into the shared FontManager, which
        // affects every later font lookup through it.
        RJDataControl dataCtl = getDataCtl();
        DataControlFontModel fontModel = new DataControlFontModel(dataCtl);
        FontManager.getInstance().setFontModel(fontModel);
    }

    /**
     * Builds the center area: the history table in a scroll pane inside a cushion panel, with a
     * status bar of label and count below it. jbInit must have run first, because this uses guid
     * and the count label.
     */
    protected JComponent createCenterComponent() {
        Font labelFont
            = FontManager.getInstance().getViewLabelFont();
        String cntColumnGuidanceStr = RJDevHealthGetData.countTotalRowsGuidance.getGuidance();
        StringBuffer strbuf9 = new StringBuffer();
        strbuf9.append( "    " );
        strbuf9.append( cntColumnGuidanceStr );
        strbuf9.append( "    " );
        JLabel columnLabel
          = new JLabel(strbuf9.toString());
        columnLabel
          .setFont( labelFont );

        // Only the height of 26 pixels counts here, because BorderLayout.SOUTH stretches the
        // width.
        Dimension dim
          = new Dimension(0,26);

        Border   panelBorder
          = BorderFactory.createLineBorder(Color.BLUE);

        BorderLayout layout6
          = new BorderLayout(4,4);
        JPanel  statusBarAllPanel
          = new JPanel();
        statusBarAllPanel
          .setLayout( layout6 );
        statusBarAllPanel
          .setOpaque( true );
        statusBarAllPanel
          .setBackground( Color.WHITE );
        statusBarAllPanel
          .setBorder( panelBorder );
        statusBarAllPanel
          .setPreferredSize( dim );

        statusBarAllPanel
          .add( columnLabel , BorderLayout.WEST );
        statusBarAllPanel
          .add( mainTableRowsCountLabel , BorderLayout.CENTER );

        JScrollPane m_List       = new JScrollPane(m_StatHisList);

        Color bgColor
          = guid.HISTPANEL2.getColor();
        RJcCushionPanel cushion3
          = new RJcCushionPanel(m_List, 1);
        cushion3
          .setOpaque(true);
        cushion3
          .setBackground(bgColor);

        // The status bar sits at the bottom of the cushion panel, under the scrolled table.
        cushion3
          .add( statusBarAllPanel , BorderLayout.SOUTH);

        bgColor = guid.BASEPANEL.getColor();

        BorderLayout layout5
          = new BorderLayout();

        JPanel  oprPanel
          = new JPanel();
        oprPanel
          .setLayout( layout5 );

        oprPanel
          .setOpaque( true );

        oprPanel
          .setBackground( bgColor );
        oprPanel
          .add( cushion3 , BorderLayout.CENTER );
        return oprPanel;
    }
    /**
     * No south component is supplied for this tab.
     */
    protected JComponent createSouthComponent() {
        return  null;
    }
    public String  getWindowName() {
        return "Device Health";
    }
    /**
     * Adds an 8-pixel margin on every side of the panel.
     */
    public Insets  getInsets() {
        return new Insets(8, 8, 8, 8);
    }

    /**
     * Loads a class by name and turns a missing class into NoClassDefFoundError; used to fill
     * frameClass.
     */
    static Class class$(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
