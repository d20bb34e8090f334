/*
 * Serializable base that holds the LDKC, CU and LDEV numbers of one LDEV for its subclasses;
 * setLdevIndex sets all three numbers together.
 */
package lanvivan.sn2.model.data.volume;

import java.io.Serializable;

/**
 * [機能概要] </BR>.
 * <p>
 * Base of the data classes that belong to one LDEV: its index LDKC:CU:LDEV.
 * </p>
 */
public class SJmoLdevIndex implements Serializable {

    /**
     * serialVersionUID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * LDKC number.
     */
    private short sLdkc = -1;

    /**
     * CU number.
     */
    private short sCu = -1;

    /**
     * LDEV number.
     */
    private short sLdev = -1;

    /**
     * Set the LDEV index.
     * 
     * @param ldkc LDKC number
     * @param cu CU number
     * @param ldev LDEV number
     */
    public void setLdevIndex(short ldkc, short cu, short ldev) {
        // The three numbers are only ever set together here, so they always come from the same
        // call.
        this.sLdkc = ldkc;
        this.sCu = cu;
        this.sLdev = ldev;
    }
}
