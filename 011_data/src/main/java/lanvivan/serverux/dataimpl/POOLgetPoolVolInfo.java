/*
 * Lists the LDEV indexes of the volumes that make up one pool, behind the common interface. The
 * array is stored and handed back by reference, so a caller that changes it also changes this
 * object.
 */
package lanvivan.serverux.dataimpl;

import lanvivan.common.Robj_interface_POOLgetPoolVolInfo;
import lanvivan.common.Robj_interface_RJiLDEVIndex;

/**
 * The volumes of a pool.
 */
public class POOLgetPoolVolInfo implements Robj_interface_POOLgetPoolVolInfo {

	private static final long serialVersionUID = 1L;

	/** ObjPoolVolLDEV. */
	private Robj_interface_RJiLDEVIndex[] objPoolVolLDEV;

	/**
	 * Returns ObjPoolVolLDEV.
	 *
	 * @return the value
	 */
	public Robj_interface_RJiLDEVIndex[] getObjPoolVolLDEV() {
		return objPoolVolLDEV;
	}

	/**
	 * Sets ObjPoolVolLDEV.
	 *
	 * @param value the value
	 */
	public void setObjPoolVolLDEV(Robj_interface_RJiLDEVIndex[] value) {
		objPoolVolLDEV = value;
	}
}
