package lanvivan.client.com;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import lanvivan.client.com.restoreview.UnsupportedComponentException;
import lanvivan.client.com.restoreview.light.LightTableComponentParser;

/**
 * This class is a class of parser that is related by the restoration of the view layout that is displayed on each window.
 * <p>
 * This class extends <code>LightTableComponentParser</code> class.
 *
 * @see lanvivan.client.com.restoreview.light.LightTableComponentParser
 */
public class RJComTableParser extends LightTableComponentParser {
	private static final String CLASSNAME="RJComTableParser" ;
	private String[] colSearch = null ;
	private int[] colNumbers = null ;
	private boolean bOrder = false ;
	private int iStColIdx = 0 ;

	/**
	 * This method set the column of search destination.
	 *
	 * @param targetCol		String arrays of column names to search for
	 */
	public void setColumnToSearch (String[] targetCol) {
		colSearch = targetCol ;
	}

	/**
	 * This method return the sequence number of columns in the mapping key.
	 *
	 * @param model				Model of JTable to be analyzed
	 * @param maxColumnCount	Expected number of columns when no search columns are set
	 * @return	Column numbers, or null when the columns could not all be found
	 */
	protected int[] searchColumnNumbers (TableModel model, int maxColumnCount) {
		int[] numbers = null ;
		// Without search names, every column is a key column, but only when the count matches; for
		// example 4 columns give {0, 1, 2, 3}.
		if ((colSearch == null) || (colSearch.length == 0)) {
			if (model.getColumnCount() != maxColumnCount) {
				return null ;
			}
			numbers = new int [model.getColumnCount()] ;
			for (int i = 0; i < model.getColumnCount(); i++) {
				numbers[i] = i ;
			}
			return numbers ;
		}
		
		numbers = new int [colSearch.length] ;
		boolean complete = false ;
		int index = 0 ;
		int columnCnt = model.getColumnCount() ;
		// Names must occur in the model in the same order as colSearch, compared
		// case-insensitively. For colSearch {"Name", "ID"} and columns "id", "name", "ID" is never
		// found after "name", so the result is null.
		for (int i = 0; i < columnCnt; i++) {
			if (colSearch[index].equalsIgnoreCase(model.getColumnName(i))) {
				numbers[index] = i ;
				if (index >= (colSearch.length-1)) {
					complete = true ;
					break ;
				} else {
					index++ ;
				}
			}
		}
		if (complete != true) {
			numbers = null ;
		}
		return numbers ;
	}

	/**
	 * This method initializes the column information.
	 *
	 * @param order		True      : Columns are searched in order
	 */
	public void initColumnWidthRestoreMode(boolean order) {
		bOrder = order ;
		// Call before each restore pass so the in-order search starts again from the first column.
		iStColIdx = 0 ;
	}

	/**
	 * This method search the column that will match and return it searched.
	 *
	 * @param tag		Keys used in the search target table column
	 * @return	<code>TableColumn</code> object        : Column of results found by the method of <code>JTable</code>
	 *              None did find the column<code>null</code>object
	 */
	public TableColumn findColumn(Object tag) {
		TableColumn column = null ;
		if (bOrder) {
			JTable jTable = (JTable)getAnalysisComponent();
			if ((jTable == null) || (tag == null)){
				return column ;
			}
			TableColumnModel cModel = jTable.getColumnModel();
			int num = cModel.getColumnCount() ;
			// The search starts at iStColIdx, so repeated identifiers resolve to successive
			// columns. The index advances by one per match, not to the matched position, and wraps
			// to 0 at the column count.
			for (int i = iStColIdx; i < num; i++) {
				TableColumn tempClm = cModel.getColumn(i) ;
				if (tag.toString().equals(tempClm.getIdentifier().toString())) {
					// Match when the column search
					column = tempClm ;
					iStColIdx++ ;
					if (iStColIdx == num) {
						// Wrap around to the first column
						iStColIdx = 0 ;
					}
					break ;
				}
			}
			if (column == null) {
				// Falls back to the parent lookup when no column matches from the current start
				// position.
				column = super.findColumn(tag);
			}
		} else {
			column = super.findColumn(tag);
		}
		return column ;
	}
  
	/**
	 * This method set the components of the target analysis.
	 *
	 * @param component				Table of mapping target
	 * @throws UnsupportedComponentException	If the component is not supported by this parser
	 */
	public synchronized void setAnalysisComponent(Component component)
	throws UnsupportedComponentException {

		if(component instanceof JTable) {
			TableModel model = ((JTable)component).getModel();
			// Passing the model's own count means the no-search-name branch always yields all
			// columns. Components that are not a JTable leave the previous colNumbers in place.
			colNumbers = searchColumnNumbers(model, model.getColumnCount());
		}
		super.setAnalysisComponent(component);
	}

	/**
	 * This method returns the Map key to use in the row-level components.
	 *
	 * @param values				Values of the row
	 * @return	Key concatenated from the key column values, or null when no key columns are set
	 */
	protected String createRowMapKey (Object[] values) {
		String key = null ;
		if (colNumbers != null) {
			StringBuffer buffer = new StringBuffer() ;
			for (int j = 0; j < colNumbers.length; j++) {
				Object obj = values[colNumbers[j]] ;
				// Cell wrappers are unwrapped so the key is built from the underlying user object.
				if (obj instanceof RJComCellDat) {
					obj = ((RJComCellDat)obj).getUserObject();
				}
				buffer.append(obj.toString()) ;
				// Every value gets a trailing separator; for example "A" and 7 give the key "A, 7,
				// ".
				buffer.append(", ") ;
			}
			key = buffer.toString() ;
		}
		return key ;
	}
}
