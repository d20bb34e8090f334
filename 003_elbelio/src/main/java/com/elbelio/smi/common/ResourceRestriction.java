package com.elbelio.smi.common;

import com.elbelio.smi.cache.RMIObjectCache;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

/**
 * Decides which of an array's resources the provider shows when its settings name the resource
 * groups it may use (a comma-separated list of resource group IDs or names). Without such a list
 * every resource is usable; with one, a resource is usable when the resource group that holds it
 * is listed. A resource whose group cannot be found counts as not usable.
 */
public final class ResourceRestriction {

	private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");

	private ResourceRestriction() {
	}

	/**
	 * @return the listed resource groups, or null when the array's resources are not restricted
	 */
	private static Set<String> getUsableRSGs(final String pSerialNumber) {
		Set<String> ret = null;
		final RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(pSerialNumber);
		if (null != mapping) {
			try {
				final RMIObjectCache rmiObj = mapping.getRMIObject();
				final String list = rmiObj.getSMISDeviceUsableResourceGroups();
				if (null != list && !list.trim().isEmpty()) {
					ret = new HashSet<String>();
					for (final String rsg : list.split(",")) {
						ret.add(rsg.trim());
					}
				}
			} catch (WBEMException we) {
				mLogger.log(Level.WARNING, "No connection for " + pSerialNumber + ", taking its resources as not restricted", we);
			}
		}
		return ret;
	}

	private static boolean isUsable(final Set<String> pUsable, final ResourceGroupInfo pRSG) {
		return null != pRSG && (pUsable.contains(String.valueOf(pRSG.getId())) || pUsable.contains(pRSG.getNickName()));
	}

	/**
	 * @param pSerialNumber
	 *            the array's serial number
	 * @return true when the settings restrict the array to some resource groups
	 */
	public static boolean isUsingResourceRestriction(final String pSerialNumber) {
		return null != getUsableRSGs(pSerialNumber);
	}

	/**
	 * @param pRSG
	 *            a resource group
	 * @return true when the resource group is usable
	 */
	public static boolean isResourceGroupUsable(final ResourceGroupInfo pRSG) {
		final Set<String> usable = getUsableRSGs(pRSG.getSerialNumber());
		return null == usable || isUsable(usable, pRSG);
	}

	/**
	 * @param pPort
	 *            an FC port
	 * @return true when the port is usable
	 * @throws WBEMException
	 *             when the port's resource group cannot be read
	 */
	public static boolean isFCPortUsable(final FCPort pPort) throws WBEMException {
		final Set<String> usable = getUsableRSGs(pPort.getSerialNumber());
		return null == usable || isUsable(usable, ResourceGroupInfo.find(pPort));
	}

	/**
	 * @param pSerialNumber
	 *            the array's serial number
	 * @param pPortID
	 *            a port's ID
	 * @return true when the port is usable
	 */
	public static boolean isPortUsable(final String pSerialNumber, final short pPortID) {
		final Set<String> usable = getUsableRSGs(pSerialNumber);
		try {
			return null == usable || isUsable(usable, ResourceGroupInfo.find(pSerialNumber, Short.valueOf(pPortID)));
		} catch (WBEMException we) {
			mLogger.log(Level.WARNING, "Unable to find the resource group of port " + pPortID, we);
			return false;
		}
	}

	/**
	 * @param pPHGI
	 *            a host group of a port
	 * @return true when the host group is usable
	 */
	public static boolean isPHGIUsable(final PortandHostGroupInfo pPHGI) {
		final Set<String> usable = getUsableRSGs(pPHGI.getSerialNumber());
		try {
			return null == usable || isUsable(usable, ResourceGroupInfo.find(pPHGI));
		} catch (WBEMException we) {
			mLogger.log(Level.WARNING, "Unable to find the resource group of " + pPHGI, we);
			return false;
		}
	}

	/**
	 * @param pVolume
	 *            an LDEV
	 * @return true when the LDEV is usable
	 */
	public static boolean isVolumeUsable(final BaseDeviceNumber pVolume) {
		final Set<String> usable = getUsableRSGs(pVolume.getSerialNumber());
		try {
			return null == usable || isUsable(usable, ResourceGroupInfo.find(pVolume));
		} catch (WBEMException we) {
			mLogger.log(Level.WARNING, "Unable to find the resource group of LDEV " + pVolume.getDNAsString(), we);
			return false;
		}
	}

	/**
	 * @param pPG
	 *            a parity group
	 * @return true when the parity group is usable
	 */
	public static boolean isPoolUsable(final PGInfo pPG) {
		final Set<String> usable = getUsableRSGs(pPG.getSerialNumber());
		try {
			return null == usable || isUsable(usable, ResourceGroupInfo.find(pPG));
		} catch (WBEMException we) {
			mLogger.log(Level.WARNING, "Unable to find the resource group of " + pPG, we);
			return false;
		}
	}

	/**
	 * A thin pool is usable when each of its pool volumes is.
	 * 
	 * @param pPool
	 *            a thin pool
	 * @param pAOUPool
	 *            true for an AOU pool, false for a snapshot pool
	 * @return true when the pool is usable
	 */
	public static boolean isPoolUsable(final ThinPool pPool, final boolean pAOUPool) {
		final Set<String> usable = getUsableRSGs(pPool.getSerialNumber());
		if (null == usable) {
			return true;
		}
		try {
			final RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(pPool.getSerialNumber()).getRMIObject();
			for (final String dn : pPool.getContainingLDEVs()) {
				final DeviceNumber poolVol = DeviceNumber.find(dn, rmiObj);
				if (null == poolVol || !isUsable(usable, ResourceGroupInfo.find(poolVol))) {
					return false;
				}
			}
			return true;
		} catch (WBEMException we) {
			mLogger.log(Level.WARNING, "Unable to find the resource groups of " + (pAOUPool ? "AOU" : "snapshot") + " pool " + pPool.getPoolID(), we);
			return false;
		}
	}

	/**
	 * @param pPG
	 *            a parity group
	 * @return true when the parity group is usable
	 * @throws WBEMException
	 *             when its details can not be read
	 */
	public static boolean isPoolUsable(final ChassisArrayGroup pPG) throws WBEMException {
		final PGInfo info = PGInfo.find(pPG.getSerialNumber(), pPG.getFb4(), pPG.getPg());
		return null != info && isPoolUsable(info);
	}

	/**
	 * A volume may be used when it is usable and, for a thin volume, so is its pool.
	 *
	 * @param pVolume
	 *            an LDEV
	 * @return true when the LDEV may be used
	 */
	public static boolean isVolumeUsageUsable(final DeviceNumber pVolume) {
		if (!isVolumeUsable(pVolume)) {
			return false;
		} else if (!pVolume.isAOUVol()) {
			return true;
		}
		try {
			final ThinPool pool = ThinPool.find(RMIObjectMapping.getRMIObjectMapping(pVolume.getSerialNumber()).getRMIObject(),
					pVolume.getThinPoolID(), ThinPool.ThinPoolType.AOU);
			return null != pool && isPoolUsable(pool, true);
		} catch (WBEMException we) {
			mLogger.log(Level.WARNING, "Unable to find the pool of LDEV " + pVolume.getDNAsString(), we);
			return false;
		}
	}
}
