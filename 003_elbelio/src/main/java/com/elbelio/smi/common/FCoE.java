/*
 * Represents an array's FCoE port by its port number and by the control ID that FCPort.getCtrlID
 * derives for it. cache reads all usable ports once and stores each one with CacheLib under two
 * keys: the control ID alone, and control ID plus port. getFCoEs can then answer a filter with a
 * single cache lookup, and when the ports are not cached it reads and filters them from the array
 * instead. find wraps getFCoEs with a FindMethodCallbackHandler to return the first match.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiFcoePortInfo;

/**
 * An FCoE port of an array, with the control ID of the processor it sits on (that of its port
 * number, as FCPort finds it). Cached per array, also by control ID and by control ID and port.
 */
public class FCoE extends AbstractBaseCommonObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The array class is the key under which the cache stores these ports and reports whether they
	 * are cached.
	 */
	private static final Class<FCoE[]> clz = FCoE[].class;

	private final short mPort;
	private final short mCtrlID;

	private FCoE(final String serialNum, final Robj_interface_RJiFcoePortInfo info) throws WBEMException {
		super(serialNum);
		mPort = info.getSPort();
		// The control ID is looked up at construction, so building a port can throw the
		// WBEMException of FCPort.getCtrlID.
		mCtrlID = FCPort.getCtrlID(mPort, serialNum);
	}

	/**
	 * Each port goes into two lists: for example, control ID 2 with port 5 is filed under the key
	 * for control ID 2 and under that key extended by port 5, the same keys getFCoEs builds.
	 */
	private static void addFCoEToMap(final HashMap<String, List<FCoE>> map, final FCoE fcoe) {
		final String key = CacheLib.getPortCtrlIDString(fcoe.mCtrlID);
		CacheLib.addToMap(map, key, fcoe);
		CacheLib.addToMap(map, key + CacheLib.getPortString(fcoe.mPort), fcoe);
	}

	/**
	 * Reads the array's FCoE ports into its cache, unless they are there already.
	 * 
	 * @param mapping
	 *            the array
	 * @throws WBEMException
	 *             when the array cannot be read
	 */
	public static void cache(final RMIObjectMapping mapping) throws WBEMException {
		final RMIObjectCache rmiObj = mapping.getRMIObject();
		final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		// The class lock serializes the check-then-fill across all arrays, so two threads cannot
		// both fill one array's cache.
		synchronized (FCoE.class) {
			if (!cache.isCached(clz)) {
				final CommonClassAsList<FCoE> callback = new CommonClassAsList<FCoE>();
				// Reads with no filter; if the read fails, it throws out of cache before anything
				// is stored.
				getUnCachedFCoEs(rmiObj, callback, null, null);
				final List<FCoE> fcoes = callback.getReturnValue();
				final HashMap<String, List<FCoE>> map = new HashMap<String, List<FCoE>>();
				for (final FCoE fcoe : fcoes) {
					addFCoEToMap(map, fcoe);
				}
				// The full list and the keyed map are stored together under clz for this serial
				// number.
				CacheLib.addDataToCache(map, fcoes, clz, mapping.getSerialNumber());
			} else {
				cacheLogger.log(Level.WARNING, "FCoE is already in the cache {0}", mapping.getSerialNumber());
			}
		}
	}

	/**
	 * @param ctrlID
	 *            the control ID
	 * @param port
	 *            the port number
	 * @param rmiObj
	 *            the array's connection
	 * @return the FCoE port, or null
	 * @throws WBEMException
	 *             when the array cannot be read
	 */
	public static FCoE find(final short ctrlID, final short port, final RMIObjectCache rmiObj) throws WBEMException {
		final FindMethodCallbackHandler<FCoE> callback = new FindMethodCallbackHandler<FCoE>();
		getFCoEs(rmiObj, callback, Short.valueOf(ctrlID), Short.valueOf(port));
		return callback.getReturnValue();
	}

	/**
	 * Hands the array's FCoE ports to the callback, from the cache when it holds them.
	 * 
	 * @param rmiObj
	 *            the array's connection
	 * @param callback
	 *            receives the ports
	 * @param ctrlID
	 *            only ports of this control ID; null or -1 for all
	 * @param port
	 *            only this port (with a control ID); null or -1 for all
	 * @throws WBEMException
	 *             when the array cannot be read
	 */
	public static void getFCoEs(final RMIObjectCache rmiObj, final IteratorCallback<FCoE> callback, final Short ctrlID,
			final Short port) throws WBEMException {
		final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		if (cache.isCached(clz)) {
			// A null key asks the cache for all of the array's ports; the port is added only
			// behind a control ID, matching the two keys addFCoEToMap stores.
			String key = null;
			if (isGiven(ctrlID)) {
				key = CacheLib.getPortCtrlIDString(ctrlID.shortValue());
				if (isGiven(port)) {
					key = key + CacheLib.getPortString(port.shortValue());
				}
			}
			callback.returnItems(cache.getCachedObject(key, clz));
		} else {
			// Without a cache, every call makes a fresh remote read and filters the result itself.
			cacheLogger.log(Level.WARNING, "FCoE is not cached on {0}, this is a performance issue",
					rmiObj.getSMISMappingContainer().getSerialNumber());
			getUnCachedFCoEs(rmiObj, callback, ctrlID, port);
		}
	}

	/**
	 * -1 acts as a wildcard in the same way as null.
	 */
	private static boolean isGiven(final Short value) {
		return null != value && -1 != value.shortValue();
	}

	private static void getUnCachedFCoEs(final RMIObjectCache rmiObj, final IteratorCallback<FCoE> callback, final Short ctrlID,
			final Short port) throws WBEMException {
		final String serialNum = rmiObj.getSMISMappingContainer().getSerialNumber();
		try {
			final List<FCoE> fcoes = new ArrayList<FCoE>();
			for (final Robj_interface_RJiFcoePortInfo info : rmiObj.getFcoePortInfo()) {
				// Ports that ResourceRestriction marks unusable for this array are skipped before
				// any filter, so they never reach the cache either.
				if (ResourceRestriction.isPortUsable(serialNum, info.getSPort())) {
					final FCoE fcoe = new FCoE(serialNum, info);
					// An absent filter matches every port; for example, control ID 2 with port -1
					// keeps all ports of control ID 2.
					if ((!isGiven(ctrlID) || ctrlID.shortValue() == fcoe.mCtrlID)
							&& (!isGiven(port) || port.shortValue() == fcoe.mPort)) {
						fcoes.add(fcoe);
					}
				}
			}
			// All matches reach the callback in one returnItems call, and only after the whole
			// read has succeeded.
			callback.returnItems(fcoes.toArray(new FCoE[fcoes.size()]));
		} catch (WBEMException we) {
			// done is called so a waiting callback is released; the failure itself reaches the
			// caller through the throw, not through exceptionOccurred.
			callback.done();
			throw we;
		} catch (Exception e) {
			callback.done();
			// Any other exception, such as a remote failure, is wrapped as CIM_ERR_FAILED and
			// keeps its cause.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e + " getting FCoE ports on " + serialNum, null, e);
		}
	}

	/**
	 * @return the port number
	 */
	public short getPort() {
		return mPort;
	}

	/**
	 * @return the control ID of the processor the port sits on
	 */
	public short getCtrlIDAsShort() {
		return mCtrlID;
	}

	@Override
	public boolean equals(final Object obj) {
		return super.equals(obj) && mPort == ((FCoE) obj).mPort && mCtrlID == ((FCoE) obj).mCtrlID;
	}

	@Override
	public int hashCode() {
		// Combines the same fields that equals compares, so equal ports hash alike.
		return (super.hashCode() * 31 + mPort) * 31 + mCtrlID;
	}

	@Override
	public String toString() {
		return "FCoE [port=" + mPort + ", ctrlID=" + mCtrlID + "]";
	}
}
