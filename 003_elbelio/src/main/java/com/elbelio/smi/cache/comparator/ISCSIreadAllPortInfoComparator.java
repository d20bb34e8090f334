/*
 * Hands the port's getId value to PortIDComparator, which keeps the wanted ID and does the
 * matching, -1 included.
 */
package com.elbelio.smi.cache.comparator;

import com.elbelio.smi.common.ISCSIreadAllPortInfo;

/**
 * Picks the iSCSI port with an ID, or every port for -1.
 * 
 * @param <T>
 *            the class of the ports
 */
public class ISCSIreadAllPortInfoComparator<T extends ISCSIreadAllPortInfo> extends PortIDComparator<T> {

	/**
	 * @param pPortID
	 *            the port's ID, or -1 for every port
	 */
	public ISCSIreadAllPortInfoComparator(final int pPortID) {
		super(pPortID);
	}

	@Override
	int getPortID(final T pItem) {
		return pItem.getId();
	}
}
