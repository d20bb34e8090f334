/*
 * Gathers LDEVs into one key-value MNTdeleteLdevs request. The constructor obtains the SanRemote,
 * the general parameter for the client's host, the request, and the request's "Ldevs" list. Each
 * addDN then appends one entry whose "Id" holds the volume's LDKC, CU and LDEV numbers. The
 * getters hand out the connection, the parameter and the request so that a caller can send it once
 * the volumes are added; this class never sends it.
 */
package com.elbelio.smi.jobs.workers;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanList;
import com.elbelio.lanvivan.rmi.SanRemote;
import com.elbelio.lanvivan.rmi.SanRequest;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.DeviceNumber;

import javax.wbem.WBEMException;

/**
 * Builds the array's key-value request (MNTdeleteLdevs) that deletes normal volumes.
 */
public class DeleteNormalVolumes {

	private final RMIObjectCache mRmiObject;

	private final SanRemote mSanRemote;

	private final SanData mGeneralParameter;

	private final SanRequest mRequest;

	private final SanList mLdevs;

	/**
	 * @param pRmiObject
	 *            the array's connection
	 * @param pClientIP
	 *            the host of the user asking
	 * @throws WBEMException
	 *             when the request can not be made
	 */
	public DeleteNormalVolumes(final RMIObjectCache pRmiObject, final String pClientIP) throws WBEMException {
		mRmiObject = pRmiObject;
		try {
			mSanRemote = pRmiObject.keyValueAPI_GetSanRemote();
			// Each step uses the one before it: the parameter is read through the remote, the
			// request is made from the parameter, and the list belongs to the request. Any failure
			// ends construction with CIM_ERR_FAILED, so no half-built object exists.
			mGeneralParameter = pRmiObject.keyValueAPI_GetStorageInfoParam(mSanRemote, pClientIP);
			mRequest = mSanRemote.newRequest(mGeneralParameter, "MNTdeleteLdevs");
			mLdevs = mRequest.newList("Ldevs");
		} catch (Exception e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error getting key/value objects: " + e, null, e);
		}
	}

	/**
	 * Adds a volume to delete.
	 *
	 * @param pDN
	 *            the volume
	 * @throws WBEMException
	 *             when it can not be added
	 */
	public void addDN(final DeviceNumber pDN) throws WBEMException {
		try {
			// For LDKC 0, CU 0 and LDEV 9 the entry's Id is [0, 0, 9]. No check is made for a DN
			// added twice; it gets a second entry.
			mLdevs.addObj().putIntArray("Id", new int[] { pDN.getLdkc(), pDN.getCu(), pDN.getLdev() });
		} catch (Exception e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error adding LDEV " + pDN.getDNAsString() + ": " + e, null, e);
		}
	}

	/**
	 * @return the number of volumes added
	 */
	public int size() {
		// Counts the entries in the request's list, so 0 means that nothing has been added yet.
		return mLdevs.size();
	}

	/**
	 * @return the array's connection
	 */
	public RMIObjectCache getRmiObject() {
		return mRmiObject;
	}

	/**
	 * @return the key-value connection
	 */
	public SanRemote getSanRemote() {
		return mSanRemote;
	}

	/**
	 * @return the request's general parameter
	 */
	public SanData getGeneralParameter() {
		return mGeneralParameter;
	}

	/**
	 * @return the request
	 */
	public SanRequest getRequest() {
		return mRequest;
	}
}
