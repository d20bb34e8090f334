/*
 * Keeps a static table, keyed by array serial number, that maps each array's AOU volumes by their
 * unique device number. cache reads two arrays from the connection, used pages per volume and
 * volume-to-pool relations, and joins them on that number. It then replaces the array's whole
 * entry in one put, and findAOUInfo looks an LDEV up by serial number and DN. The outer Hashtable
 * is synchronized, and each inner HashMap is fully built before it is published and is not changed
 * afterwards.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.RMIObjectCache;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_POOLgetAOUVolRelationSx;
import lanvivan.common.Robj_interface_POOLgetAOUVolUsedPage;
import lanvivan.common.Robj_interface_RJiLDEVIndex;

/**
 * Keeps, for each array, what the array says of its AOU (Dynamic Provisioning) volumes: the pool
 * each takes its pages from, the space it uses and its compression and tier relocation settings.
 * {@link #cache(RMIObjectMapping)} reads it before the LDEVs are read, since the LDEVs' methods use
 * it.
 */
public final class DeviceNumberAOUProcessor {

	/**
	 * What the array says of one AOU volume.
	 */
	public static final class DeviceNumberAOUInfo {

		private final short poolID;

		private final long aouVolUsed;

		private final boolean compressed;

		private final boolean tierRelocationFrozen;

		private DeviceNumberAOUInfo(final short pPoolID, final long pAouVolUsed, final boolean pCompressed, final boolean pFrozen) {
			poolID = pPoolID;
			aouVolUsed = pAouVolUsed;
			compressed = pCompressed;
			tierRelocationFrozen = pFrozen;
		}

		public short getPoolID() {
			return poolID;
		}

		/**
		 * @return the bytes of pool space the volume uses
		 */
		public long getAouVolUsed() {
			return aouVolUsed;
		}

		public boolean isCompressed() {
			return compressed;
		}

		public boolean isTierRelocationFrozen() {
			return tierRelocationFrozen;
		}

		@Override
		public String toString() {
			return "DeviceNumberAOUInfo [poolID=" + poolID + ", aouVolUsed=" + aouVolUsed + ", compressed=" + compressed
					+ ", tierRelocationFrozen=" + tierRelocationFrozen + "]";
		}
	}

	private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.cache");

	/** By serial number, the AOU volumes by DN. */
	private static final Hashtable<String, Map<Long, DeviceNumberAOUInfo>> infos = new Hashtable<String, Map<Long, DeviceNumberAOUInfo>>();

	private DeviceNumberAOUProcessor() {
	}

	/**
	 * Both remote reads key their entries with this DN, so used pages and relations join on the
	 * same value.
	 */
	private static long dn(final Robj_interface_RJiLDEVIndex pLdev) {
		return BaseDeviceNumber.makeUniqueDN(pLdev.getSLDKC(), pLdev.getSCU(), pLdev.getSLDEV());
	}

	/**
	 * Reads the array's AOU volumes again. When the array does not answer, the array's AOU
	 * volumes stay without information, which their LDEVs show as unknown.
	 * 
	 * @param pMapping
	 *            the array
	 * @throws WBEMException
	 *             when the array has no connection
	 */
	public static void cache(final RMIObjectMapping pMapping) throws WBEMException {
		final RMIObjectCache rmiObj = pMapping.getRMIObject();
		final String serial = pMapping.getSerialNumber();
		// Published even when the read fails partway, so a failed read leaves an empty or partial
		// table for the array rather than keeping the previous one.
		final Map<Long, DeviceNumberAOUInfo> read = new HashMap<Long, DeviceNumberAOUInfo>();
		try {
			final Map<Long, Long> usedPages = new HashMap<Long, Long>();
			final Robj_interface_POOLgetAOUVolUsedPage[] pages = rmiObj.getAOUVolUsedPage();
			// A null array from the remote read counts as empty.
			for (int i = 0; null != pages && i < pages.length; i++) {
				usedPages.put(dn(pages[i].getObjLDEVIndex()), pages[i].getLUsedPage());
			}
			// Only volumes with a relation get an entry; used-page counts for volumes without one
			// are dropped.
			final Robj_interface_POOLgetAOUVolRelationSx[] relations = rmiObj.getAOUVolRelationSx(null);
			for (int i = 0; null != relations && i < relations.length; i++) {
				final long dn = dn(relations[i].getObjLDEVIndex());
				final Long used = usedPages.get(dn);
				// A volume with no used-page count gets 0; otherwise its pages are multiplied by
				// THINPOOL_METADATASPACE_CONSTANT, so 3 pages give three times that constant.
				read.put(dn, new DeviceNumberAOUInfo(relations[i].getSPoolID(), null == used ? 0L : used
						* ProviderConstants.THINPOOL_METADATASPACE_CONSTANT, relations[i].isBCompression(), relations[i].isBRelocationFrozen()));
			}
		} catch (Exception e) {
			// Every exception inside the try is logged and swallowed, so the WBEMException in the
			// signature can only come from the calls before it.
			mLogger.log(Level.WARNING, "Unable to read the AOU volumes of " + serial, e);
		}
		infos.put(serial, read);
		mLogger.log(Level.INFO, "{0} AOU volumes on {1}", new Object[] { read.size(), serial });
	}

	/**
	 * @param pDN
	 *            an LDEV
	 * @return what the array says of it as an AOU volume, or null
	 */
	public static DeviceNumberAOUInfo findAOUInfo(final BaseDeviceNumber pDN) {
		// Null when the array was never cached; an array cached after a failed read still gives
		// null for its volumes.
		final Map<Long, DeviceNumberAOUInfo> array = infos.get(pDN.getSerialNumber());
		return null == array ? null : array.get(pDN.getDn());
	}
}
