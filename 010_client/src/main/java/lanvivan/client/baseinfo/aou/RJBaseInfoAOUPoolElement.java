/*
 * Wraps one LDEV detail as a row element for the pool table; equality, hashing and ordering all go
 * through that detail.
 */
package lanvivan.client.baseinfo.aou;

import lanvivan.client.baseinfo.com.RJBaseInfoDataSupplier;
import lanvivan.client.baseinfo.com.RJBaseInfoLDEVElement;
import lanvivan.serversx.data.RJiLDEVIndex;
import lanvivan.serverux.dataimpl.RJiLDEVInfoDetail3;

public class RJBaseInfoAOUPoolElement extends RJBaseInfoLDEVElement{

	public RJBaseInfoAOUPoolElement(RJiLDEVInfoDetail3 ldevDetail3, RJBaseInfoDataSupplier supplier) {
		super(ldevDetail3, supplier, false);
	}

	/**
	 * Matches only another RJBaseInfoAOUPoolElement with an equal detail; hashCode uses the same
	 * detail, so the two stay consistent.
	 */
	public boolean equals(Object obj){
		boolean rtn = false;

		if(obj instanceof RJBaseInfoAOUPoolElement){
			rtn = ldevDetail.equals(((RJBaseInfoAOUPoolElement)obj).getLDEVDetail());
		}

		return rtn;
	}

	public int hashCode(){
		return ldevDetail.hashCode();
	}

    /**
     * Orders by the detail taken as an RJiLDEVIndex; any other kind of object compares as 0.
     */
    public int compareTo(Object obj){
        int rtn = 0;

        if(obj instanceof RJBaseInfoAOUPoolElement){
            rtn = ((RJiLDEVIndex)ldevDetail).compareTo(((RJBaseInfoAOUPoolElement)obj).getLDEVDetail());
        }

        return rtn;
    }
}
