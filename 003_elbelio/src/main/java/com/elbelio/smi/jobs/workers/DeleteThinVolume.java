/*
 * Collects one EXDPGOperation for each thin volume, each carrying the volume's LDKC, CU and LDEV.
 * getReleaseVol packs every operation gathered so far into one release request. addDN returns each
 * operation's index, which is its place in the array handed to the request, so a caller can match
 * the results to the volumes.
 */
package com.elbelio.smi.jobs.workers;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.DeviceNumber;

import java.util.ArrayList;
import java.util.List;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_EXDPGOperation;
import lanvivan.common.Robj_interface_EXDsetAOUReleaseVvol_IN;

/**
 * Builds the array's request that releases thin volumes (deletes them), one operation a volume.
 */
public class DeleteThinVolume {

	private final RMIObjectCache mRmiObject;

	/**
	 * Insertion order fixes both the indexes that addDN returns and the order of the operations in
	 * the request.
	 */
	private final List<Robj_interface_EXDPGOperation> mOperations = new ArrayList<Robj_interface_EXDPGOperation>();

	/**
	 * @param pRmiObject
	 *            the array's connection
	 */
	public DeleteThinVolume(final RMIObjectCache pRmiObject) {
		mRmiObject = pRmiObject;
	}

	/**
	 * Adds a volume to release.
	 *
	 * @param pDN
	 *            the volume
	 * @return the place of its result among the request's results
	 * @throws WBEMException
	 *             when it can not be added
	 */
	public int addDN(final DeviceNumber pDN) throws WBEMException {
		try {
			Robj_interface_EXDPGOperation op = mRmiObject.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.EXDPGOPERATION);
			op.setSLDKC(pDN.getLdkc());
			op.setSCU(pDN.getCu());
			op.setSLDEV(pDN.getLdev());
			mOperations.add(op);
			// The first volume added gets 0, the second 1, and so on.
			return mOperations.size() - 1;
		} catch (Exception e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error adding LDEV " + pDN.getDNAsString() + ": " + e, null, e);
		}
	}

	/**
	 * @return the request releasing the volumes added
	 * @throws WBEMException
	 *             when it can not be made
	 */
	public Robj_interface_EXDsetAOUReleaseVvol_IN getReleaseVol() throws WBEMException {
		try {
			Robj_interface_EXDsetAOUReleaseVvol_IN in = mRmiObject.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.EXDSETAOURELEASEVVOL_IN);
			// Each call builds a new request holding every operation added so far. With no volume
			// added, the request gets an empty array.
			in.setAllRobjPGOperation(mOperations.toArray(new Robj_interface_EXDPGOperation[mOperations.size()]));
			return in;
		} catch (Exception e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error making the release request: " + e, null, e);
		}
	}
}
