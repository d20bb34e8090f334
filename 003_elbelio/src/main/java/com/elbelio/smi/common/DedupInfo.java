/*
 * Reads a thin pool's deduplication and compression rates once, at construction, by scanning all
 * of the array's pool details for the pool's ID. The getters return the stored ints.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.RMIObjectCache;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_POOLInfoDetailSx;
import lanvivan.common.Robj_interface_POOLInfoDetailSx5;

/**
 * The capacity a thin pool saves by deduplication and by compression, in percent, read from the
 * array when it is built; it is not cached.
 */
public class DedupInfo {

	private final int mDedupPercent;
	private final int mCompressionPercent;

	/**
	 * Reads the pool's savings from the array.
	 * 
	 * @param rmiObj
	 *            the array's connection
	 * @param tp
	 *            the pool
	 * @throws WBEMException
	 *             when the array cannot be read or no longer has the pool
	 */
	public DedupInfo(final RMIObjectCache rmiObj, final ThinPool tp) throws WBEMException {
		// Every detail is scanned; one with the right ID counts only when it is a
		// Robj_interface_POOLInfoDetailSx5, which carries the rates, and when several match, the
		// last one wins.
		Robj_interface_POOLInfoDetailSx5 pool = null;
		for (final Robj_interface_POOLInfoDetailSx detail : rmiObj.smisGetPoolDetails()) {
			if (detail.getSPoolId() == tp.getPoolID() && detail instanceof Robj_interface_POOLInfoDetailSx5) {
				pool = (Robj_interface_POOLInfoDetailSx5) detail;
			}
		}
		// No match, whether because the pool is gone or because its detail lacks the rates,
		// becomes CIM_ERR_NOT_FOUND, with the pool ID and the serial number in the message.
		if (null == pool) {
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "No pool " + tp.getPoolID() + " on "
					+ rmiObj.getSMISMappingContainer().getSerialNumber());
		}
		mDedupPercent = pool.getIDedupRate();
		mCompressionPercent = pool.getICompressionRate();
	}

	/**
	 * @return the capacity saved by deduplication, in percent
	 */
	public int getDedupPercent() {
		return mDedupPercent;
	}

	/**
	 * @return the capacity saved by compression, in percent
	 */
	public int getCompressionPercent() {
		return mCompressionPercent;
	}
}
