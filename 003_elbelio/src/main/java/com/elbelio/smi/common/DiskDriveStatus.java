/*
 * Maps an array's HDD status code to a CIM OperationalStatus, a HealthState and a status
 * description. Each constant holds the code, its OP_STATUS_INDEX and its health value, and
 * getStatus finds the constant by a linear search over values().
 */
package com.elbelio.smi.common;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The CIM status of a drive, from the HDD status code the array reports for it
 * (PDEVInfoEntry.getHddStatus()). The codes are those of the array's other hardware statuses:
 * 1 normal, 2 blocked, 3 warning, 4 copying, 5 in service; any other code is unknown.
 */
public enum DiskDriveStatus {
	/**
	 * A copying drive (code 4) is reported as STRESSED, yet it shares the degraded health 10 with
	 * a warning drive; only a blocked drive gets 25.
	 */
	NORMAL(1, ProviderConstants.OP_STATUS_INDEX.OK, 5),
	BLOCKED(2, ProviderConstants.OP_STATUS_INDEX.Error, 25),
	WARNING(3, ProviderConstants.OP_STATUS_INDEX.PredictiveFailure, 10),
	COPYING(4, ProviderConstants.OP_STATUS_INDEX.STRESSED, 10),
	IN_SERVICE(5, ProviderConstants.OP_STATUS_INDEX.InService, 5),
	/**
	 * UNKNOWN's code 0 is never matched by getStatus, so it serves only as the fallback.
	 */
	UNKNOWN(0, ProviderConstants.OP_STATUS_INDEX.UNKNOWN, 0);

	private static final Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");

	private final int mHddStatus;
	private final ProviderConstants.OP_STATUS_INDEX mOpStatus;
	private final int mHealth;

	DiskDriveStatus(final int pHddStatus, final ProviderConstants.OP_STATUS_INDEX pOpStatus, final int pHealth) {
		mHddStatus = pHddStatus;
		mOpStatus = pOpStatus;
		mHealth = pHealth;
	}

	/**
	 * @param pHddStatus
	 *            the HDD status code of a drive
	 * @return its status; an unknown code is logged and gives UNKNOWN
	 */
	public static DiskDriveStatus getStatus(final int pHddStatus) {
		for (final DiskDriveStatus status : values()) {
			// Skipping UNKNOWN makes a reported code 0 go through the warning path, like any other
			// unlisted code.
			if (status.mHddStatus == pHddStatus && status != UNKNOWN) {
				return status;
			}
		}
		logger.log(Level.WARNING, "Unknown HDD status: {0}", pHddStatus);
		return UNKNOWN;
	}

	/**
	 * @return the CIM OperationalStatus value
	 */
	public int getOpStatus() {
		return mOpStatus.getStatusValue();
	}

	/**
	 * @return the CIM HealthState value: 5 OK, 10 degraded, 25 critical failure, 0 unknown
	 */
	public int getHealth() {
		return mHealth;
	}

	/**
	 * @return the description of the OperationalStatus
	 */
	public String getStatusDescr() {
		// The description is looked up from the same OP_STATUS_INDEX that getOpStatus converts, so
		// the two always agree.
		return ProviderConstants.getOpStatusDescription(mOpStatus);
	}
}
