package lanvivan.client.com.restoreview;

import javax.swing.table.TableColumn;

/**
 * Finds rows and columns in the table it analyses.
 */
public interface TableComponentParser extends ComponentParser {

	/**
	 * Returns the row whose values match.
	 *
	 * @param values the row's values by model column
	 * @return the row's view index, or -1 when none matches
	 */
	int searchTableRow(Object[] values);

	/**
	 * Returns the column of an identifier.
	 *
	 * @param identifier the column's identifier
	 * @return the column, or null when none has it
	 */
	TableColumn findColumn(Object identifier);
}
