/*
 * Remembers a JTable's row selection and column widths on an internal copy and later reapplies
 * them to another table. Rows are matched by their cell values and columns by identifier, not by
 * index. saveViewComponent builds the copy and marks the matching rows and widths on it, and
 * restoreViewComponent reads them back into the target. Both use one TableComponentParser, whose
 * analysis component is repointed before each search, and the restore mode bits choose which parts
 * are reapplied.
 */
package lanvivan.client.com.restoreview;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import lanvivan.client.com.restoreview.utility.TableComponentUtilities;

public class DefaultTableViewRestorer implements ViewRestorer {

	/**
	 * Width bit, package-private; callers outside the package reach it through
	 * ALL_COLUMN_WIDTH_RESTORE, whose value 0x3000 contains it.
	 */
	static final int COLUMN_WIDTH_RESTORE = 0x1000;
	
	public static final int ALL_COLUMN_WIDTH_RESTORE = 0x3000;

	private int miRestoreMode;
	
	/**
	 * Copy that holds the remembered state; while it is null, restoreViewComponent does nothing.
	 */
	private JTable mclsSaveTable;

	private TableComponentParser mclsComponentParser;

	public DefaultTableViewRestorer()
	{
		initInstance();
	}
	
	public DefaultTableViewRestorer(JTable clsTarget) throws UnsupportedComponentException
	{
		// Runs the no-arg constructor first so the parser exists before saveViewComponent asks for
		// it.
		this();
		saveViewComponent(clsTarget);
	}

	/**
	 * The default mode 1 restores selection only, so widths are skipped until a width bit is set;
	 * 1 lies inside the allowed mask, so the RuntimeException is not reached.
	 */
	private void initInstance()
	{
		//選択情報の復元
		int iRestoreMode = 
			1;

		try {
			setRestoreMode(iRestoreMode);
		} catch (UnsupportedRestoreModeException e) {
			throw new RuntimeException();
		}
		
		// An override of createDefaultComponentParser runs here during construction, before any
		// subclass fields are initialized.
		mclsComponentParser = createDefaultComponentParser();
	}

	protected void finalize()
			throws Throwable
	{
		mclsSaveTable = null;
		mclsComponentParser = null;

		super.finalize();
	}

	/**
	 * Each selected row is matched by the full array of its model values, and a row the parser
	 * cannot find is skipped. Any failure after the type check prints a trace and drops the copy,
	 * so hasSavedViewComponent then returns false.
	 */
	public void saveViewComponent(Component comp)
			throws UnsupportedComponentException
	{
		if (!(comp instanceof JTable)) {
			throw new UnsupportedComponentException("Any components other than 'javax.swing.JTable' are not supported.");
		}

		try {

			JTable clsTable = (JTable)comp;

			mclsSaveTable
				= TableComponentUtilities.createCopyTable(clsTable);
			
			TableComponentParser clsParser = (TableComponentParser)getComponentParser();
			// Searches during save run on the copy, and restore later points the parser at the
			// target, so this call must come before searchTableRow and findColumn.
			clsParser.setAnalysisComponent(mclsSaveTable);

			//選択情報
			int[ ] aryRows = clsTable.getSelectedRows();
			if (aryRows != null) {

				TableModel clsModel = clsTable.getModel();
				int iColumnCount = clsModel.getColumnCount();

				//選択の復元は選択されている順(インデックス)とする
				for (int iSelectCnt = 0; iSelectCnt < aryRows.length; iSelectCnt++) {

					// Selected rows are view indices, and converting them keeps the value lookup
					// right when the table is sorted or filtered.
					int iRow = clsTable.convertRowIndexToModel(aryRows[iSelectCnt]);

					Object[ ] aryCompareItems = new Object[iColumnCount];
					for (int iColumnCnt = 0; iColumnCnt < iColumnCount; iColumnCnt++) {
						// Values are stored by model column, the order the parser searches in, so
						// reordered or hidden columns do not matter.
						aryCompareItems[iColumnCnt] = clsModel.getValueAt(iRow, iColumnCnt);
					}

					int iSaveRow = clsParser.searchTableRow(aryCompareItems);
					if (iSaveRow != -1) {
						mclsSaveTable.addRowSelectionInterval(iSaveRow, iSaveRow);
					}
				}
			}

			TableColumnModel clsColumnModel = clsTable.getColumnModel();
			int iNumColumns = clsColumnModel.getColumnCount();

			// Widths follow the column identifier, so a column moved in the source still reaches
			// its counterpart; unknown identifiers are skipped.
			for (int iColumnCnt = 0; iColumnCnt < iNumColumns; iColumnCnt++) {

				TableColumn clsColumn = clsColumnModel.getColumn(iColumnCnt);

				//識別子からモデルのカラムの検索処理を行う
				TableColumn clsCompareColumn
					= clsParser.findColumn(clsColumn.getIdentifier());

				if (clsCompareColumn != null) {
					clsCompareColumn.setPreferredWidth(clsColumn.getPreferredWidth());
				}
			}

		} catch (Exception e) {
			System.err.println("[Default Table]Save View Failure");
			e.printStackTrace();

			releaseSavedViewComponent();
		}
	}

	/**
	 * Clears the target's selection first, so only rows matched from the copy end up selected; on
	 * failure the trace is printed and the copy is kept.
	 */
	public void restoreViewComponent(Component comp)
			throws UnsupportedComponentException
	{
		if (!(comp instanceof JTable)) {
			throw new UnsupportedComponentException("Any components other than 'javax.swing.JTable' are not supported.");
		}

		try {

			if (hasSavedViewComponent()) {

				JTable clsTable = (JTable)comp;
				clsTable.clearSelection();

				TableComponentParser clsParser
					= (TableComponentParser)getComponentParser();
				clsParser.setAnalysisComponent(clsTable);

				int iRestoreMode = getRestoreMode();
				
				//選択情報
				if ((iRestoreMode & 1) > 0) {

					int[ ] aryRows = mclsSaveTable.getSelectedRows();
					if (aryRows != null) {

						//選択の復元は選択されている順(インデックス)とする
						for (int iSelectCnt = 0; iSelectCnt < aryRows.length; iSelectCnt++) {

							TableModel clsSaveModel = mclsSaveTable.getModel();
							int iColumnCount = clsSaveModel.getColumnCount();
							Object[ ] aryCompareItems = new Object[iColumnCount];

							for (int iColumnCnt = 0; iColumnCnt < iColumnCount; iColumnCnt++) {

								aryCompareItems[iColumnCnt]
									= clsSaveModel.getValueAt(aryRows[iSelectCnt], iColumnCnt);
							}

							// Example: a saved row holding {10, "A"} selects the target row the
							// parser reports for those values; -1 adds nothing for that row.
							int iRestoreRow = clsParser.searchTableRow(aryCompareItems);
							if(iRestoreRow != -1) {
								clsTable.addRowSelectionInterval(iRestoreRow, iRestoreRow);
							}
						}
					}
				}

				//テーブル幅
				if ((iRestoreMode & DefaultTableViewRestorer.COLUMN_WIDTH_RESTORE) > 0) {

					// Reached only when bit 0x1000 is set. Mode 0x2000 alone passes
					// isSupportedRestoreMode but skips widths, since 0x2000 & 0x1000 is 0.
					TableColumnModel clsColumnModel = mclsSaveTable.getColumnModel();
					int iNumColumns = clsColumnModel.getColumnCount();

					for (int iColumnCnt = 0; iColumnCnt < iNumColumns; iColumnCnt++) {

						TableColumn clsColumn = clsColumnModel.getColumn(iColumnCnt);

						boolean blnIndexMode
							= ((iRestoreMode & DefaultTableViewRestorer.ALL_COLUMN_WIDTH_RESTORE) > 0);

						int iWidth;
						TableColumn clsModelColumn;

						if (blnIndexMode) {

							iWidth = clsColumn.getPreferredWidth();
							clsModelColumn = clsParser.findColumn(clsColumn.getIdentifier());

							if (clsModelColumn != null) {
								clsModelColumn.setPreferredWidth(iWidth);
							}
						}
					}
				}
			}

		} catch (Exception e) {
			System.err.println("[Default Table]Restore View Failure");
			e.printStackTrace();
		}
	}

	public void setRestoreMode(int iType)
			throws UnsupportedRestoreModeException
	{
		if (!isSupportedRestoreMode(iType)) {

			StringBuffer buffer = new StringBuffer();
			buffer.append("The parameter which is not supported was specified [");
			buffer.append(iType);
			buffer.append("].");

			throw new UnsupportedRestoreModeException(buffer.toString());
		}
		miRestoreMode = iType;
	}

	public int getRestoreMode()
	{
		return miRestoreMode;
	}

	public void setComponentParser(ComponentParser clsParser)
			throws IllegalArgumentException
	{
		if ((clsParser == null)
				|| (!(clsParser instanceof TableComponentParser))) {
			throw new IllegalArgumentException("Any components other than 'restoreview.TableComponentParser' are not supported.");
		}
		mclsComponentParser = (TableComponentParser)clsParser;
	}

	public ComponentParser getComponentParser()
	{
		return mclsComponentParser;
	}

	/**
	 * Allowed bits are 0x3001. Example: 0x1001 & ~0x3001 is 0, so it is accepted; 0x10 leaves
	 * 0x10, so it is rejected.
	 */
	public boolean isSupportedRestoreMode(int iType)
	{
		int iAllowOr
			= DefaultTableViewRestorer.ALL_COLUMN_WIDTH_RESTORE |
				1;

		int iMask = iType & (~iAllowOr);
		return (iMask == 0) ? true : false;
	}

	public boolean hasSavedViewComponent()
	{
		return (mclsSaveTable != null) ? true : false;
	}

	public void releaseSavedViewComponent()
	{
		mclsSaveTable = null;
	}

	/**
	 * デフォルトで登録されるコンポーネント解析処理クラスのインスタンスを返します。
	 * @return TableComponentParser デフォルトで登録されるコンポーネント解析処理クラスのインスタンス
	 * @see lanvivan.client.com.restoreview.DefaultTableComponentParser
	 */
	protected TableComponentParser createDefaultComponentParser()
	{
		return new DefaultTableComponentParser();
	}

	/**
	 * 保存コンポーネントを返します。
	 * @return JTable 保存コンポーネント 存在しない場合には null を返します。
	 */
	protected JTable getSavedViewComponent()
	{
		return mclsSaveTable;
	}
}
