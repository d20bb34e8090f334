/*
 * Wraps either a string or a list for clipboard and drag-and-drop transfer. The constructor
 * decides the one flavor advertised: stringFlavor for a string, javaFileListFlavor for a list or
 * string array. getTransferData returns the stored string, a reader over it, or the list,
 * according to the flavor asked for.
 */
package lanvivan.client.com;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class RJComTransAble implements Transferable{
    private String data;
    private List   lst;

    /**
     * Indices into flavors; they must stay aligned with that array's order.
     */
    private static final int STRING     = 0;
    private static final int PLAIN_TEXT = 1;
    private static final int FILE_LIST  = 2;

    private static final DataFlavor[] flavors = { DataFlavor.stringFlavor,
                                                    DataFlavor.plainTextFlavor,
                                                    DataFlavor.javaFileListFlavor };
    /**
     * Shared one-flavor arrays that instances reference through RetFlavor.
     */
    private static final DataFlavor[] flavors1 = {DataFlavor.stringFlavor };
    private static final DataFlavor[] flavors2 = {DataFlavor.plainTextFlavor};
    private static final DataFlavor[] flavors3 = {DataFlavor.javaFileListFlavor};
    /**
     * Per instance, so the constructor used decides the flavors that this instance
     * advertises.
     */
    private DataFlavor[] RetFlavor;


    public RJComTransAble(String inStr){
        super();
        data = inStr;
        RetFlavor = flavors1;
    }

    public RJComTransAble(List inLst){
        super();
        lst = inLst;
        RetFlavor = flavors3;
    }

    /**
     * Elements are copied into a new list, so later changes to the array are not seen.
     */
    public RJComTransAble(String[] inStr){
        super();
        ArrayList tmpList = new ArrayList(inStr.length);
        for(int i=0;i<inStr.length;i++){
            tmpList.add(inStr[i]);
        }
        lst = tmpList;
        RetFlavor = flavors3;
    }

    public DataFlavor[] getTransferDataFlavors(){
        // Cloned because RetFlavor points at a static array shared by every instance; without the
        // clone a caller's change would reach them all.
        return (DataFlavor[])RetFlavor.clone();
    }

    /**
     * Checks all three flavors whatever constructor was used, so it can accept a flavor this
     * instance does not advertise.
     */
    public boolean isDataFlavorSupported(DataFlavor flavor){
        boolean ret = false;
        for(int i=0; i<flavors.length;i++){
            if(flavors[i].equals(flavor)){
                ret = true;
                break;
            }
        }
        return ret;
    }

    public Object getTransferData(DataFlavor flavor)throws UnsupportedFlavorException, IOException{
        Object ret = null;

        if(flavor.equals(flavors[STRING])){
            ret = data;
        }
        else if(flavor.equals(flavors[PLAIN_TEXT])){
            // Each plain-text request gets a new reader over the stored string.
            ret = new StringReader(data);
        }
        else if(flavor.equals(flavors[FILE_LIST])){
            ret = lst;
        }
        else{
           throw new UnsupportedFlavorException(flavor);
        }
        return ret;
    }
}
