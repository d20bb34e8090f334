package lanvivan.client.com;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import lanvivan.client.data.RJDataControl;
import lanvivan.client.data.RJDataWndInf;
import lanvivan.common.Robj_interface_RJiPGIndex;
import lanvivan.serverux.dataimpl.DKCgetScatteredPGInfo;

/**
 * This class have dialog for Parity Group display.
 * This class extends <code>RJComModalDialog</code> class.
 */
public class RJComPGDisplay extends RJComModalDialog
{
	/**
	 * m_LEFT, m_CENTER and m_RIGHT are passed as alignment arguments to RJComCellDat.
	 */
	private final int m_LEFT   = 0;
	private final int m_CENTER = 16;
	private final int m_RIGHT  = 32;
	private final int m_Column = 1;
	private String[] m_sColumnNames = new String[m_Column];

	/** Renderer which support TableCellRenderer. */
	RJComTblCRenderer tcellr = new RJComTblCRenderer();

	/** Table model which support DefaultTableModel. */
	RJComEETableModel tblModel = new RJComEETableModel();

	/** Table which support JTable. */
	JTable table = new JTable();

	/**
	 * Read on every Show; when null, the table is shown with its header and no rows.
	 */
	DKCgetScatteredPGInfo m_DKCgetScatteredPGInfo;

	/**
	 * Constructor of this class.
	 *
	 * @param component		Parent window component
	 * @param DSC			Control that manages Drawing Resources and Related Information
	 * @param dkcinf		All Parity Group Information
	 */
	public RJComPGDisplay(Component component, RJDataControl DSC, DKCgetScatteredPGInfo dkcinf)
	{
		// Modal and owned by the top frame that contains the given component, so it blocks that
		// frame until closed.
		super(RJComUty.getTopFrame(component), true);

		m_DKCgetScatteredPGInfo = dkcinf;
		try {
			jbInit(DSC);
		}
		catch(Exception e) {	e.printStackTrace();	}
	}

	/**
	 * Initialize this class.
	 *
	 * @param DSC		Control that manages Drawing Resources and Related Information
	 * @throws Exception 
	 */
	private void jbInit(RJDataControl DSC) throws Exception
	{
		RJDataWndInf guid;

		String     DBackColT = "Don't set";
		Color      DBackCol  = Color.black;
		Color      BtnBgCol  = Color.lightGray;
		Color      DBackColP = new Color( 0,  0,153);

		// Get the color of each window
		guid = getGuid(DSC, "COMMON_DLG_COLOR",  DBackColT,   BtnBgCol);
		Color DBackColC = guid.getColor();

		guid = getGuid(DSC, "PGDSP_TITLEP",  DBackColT,  BtnBgCol);
		Color TBackCol = guid.getColor();

		guid = getGuid(DSC, "PGDSP_TITLEMRK",  DBackColT,  DBackColP);
		Color TMrkBCol = guid.getColor();

		guid = getGuid(DSC, "RAIDConc",  "RAID Concatenation",  DBackCol);
		Color TBackTCol = guid.getColor();
		String sTitleT = guid.getGuidance();

		// Close button text, colors and tooltip
		guid = getGuid(DSC, "Close",  "Close",  DBackCol);
		Color BtnTCol = guid.getColor();
		String sBtnT = guid.getGuidance();
		guid = getGuid(DSC, "PGDSP_OKBTNBG",  DBackColT,  BtnBgCol);
		Color BtnBCol = guid.getColor();

		guid = getGuid(DSC, "Close",  "Close",  BtnBgCol);
		String sBtnTTip = guid.getGuidance();

		// Table header text
		guid = getGuid(DSC, "PGDSP_TBLPG",  "Parity Group",  DBackCol);
		// The header is the only column name; the table has exactly m_Column (1) columns.
		m_sColumnNames[0] = guid.getGuidance();


		// Dialog Create a panel
		JPanel   DMainP = new JPanel();
		JPanel   TMainP = new JPanel();
		JPanel   RMainP = new JPanel();
		// Dialog Field to paste a title
		JLabel   TMainT = new JLabel();
		// Dialog      To paste a button
		JButton  BtMainT = new JButton();
		// Dialog      To paste a table
		JScrollPane Scroll = new JScrollPane();



		// Dialog default layout settings
		this.setSize(350, 400);
		this.setResizable(false);
		this.setTitle(RJComDef.DlgTitle);
		// Null layouts throughout, so every child is placed by the absolute bounds set below,
		// relative to its own parent panel.
		this.getContentPane().setLayout(null);

		// Parity Group
		DMainP.setLayout(null);
		DMainP.setBounds(0, 0, 350, 400);
		DMainP.setBackground(DBackColC);

		// Panel holding the table
		TMainP.setLayout(null);
		TMainP.setOpaque(false);
		TMainP.setBackground(TBackCol);
		TMainP.setBounds(new Rectangle(10, 30, 310, 270));

		// Title mark panel
		RMainP.setLayout(null);
		RMainP.setBackground(TMrkBCol);
		RMainP.setBounds(new Rectangle(4, 4, 12, 24));

		// Title field (upper left)
		TMainT.setOpaque(false);
		TMainT.setText(sTitleT);
		TMainT.setForeground(TBackTCol);
		TMainT.setFont(RJComFont.dlgTitleFont);
		TMainT.setBounds(new Rectangle(20, 4, 340, 24));

		// Dialog Close button
		BtMainT.setText(sBtnT);
		BtMainT.setToolTipText(sBtnTTip);
		BtMainT.setForeground(BtnTCol);
		BtMainT.setBackground(BtnBCol);
		BtMainT.setFont(RJComFont.buttonFont);
		BtMainT.setBounds(new Rectangle(130, 290, 90, 24));
		BtMainT.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e){
				jOKBtn_actionPerformed(e);
			}
		});

		// Placed inside the table header MouseEvent Listener for
		table.setOpaque(false);
		table.setRequestFocusEnabled(false);
		table.setRowSelectionAllowed(false);
		JTableHeader header = table.getTableHeader();
		header.setReorderingAllowed(false);
		Dimension headD = header.getPreferredSize();
		// Header height 16 matches the 16-pixel row height set in CreateTable.
		headD.height = 16;
		header.setPreferredSize(headD);

		header.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
				{	table_mouseClicked(e);     }
		});

		// Relative to TMainP, so on the dialog the scroll pane sits at (20, 60).
		Scroll.setBounds(new Rectangle(10, 30, 300, 200));


		TMainP.add(Scroll, null);
		Scroll.getViewport().add(table, null);

		DMainP.add(TMainT, null);
		DMainP.add(TMainP, null);
		DMainP.add(BtMainT, null); 
		DMainP.add(RMainP, null);

		this.getContentPane().add(DMainP, null);
	}
	
	private RJDataWndInf getGuid(RJDataControl dsc, String key, String dGuid, Color dCol)
	{
		// All lookups use the "COMMON" section; dGuid and dCol are passed as the default text and
		// color.
		return RJCom.getWinInf(dsc, "COMMON", key, dGuid, dCol);
	}

	/**
	 * Create table data.
	 */
	private void MakeTableData()
	{
		// First row holds the parity group itself, followed by one row per concatenated group
		Robj_interface_RJiPGIndex[] RaidOb;
		RJComCellDat[][] data = new RJComCellDat[0][0];
		int i, dataRow = 0, pnt = 0;
		String dD;
		RJComCellDat[][] Rdatas;

		// Empty table with the header only; the data holder is not read further.
		if(m_DKCgetScatteredPGInfo == null) {	CreateTable(data, 0);	return;	}

		RaidOb = m_DKCgetScatteredPGInfo.getObjPGIndex();
		// One extra row for the parity group itself; for example, three indexes give four rows.
		dataRow = RaidOb.length + 1;
		data = new RJComCellDat[dataRow][m_Column];

		// Gather the parity group of information
		dD = new StringBuffer().append("").append(m_DKCgetScatteredPGInfo.getIFB4()).append(" - ").append(m_DKCgetScatteredPGInfo.getIPG()).toString(); 
		data[0][0] = new RJComCellDat(dD, 3, m_CENTER);


		i = 1;
		// Gathered the ID of the group
		while(pnt < RaidOb.length){
			dD = new StringBuffer().append("").append(RaidOb[pnt].getIFB4()).append(" - ").append(RaidOb[pnt].getIPG()).toString(); 
			data[i][0] = new RJComCellDat(dD, m_LEFT, m_CENTER);
			data[i][0].setSortAttr(0);
			i++; pnt++;
		}
		Rdatas = data;
		// The loop leaves i equal to dataRow, so the row count matches the array.
		CreateTable(Rdatas, i);
	}

	/**
	 * Create table.
	 *
	 * @param Rdatas		Parity Group Table Data
	 * @param rCnt			Number of rows
	 */
	private void CreateTable(RJComCellDat[][] Rdatas, int rCnt)
	{
		tblModel.setColumnCount(m_Column);
		tblModel.setRowCount(rCnt);
		tblModel.setDataVector(Rdatas, m_sColumnNames);
		// setModel rebuilds the column model, so renderers and the resizable flag must be set
		// again after it on every call.
		table.setModel(tblModel);
		table.setRowHeight(16);

		DefaultTableColumnModel cModel = (DefaultTableColumnModel)table.getColumnModel();
		TableColumn[]           columns= new TableColumn[m_Column];
		int i;

		for(i = 0; i < m_Column; i++){
			columns[i] = cModel.getColumn(i);
			columns[i].setCellRenderer(tcellr);
		}

		// Safe only while m_Column is at least 1.
		columns[0].setResizable(false);
	}

	/**
	 * Ended if you click Close on the dialog.
	 *
	 * @param ae		Event occurred
	 */
	void jOKBtn_actionPerformed(ActionEvent ae)
	{
		this.setVisible(false);
	}

	/**
	 * Show dialog.
	 */
	public void Show()
	{
		Component component = getParent();

		Dimension pD = component.getSize();
		Dimension mD = this.getSize();
		Point pPos = component.getLocationOnScreen();
		// Centers on the parent; for example a 1000x800 parent at (100, 50) puts this 350x400
		// dialog at (425, 250).
		pPos.x +=((int)(pD.width  - mD.width))/2;
		pPos.y +=((int)(pD.height - mD.height))/2;

		this.setLocation(pPos);
		// Rebuilt on every Show, so each display reflects the current m_DKCgetScatteredPGInfo.
		MakeTableData();

		this.setVisible(true);
	}

	/**
	 * Sorts the table by the clicked header column.
	 *
	 * @param me		Event occurred
	 */
	void table_mouseClicked(MouseEvent me) {
		int viewHead = me.getX();

		JTableHeader jtTbHead = (JTableHeader)me.getSource();
		JTable jtClmTbl = jtTbHead.getTable();
		TableColumnModel cModel = jtClmTbl.getColumnModel();

		// getColumnIndexAtX gives -1 past the last column, and convertColumnIndexToModel passes a
		// negative index through unchanged, so the check below catches it.
		int CnTClm = jtClmTbl.convertColumnIndexToModel(cModel.getColumnIndexAtX(viewHead));

		// Only single clicks sort; the second click of a double click is ignored.
		if((me.getClickCount() == 1) && (CnTClm != -1)){
			RJComTableSorterEx TblS= new RJComTableSorterEx(jtClmTbl, true);

			TblS.Sort(CnTClm);
		}
	}
}
