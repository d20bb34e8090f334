/*
 * Holds every licence field of one program product as public fields, read directly without
 * accessors. strRelPpName, licenseCounter and portableLicenseList are raw ArrayLists, so their
 * element types are not checked when compiling, and callers must cast each element they take out.
 * nRelPpCnt is a separate count that nothing here ties to the size of strRelPpName, so the two can
 * differ.
 */
package lanvivan.serverux.dataimpl;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Licence-key information of one program product.
 */
public class PPKget1PPInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** iBackKeyKind. */
	public int iBackKeyKind;

	/** lCustomerID. */
	public long lCustomerID;

	/** lInstTime. */
	public long lInstTime;

	/** lPermDiffCapa. */
	public long lPermDiffCapa;

	/** lSeqNum. */
	public long lSeqNum;

	/** lTermDays. */
	public long lTermDays;

	/** lUsedCapa. */
	public long lUsedCapa;

	/** nAccountType. */
	public int nAccountType;

	/** nBaseCapa. */
	public int nBaseCapa;

	/** nDeterDays. */
	public int nDeterDays;

	/** nErrCode. */
	public int nErrCode;

	/** nExpireDays. */
	public int nExpireDays;

	/** nIncCapa. */
	public int nIncCapa;

	/** nInstall. */
	public int nInstall;

	/** nKeyKind. */
	public int nKeyKind;

	/** nPermitVol. */
	public int nPermitVol;

	/** nPreInstall. */
	public int nPreInstall;

	/** nSN. */
	public int nSN;

	/** nStatus. */
	public int nStatus;

	/** nUpdate. */
	public int nUpdate;

	/** strLicenseType. */
	public String strLicenseType;

	/** strPPID. */
	public String strPPID;

	/** strPPName. */
	public String strPPName;

	/** strRelPpName. */
	public ArrayList strRelPpName;

	/** strReserve. */
	public String strReserve;

	/** licenseCounter. */
	public ArrayList licenseCounter;

	/** nRelPpCnt. */
	public int nRelPpCnt;

	/** portableLicenseList. */
	public ArrayList portableLicenseList;
}
