/*
 * Takes a one-time snapshot of an array's controller and disk-unit status. The static factory
 * calls the private constructor, which makes two remote reads through RMIObjectCache and keeps
 * their results, and the getters only return those snapshots. A failure of either read propagates
 * out of the factory, so no half-filled object is returned.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.RMIObjectCache;

import java.rmi.RemoteException;

import lanvivan.common.Robj_interface_DISKgetDKCStatusInfo;
import lanvivan.common.Robj_interface_DISKgetDKUStatusInfo;
import lanvivan.serverux.data.GetRmiException;

/**
 * The hardware status of an array's controller (DKC) and disk units (DKU), read from the array
 * when it is built; it is not cached.
 */
public class DKStatusInfo {

	private final Robj_interface_DISKgetDKCStatusInfo mDKCStatusInfo;
	private final Robj_interface_DISKgetDKUStatusInfo mDKUStatusInfo;

	/**
	 * Both reads happen at construction, so each getDKStatusInfo call makes fresh remote calls;
	 * the DKC read comes first, and when it fails the DKU read is not made.
	 */
	private DKStatusInfo(final RMIObjectCache rmiObj) throws RemoteException, GetRmiException {
		mDKCStatusInfo = rmiObj.getDKCStatusInfo();
		mDKUStatusInfo = rmiObj.getDKUStatusInfo();
	}

	/**
	 * Reads the status of the array.
	 * 
	 * @param rmiObj
	 *            the array's connection
	 * @return its status
	 * @throws RemoteException
	 *             when the array cannot be reached
	 * @throws GetRmiException
	 *             when the array refuses the read
	 */
	public static DKStatusInfo getDKStatusInfo(final RMIObjectCache rmiObj) throws RemoteException, GetRmiException {
		return new DKStatusInfo(rmiObj);
	}

	/**
	 * @return the controller's status
	 */
	public Robj_interface_DISKgetDKCStatusInfo getDKCStatusInfo() {
		return mDKCStatusInfo;
	}

	/**
	 * @return the disk units' status
	 */
	public Robj_interface_DISKgetDKUStatusInfo getDKUStatusInfo() {
		return mDKUStatusInfo;
	}
}
