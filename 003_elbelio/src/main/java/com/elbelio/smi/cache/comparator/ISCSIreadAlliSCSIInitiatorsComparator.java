/*
 * Hands the settings' getPortID value to PortIDComparator, which keeps the wanted ID and does the
 * matching, so -1 picks the settings of every port.
 */
package com.elbelio.smi.cache.comparator;

import com.elbelio.smi.common.ISCSIreadAlliScsiInitiator;

/**
 * Picks the iSCSI initiator settings of the port with an ID, or of every port for -1.
 * 
 * @param <T>
 *            the class of the settings
 */
public class ISCSIreadAlliSCSIInitiatorsComparator<T extends ISCSIreadAlliScsiInitiator> extends PortIDComparator<T> {

	/**
	 * @param pPortID
	 *            the port's ID, or -1 for every port
	 */
	public ISCSIreadAlliSCSIInitiatorsComparator(final int pPortID) {
		super(pPortID);
	}

	@Override
	int getPortID(final T pItem) {
		return pItem.getPortID();
	}
}
