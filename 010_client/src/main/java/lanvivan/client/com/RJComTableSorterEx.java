/*
 * Re-sorts the rows of a Swing table in place, comparing the chosen column as text, as an unsigned
 * or signed leading number, or by a long sort value, and hands off to the inherited sort when
 * type-aware mode is off. Sort flips the direction on repeated calls for one column and calls
 * SortEx. SortEx copies the inherited row vectors into the inherited cell array, asks getSortAttr
 * which comparison to use and swaps whole rows into order. It then writes the array back into the
 * model and restores the renderer, the selection and the column widths.
 */
package lanvivan.client.com;

import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class RJComTableSorterEx extends RJComTableSorter{
    /**
     * Held per instance, so each constructor call sets it for its own sorter only.
     */
    private int sortKind = 0;

    /**
     * Type-aware sorting stays off, so every Sort call goes straight to the superclass.
     */
    public RJComTableSorterEx(JTable tbl) {
        super(tbl);
        sortKind = 0;
    }

    /**
     * Passing true sends Sort through SortEx; false behaves like the one-argument constructor.
     */
    public RJComTableSorterEx(JTable tbl,boolean attr) {
        super(tbl);
        if(attr == true)
            sortKind = 1;
        else
            sortKind = 0;
    }

    /**
     * Moving to a different column restarts at ascending order (0), and each further call on the
     * same column flips between 0 and 1 after sorting. For example, starting from another column,
     * calls for column 2, 2, then 5 sort ascending, descending, then ascending.
     */
    public void Sort(int col){
        if(sortKind == 0){
            super.Sort(col);
        }
        else{
            if (col != old_col) {
               sort_mode = 0;
               old_col = col;
           }
            this.SortEx(col, sort_mode);

           if (sort_mode == 0)
               sort_mode = 1;
           else
               sort_mode = 0;
        }
    }

    // 0: string, 1: numeric, 2: long sort value, 3: signed numeric
    private int getSortAttr(int col,int rcnt){
        // The attribute is read from row 0's cell only. Attribute 0, or a sorter without
        // type-aware mode, gives text order; 2 and 3 pass through; 1 matches no branch and keeps
        // the initial 1.
        int retval=1;

        int kb = cd[0][col].getSortAttr();
        if(kb == 0 || sortKind == 0){
            retval = 0;
        }
        else if(kb == 2 ||
                kb == 3){
                retval = kb;
        }
        else if(kb != 0 && kb != 1 && kb != 2 && kb != 3 && sortKind != 0){
            // Any other attribute is decided from the data: numeric unless some non-empty cell
            // starts with a character other than an ASCII digit (48 to 57) or a period (46). For
            // example, cells "12", "" and ".5" give 1, while adding "x3" gives 0.
            for(int i=0;i<rcnt;i++){
                String ck = (String)cd[i][col].getUserObject();
                int ln = ck.length();
                if(ln > 0){
                    char tmp[] = new char[ln];
                    ck.getChars(0, ck.length(), tmp, 0);
                    if((tmp[0] < 48 || tmp[0] > 57) && tmp[0] != 46){
                        retval = 0;
                        break;
                    }
                }
            }
        }

        return retval;
    }

    /**
     * Parses the leading run of ASCII digits and periods, returning -1 when the text is empty,
     * starts with another character, or the run does not parse. For example "12.5kg" gives 12.5,
     * while "kg" and "1.2.3" give -1. Parsed values carry no sign, so -1 puts such cells before
     * every number in ascending order.
     */
    private double getNumeric(String ist){
        int bl = ist.length();
        double retval=-1;
        char[] tmp = new char[bl];
        int i=0;

        if(bl >0){
            ist.getChars(0,bl,tmp,0);
            while(i < tmp.length &&
                           (tmp[i] >= 48 && tmp[i] <= 57 || tmp[i] == 46))
                 i++;
            if(i > 0){
                char[] tm2 = new char[i];
                // This copy stops at the same index as the count above, so it fills exactly the i
                // slots of tm2; adding to the zero-initialised char just stores the character.
                for(int j=0;j<tmp.length;j++){
                    if(tmp[j] >= 48 && tmp[j] <= 57 || tmp[j] == 46)
                        tm2[j] += tmp[j] ;
                    else
                        break;
                }
                try {
                    retval = Double.parseDouble(new String(tm2));
                } catch (NumberFormatException e) {
                    retval = -1;
                }
            }
        }
        return retval;
    }

    /**
     * Same leading-run parse as getNumeric, but '-' (45) and '+' (43) are also kept, so "-3.5m"
     * gives -3.5. Text that fails, such as "" or "1-2", yields Double.MIN_VALUE, the smallest
     * positive double, which sorts between 0 and every larger positive value.
     */
    private double getNumericEx(String ist){
        int bl = ist.length();
        double retval=Double.MIN_VALUE;
        char[] tmp = new char[bl];
        int i=0;

        if(bl >0){
            ist.getChars(0,bl,tmp,0);
            while(i < tmp.length &&
                           (tmp[i] >= 48 && tmp[i] <= 57 ||
                            tmp[i] == 46 || tmp[i] == 45 || tmp[i] == 43))
                 i++;
            if(i > 0){
                char[] tm2 = new char[i];
                for(int j=0;j<tmp.length;j++){
                    if(tmp[j] >= 48 && tmp[j] <= 57 ||
                            tmp[j] == 46 || tmp[j] == 45 || tmp[j] == 43)
                        tm2[j] += tmp[j] ;
                    else
                        break;
                }
                try {
                    retval = Double.parseDouble(new String(tm2));
                } catch (NumberFormatException e) {
                    retval = Double.MIN_VALUE;
                }
            }
        }
        return retval;
    }

	/**
	 * Sorts by column c ascending for order 0 and descending for order 1; any other order runs the
	 * loops without swapping. The first row vector fixes the column count.
	 */
	public void SortEx(int c,int order) {
		// The selection is read before the model data is replaced, because replacing the data
		// clears it.
		int[] r =tbl.getSelectedRows();
		int col=0;
                int attr=0;
		int r_CNT = vect.size();
                if(r_CNT !=0)
                    col = ((Vector)(vect.get(0))).size();

                TableColumnModel tmc = tbl.getTableHeader().getColumnModel();

                // Preferred widths are saved here and put back at the end, since setting new data
                // on the model can rebuild the columns at default widths.
                int w[] = new int[col];
                if(col != 0 && r_CNT != 0){
                    for(int i=0;i<col;i++){
                        w[i] = tmc.getColumn(i).getPreferredWidth();
                    }

                    hed=new String[col];
                    for(int i=0;i<col;i++){
                             hed[i]=model.getColumnName(i);
                    }

                    // Rows are copied into a fresh array so that whole rows can be swapped across
                    // all col columns without changing the source vectors.
                    cd = new RJComCellDat[r_CNT][col];
                    for(int i=0;i<r_CNT;i++){
                            Vector v = (Vector)vect.get(i);
                            for(int j=0;j<col;j++){
                                cd[i][j] = (RJComCellDat)v.get(j);
                            }
                    }
                    attr = getSortAttr(c,r_CNT);
                }

		// Exchange sort: each later row j is compared with row i and the two rows swap when out of
		// order, so after pass i the smallest key (ascending) sits at i. Equal keys swap too, so
		// ties do not keep their previous order. Example ascending 3,1,2: i=0 swaps 3 and 1,
		// giving 1,3,2; i=1 swaps 3 and 2, giving 1,2,3.
		for (int i=0;i<r_CNT-1;i++){
                    if(attr == 0){
                        for(int j=(i+1);j<r_CNT;j++){
                                // Text order ignores case; cells of the sort column must hold
                                // String user objects.
                                String cls=(String)cd[i][c].getUserObject();
                                String cld=(String)cd[j][c].getUserObject();

                                if (order==0) {
                                        if (cls.compareToIgnoreCase(cld)>=0) {
                                                // 入替え対象の取得
                                                for (int k=0;k<col;k++) {
                                                        RJComCellDat swap=cd[i][k];
                                                        cd[i][k]=cd[j][k];
                                                        cd[j][k]=swap;
                                                }
                                        }
                                }
                                else if (order==1) {
                                        // compareToIgnoreCase below 1 swaps when row i's key is
                                        // less than or equal to the later one, which gives
                                        // descending order.
                                        if (cls.compareToIgnoreCase(cld)<1) {
                                                // 入替え対象の取得
                                                for (int k=0;k<col;k++) {
                                                        RJComCellDat swap=cd[i][k];
                                                        cd[i][k]=cd[j][k];
                                                        cd[j][k]=swap;
                                                }
                                        }
                                }
                        }
                    }
                    else if(attr == 2){
                        for(int j=(i+1);j<r_CNT;j++){
                                // Attribute 2 compares each cell's long sort value rather than its
                                // text.
                                long cls=cd[i][c].getSortValue();
                                long cld=cd[j][c].getSortValue();

                                if (order==0) {
                                        if (cls>=cld) {
                                                // 入替え対象の取得
                                                for (int k=0;k<col;k++) {
                                                        RJComCellDat swap=cd[i][k];
                                                        cd[i][k]=cd[j][k];
                                                        cd[j][k]=swap;
                                                }
                                        }
                                }
                                else if (order==1) {
                                        if (cls<=cld) {
                                                // 入替え対象の取得
                                                for (int k=0;k<col;k++) {
                                                        RJComCellDat swap=cd[i][k];
                                                        cd[i][k]=cd[j][k];
                                                        cd[j][k]=swap;
                                                }
                                        }
                                }
                        }
                    }
                    else if(attr == 3){
                        for(int j=(i+1);j<r_CNT;j++){
                                String s_cls = (String)cd[i][c].getUserObject();
                                String s_cld = (String)cd[j][c].getUserObject();
                                // Attribute 3 uses the signed parse, where text that does not
                                // parse becomes Double.MIN_VALUE.
                                double cls=getNumericEx(s_cls);
                                double cld=getNumericEx(s_cld);

                                if (order==0) {
                                        if (cls>=cld) {
                                                // 入替え対象の取得
                                                for (int k=0;k<col;k++) {
                                                        RJComCellDat swap=cd[i][k];
                                                        cd[i][k]=cd[j][k];
                                                        cd[j][k]=swap;
                                                }
                                        }
                                }
                                else if (order==1) {
                                        if (cls<=cld) {
                                                // 入替え対象の取得
                                                for (int k=0;k<col;k++) {
                                                        RJComCellDat swap=cd[i][k];
                                                        cd[i][k]=cd[j][k];
                                                        cd[j][k]=swap;
                                                }
                                        }
                                }
                        }
                    }
                    else{
                        for(int j=(i+1);j<r_CNT;j++){
                                String s_cls = (String)cd[i][c].getUserObject();
                                String s_cld = (String)cd[j][c].getUserObject();
                                // The remaining attribute, 1, uses the unsigned parse, where text
                                // that does not parse becomes -1.
                                double cls=getNumeric(s_cls);
                                double cld=getNumeric(s_cld);

                                if (order==0) {
                                        if (cls>=cld) {
                                                // 入替え対象の取得
                                                for (int k=0;k<col;k++) {
                                                        RJComCellDat swap=cd[i][k];
                                                        cd[i][k]=cd[j][k];
                                                        cd[j][k]=swap;
                                                }
                                        }
                                }
                                else if (order==1) {
                                        if (cls<=cld) {
                                                // 入替え対象の取得
                                                for (int k=0;k<col;k++) {
                                                        RJComCellDat swap=cd[i][k];
                                                        cd[i][k]=cd[j][k];
                                                        cd[j][k]=swap;
                                                }
                                        }
                                }
                        }
                    }
		}
		// The sorted array and the header names gathered above are written back only when rows
		// exist.
		if(r_CNT > 0) {
			model.setColumnCount(col);
			model.setRowCount(r_CNT);
			model.setDataVector(cd,hed);
			tbl.setModel(model);
			// Only the first previously selected index is reselected, and by position, so it now
			// highlights whichever row sorted into that place.
			if (r.length != 0) tbl.setRowSelectionInterval(r[0], r[0]);

			DefaultTableColumnModel cmodel=(DefaultTableColumnModel)tbl.getColumnModel();
			TableColumn[] tc=new TableColumn[col];
                        cellr = new RJComTblCRenderer(1);
			for (int i=0;i<col;i++) {
                                tc[i]=cmodel.getColumn(i);
                                tc[i].setCellRenderer(cellr);
			}
			tc[col-1].setResizable(false);
		}
                // Puts back the widths saved before sorting; with no rows col is 0 and nothing is
                // restored.
                for(int i=0; i < col;i++){
                    tmc.getColumn(i).setPreferredWidth(w[i]);
                }
	}
}
