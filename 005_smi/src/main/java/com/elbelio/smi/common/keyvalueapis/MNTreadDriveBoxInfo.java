/*
 * Fetches the drive box listing once, at construction, through a key-value API call and keeps a
 * lookup from each drive's pair of integer IDs to a 16-bit value derived from its box's Type. The
 * constructor fills a sorted map, and getType(cdev, rdev) then answers from that map with no
 * further remote calls. A failed call is logged and leaves the map empty, so every lookup returns
 * null.
 */
package com.elbelio.smi.common.keyvalueapis;

import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanList;
import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.elbelio.lanvivan.rmi.SanRmiException;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ProviderConstants;

import java.rmi.RemoteException;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class MNTreadDriveBoxInfo extends KeyValueAPIBaseObject {
	/**
	 * Ordered by cdev then rdev through the key's compareTo; the TreeMap finds keys by that
	 * ordering, since the key class does not override equals or hashCode.
	 */
	private final SortedMap<MNTreadDriveBoxInfoDrivesID, UnsignedInteger16> sortedMap;

	private static final String MN_TREAD_DRIVE_BOX_INFO = "MNTreadDriveBoxInfo";


	public MNTreadDriveBoxInfo(final RMIObjectCache rmiObject, final String dataSourceIp) throws WBEMException {
		super(rmiObject, dataSourceIp, MN_TREAD_DRIVE_BOX_INFO, false);
		sortedMap = getMNTreadDriveBoxInfo();
	}


	private SortedMap<MNTreadDriveBoxInfoDrivesID, UnsignedInteger16> getMNTreadDriveBoxInfo() {
		final SortedMap<MNTreadDriveBoxInfoDrivesID, UnsignedInteger16> ret = new TreeMap<MNTreadDriveBoxInfoDrivesID, UnsignedInteger16>();
		try {
			// Account info is added to the general parameters first, because the same parameter
			// object is passed into the invoke call below.
			getRmiObject().addAccountInfo(getGeneralParameter());
			final SanResponse response = getRmiObject().keyValueAPI_Invoke(MN_TREAD_DRIVE_BOX_INFO, getSanRemote(),
					getGeneralParameter(), getRequest(), true);
			final SanList driveBoxes = response.getList("DriveBoxes");
			if (null != driveBoxes && !driveBoxes.isEmpty()) {
				for (final SanObject driveBox : driveBoxes) {
					final UnsignedInteger16 type = getType(driveBox);

					final SanList drives = driveBox.getList("Drives");
					for (final SanObject drive : drives) {
						// Entries 0 and 1 of the Id array are taken as cdev and rdev, so the array
						// needs at least two entries.
						final int[] cdevandrdev = drive.getIntArray("Id");
						final MNTreadDriveBoxInfoDrivesID driveID = new MNTreadDriveBoxInfoDrivesID(cdevandrdev[0],
								cdevandrdev[1]);
						// A later drive with the same cdev and rdev pair replaces the earlier
						// entry's value.
						ret.put(driveID, type);
					}
				}
			}
		} catch (final RemoteException | SanRmiException | SanDataException | WBEMException e) {
			logger.log(Level.SEVERE, "Error invoking " + MN_TREAD_DRIVE_BOX_INFO, e);
		}
		return ret;
	}


	public UnsignedInteger16 getType(final int cdev, final int rdev) {
		final MNTreadDriveBoxInfoDrivesID t = new MNTreadDriveBoxInfoDrivesID(cdev, rdev);
		// Returns null for a pair absent from the response, including every pair when the fetch
		// failed.
		return sortedMap.get(t);
	}


	private UnsignedInteger16 getType(final SanObject driveBox) {
		// If reading Type fails, type stays 0 and the result is UINT16_ZED; for example Type 7
		// gives UINT16_FOUR, while Type 3 logs a warning and keeps UINT16_ZED.
		UnsignedInteger16 ret = ProviderConstants.UINT16_ZED;
		int type = 0;
		try {
			type = driveBox.getInt("Type");
		} catch (final SanDataException e) {
			logger.log(Level.SEVERE, "Error getting 'type' from " + MN_TREAD_DRIVE_BOX_INFO, e);
		}
		// maps the drive box type to the value returned for its drives
		switch (type) {
		case 0:
			// unknown
			ret = ProviderConstants.UINT16_ZED;
			break;
		case 1:
		case 7:
			ret = ProviderConstants.UINT16_FOUR;
			break;
		case 2:
			ret = ProviderConstants.UINT16_FIVE;
			break;
		default:
			logger.log(Level.WARNING, "{0} returned boxtype {1}, which is unknown", new Object[] {
					MN_TREAD_DRIVE_BOX_INFO, type });
			break;
		}
		return ret;
	}


	private class MNTreadDriveBoxInfoDrivesID implements Comparable<MNTreadDriveBoxInfoDrivesID> {

		int cdev;

		int rdev;


		public MNTreadDriveBoxInfoDrivesID(final int cdev, final int rdev) {
			this.cdev = cdev;
			this.rdev = rdev;
		}


		@Override
		public int compareTo(final MNTreadDriveBoxInfoDrivesID other) {
			// cdev decides first and rdev only breaks ties, so (1,9) sorts before (2,0); plain
			// comparisons are used instead of subtraction, which could overflow.
			int ret = (getCDev() == other.getCDev()) ? 0 : (getCDev() < other.getCDev()) ? -1 : 1;
			if (0 == ret) {
				ret = (getRDev() == other.getRDev()) ? 0 : (getRDev() < other.getRDev()) ? -1 : 1;
			}
			return ret;
		}


		int getCDev() {
			return cdev;
		}


		int getRDev() {
			return rdev;
		}


		@Override
		public String toString() {
			final StringBuilder builder = new StringBuilder();
			builder.append("MNTreadDriveBoxInfoDrivesID [cdev=");
			builder.append(cdev);
			builder.append(", rdev=");
			builder.append(rdev);
			builder.append("]");
			return builder.toString();
		}

	}

}
