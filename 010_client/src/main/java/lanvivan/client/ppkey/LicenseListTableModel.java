/*
 * Shows a list of license-counter wrappers as a read-only Swing table of four integer columns: row
 * number, capacity, current count and modified count. The table can be sorted by clicking a
 * column. updateLicenseCount() rebuilds a snapshot array, modelData, from the wrapper list and
 * resets the display order. setSortAt reorders an array of ViewRow entries that maps each
 * displayed row to a modelData row, so every public method that takes a row index translates it
 * through viewIndex first. Edits go through updateLicenseCount(row, value), which writes to the
 * wrapper list and refreshes only column 3 of the snapshot.
 */
package lanvivan.client.ppkey;

import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import lanvivan.client.openldevguard.utility.sort.DataSorter;
import lanvivan.client.openldevguard.utility.sort.DataSorterFactory;

public final class LicenseListTableModel
    extends AbstractTableModel
{
    private static final int COLUMN_INDEX = -1;
    public static final int ROW_NUMBER = 0;
    public static final int LICENSE_CAPACITY = 1;
    public static final int CURRENT_NUMBER = 2;
    public static final int TOTAL_NUMBER = 3;
    public static final int MAX_COLUMN_COUNT = 4;
    public static final SortType EMPTY_SORT = new SortType("empty");
    public static final SortType ASCENDING_SORT = new SortType("ascending");
    public static final SortType DESCENDING_SORT = new SortType("descending");
    private final Class[] columnClasses;
    private final String[] columnNames;
    private final int[] columnWidths;
    /**
     * This is the column last sorted, or -1 while rows are in wrapper-list order. Together with
     * sortType it decides whether the next click on the same column switches to descending.
     */
    private int sortedIndex;
    private SortType sortType;
    private LicenseCounterWrapperList wrapperList;
    private Object[][] modelData;
    /**
     * viewIndex[i] holds the modelData row shown at display row i. updateLicenseCount rebuilds it
     * in list order and setSortAt reorders it.
     */
    private ViewRow[] viewIndex;

    public LicenseListTableModel(final RJPPKeyGuidance guidance, final LicenseCounterWrapperList wrapperList) {
        this.columnClasses = new Class[4];
        this.columnClasses[0] = Integer.class;
        this.columnClasses[1] = Integer.class;
        this.columnClasses[2] = Integer.class;
        this.columnClasses[3] = Integer.class;
        this.columnNames = new String[4];
        this.columnNames[0] = " ";
        this.columnNames[1] = guidance.licenseCapacityHeader.getGuidance();
        this.columnNames[2] = guidance.currentNumberHeader.getGuidance();
        this.columnNames[3] = guidance.totalNumberHeader.getGuidance();
        this.columnWidths = new int[4];
        this.columnWidths[0] = 40;
        this.columnWidths[1] = 186;
        this.columnWidths[2] = 128;
        this.columnWidths[3] = 128;
        this.sortedIndex = -1;
        this.sortType = LicenseListTableModel.EMPTY_SORT;
        this.wrapperList = wrapperList;
        // This call must come last, because it reads wrapperList and fills modelData and
        // viewIndex, which getRowCount and getValueAt need.
        this.updateLicenseCount();
    }
    @Override
    public int getRowCount() {
        return this.modelData.length;
    }
    @Override
    public int getColumnCount() {
        return this.columnNames.length;
    }
    @Override
    public Object getValueAt(final int n, final int n2) {
        // n is a display row and is translated through viewIndex; n2 is a column index and is used
        // as is.
        return this.modelData[this.convertToModelIndex(n)][n2];
    }
    @Override
    public void setValueAt(final Object o, final int n, final int n2) {
        throw new UnsupportedOperationException("can not set.");
    }
    @Override
    public Class getColumnClass(final int n) {
        return this.columnClasses[n];
    }
    @Override
    public String getColumnName(final int n) {
        return this.columnNames[n];
    }
    public int getPreferredColumnWidth(final int n) {
        // The 75 fallback covers an index outside 0 to 3. For example, getPreferredColumnWidth(7)
        // prints a message and returns 75.
        int n2 = 75;
        try {
            n2 = this.columnWidths[n];
        }
        catch (final Exception ex) {
            System.err.println(new StringBuffer().append("not found preferred width. [").append(n).append("]").toString());
        }
        return n2;
    }
    public int getCurrentLicenseCountAt(final int n) {
        return this.wrapperList.getCurrentLicenseCountAt(this.convertToModelIndex(n));
    }
    public boolean isModifiedAt(final int n) {
        return this.wrapperList.isModifiedAt(this.convertToModelIndex(n));
    }
    public synchronized void updateLicenseCount() {
        final int wrapperCount = this.wrapperList.getWrapperCount();
        // Each call replaces the whole snapshot. Column 0 stores a 1-based list position, so the
        // third wrapper still shows 3 after a sort moves it.
        this.modelData = new Object[wrapperCount][4];
        this.viewIndex = new ViewRow[wrapperCount];
        for (int i = 0; i < wrapperCount; ++i) {
            final int licenseCapacityAt = this.wrapperList.getLicenseCapacityAt(i);
            final int currentLicenseCountAt = this.wrapperList.getCurrentLicenseCountAt(i);
            final int modifiedLicenseCountAt = this.wrapperList.getModifiedLicenseCountAt(i);
            this.modelData[i][0] = new Integer(i + 1);
            this.modelData[i][1] = new Integer(licenseCapacityAt);
            this.modelData[i][2] = new Integer(currentLicenseCountAt);
            this.modelData[i][3] = new Integer(modifiedLicenseCountAt);
            this.viewIndex[i] = new ViewRow(i);
        }
        // The new viewIndex is in list order, so any earlier sort no longer holds. Clearing the
        // sort state makes the next click on a column start ascending.
        this.clearSortState();
        this.fireTableDataChanged();
    }
    public void updateLicenseCount(final int n, final int n2) {
        // n is a display row, but the wrapper list and modelData are indexed by model row. Only
        // column 3 is refreshed; capacity and current count keep their snapshot values.
        final int convertToModelIndex = this.convertToModelIndex(n);
        this.wrapperList.changeLicenseCountAt(convertToModelIndex, n2);
        final int modifiedLicenseCountAt = this.wrapperList.getModifiedLicenseCountAt(convertToModelIndex);
        this.modelData[convertToModelIndex][3] = new Integer(modifiedLicenseCountAt);
        this.fireTableRowsUpdated(n, n);
    }
    public synchronized void setSortAt(final int sortedIndex) {
        // Clicking the column that is currently ascending gives descending. Every other case,
        // whether a new column or a descending or empty state, gives ascending, so repeated clicks
        // on column 1 alternate ascending, descending, ascending.
        SortType sortType = LicenseListTableModel.ASCENDING_SORT;
        if (this.sortedIndex == sortedIndex && this.sortType.equals(LicenseListTableModel.ASCENDING_SORT)) {
            sortType = LicenseListTableModel.DESCENDING_SORT;
        }
        final DataSorter sorter = this.createSorter(sortedIndex);
        for (int rowCount = this.getRowCount(), i = 0; i < rowCount; ++i) {
            // Each cell value is paired with its ViewRow, so the sort carries the model mapping
            // along. Reading through the current order is fine because each ViewRow keeps its own
            // model index.
            sorter.put(this.getValueAt(i, sortedIndex), (Object)this.viewIndex[i]);
        }
        final List sortedDataList = sorter.getSortedDataList();
        if (sortType.equals(LicenseListTableModel.DESCENDING_SORT)) {
            Collections.reverse(sortedDataList);
        }
        // The empty array only supplies the element type to toArray, so the result is a ViewRow[].
        this.viewIndex = new ViewRow[0];
        this.viewIndex = (ViewRow[])sortedDataList.toArray((Object[])this.viewIndex);
        this.sortedIndex = sortedIndex;
        this.sortType = sortType;
        this.fireTableDataChanged();
    }
    private int convertToModelIndex(final int n) {
        return this.viewIndex[n].getModelIndex();
    }
    private int convertToViewIndex(final int n) {
        int n2 = -1;
        for (int i = 0; i < this.viewIndex.length; ++i) {
            if (this.viewIndex[i].getModelIndex() == n) {
                n2 = i;
                break;
            }
        }
        return n2;
    }
    /**
     * Every column gets the same mixture sorter from the factory, because the switch has only a
     * default branch.
     */
    private DataSorter createSorter(final int n) {
        DataSorter dataSorter = null;
        switch (n) {
            default: {
                dataSorter = DataSorterFactory.createMixtureDataSorter();
                break;
            }
        }
        return dataSorter;
    }
    private void clearSortState() {
        this.sortedIndex = -1;
        this.sortType = LicenseListTableModel.EMPTY_SORT;
    }
    /**
     * Links a display position to a fixed modelData row. Sorting changes only the order of these
     * objects, never their index.
     */
    static final class ViewRow
    {
        private final int modelIndex;
        ViewRow(final int modelIndex) {
            this.modelIndex = modelIndex;
        }
        public int getModelIndex() {
            return this.modelIndex;
        }
    }
    /**
     * The constants are compared by identity, because equals is not overridden. Only the three
     * instances declared above are created.
     */
    public static final class SortType
    {
        private String identifier;
        private SortType(final String identifier) {
            this.identifier = identifier;
        }
    }
}
